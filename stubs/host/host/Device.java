/*
 * Stand-in for the phone under Robolectric (a device can't be had): what the device gives the app
 * before it starts. The manifest's permissions granted as at install, a back camera with continuous
 * focus and a fixed-focus front camera, with their preview sizes, a microphone that delivers 10 ms
 * of sound per read, a location fix, and the device log written to $LOGCAT_FILE for the logcat
 * stand-in (stubs/bin/logcat).
 * The network is up: that is Robolectric's own default.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.PrintStream;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Device {

    private static final double LATITUDE = 39.9087;
    private static final double LONGITUDE = 116.3975;

    private Device() {
    }

    public static void setUp(Application app) throws Exception {
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90, Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270, Camera.Parameters.FOCUS_MODE_FIXED);

        ShadowAudioRecord.setSourceProvider(record -> new Microphone(record));

        fix(app, LATITUDE, LONGITUDE);

        String log = System.getenv("LOGCAT_FILE");
        if (log != null) {
            ShadowLog.stream = new PrintStream(new FileOutputStream(log, true), true, "UTF-8");
        }
    }

    /** A new fix from the device's GPS, newer than any before it. */
    public static void fix(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** The surface of a preview view comes into being, as when the view is shown on screen. */
    public static void showSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** A camera whose focus starts in the first of its focus modes. */
    private static void addCamera(int facing, int orientation, String... focusModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
        Camera camera = Camera.open(facing);
        Camera.Parameters parameters = camera.getParameters();
        // Robolectric's camera offers 320x240 and 640x480
        shadowOf(parameters).addSupportedPreviewSize(176, 144);
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        shadowOf(parameters).setSupportedFocusModes(focusModes);
        parameters.setFocusMode(focusModes[0]);
        camera.release();
    }

    /** 10 ms of a quiet ramp per read, in real time. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int bytesPer10Ms;
        private byte level;

        Microphone(AudioRecord record) {
            bytesPer10Ms = record.getSampleRate() / 100 * 2 * record.getChannelCount();
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            int length = Math.min(sizeInBytes, bytesPer10Ms);
            for (int i = 0; i < length; i++) {
                audioData[offsetInBytes + i] = level++;
            }
            return length;
        }
    }
}
