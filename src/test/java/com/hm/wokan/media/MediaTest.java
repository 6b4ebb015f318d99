/*
 * Drives MediaEngine under Robolectric and checks what reaches its send path, as recorded in the
 * sentVideo() list of its ShadowMediaEngine. Camera preview frames go in through the shadow
 * camera's preview callback. Rotated I420 is sent only once the call connects, and the rate is
 * limited after twenty frames. The tests also cover H.264 start codes and SPS/PPS, color
 * conversion for each encoder format, the VP8 decoder MIME type, camera switching and orientation,
 * audio bitrate, recorder shutdown, and log capture. Helpers build the engine, show its preview,
 * connect it, and wait on the capture thread's handler. Shadow clock advances drive the time-based
 * logic, and endCall stops any call that is still open.
 */
package com.hm.wokan.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.syrovan.ipai.DeviceTestBase;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import host.Device;
import host.ShadowMediaEngine;

public class MediaTest extends DeviceTestBase {

    /**
     * One 320x240 YUV 4:2:0 frame is 115200 bytes: 76800 luma bytes followed by 38400 chroma
     * bytes.
     */
    private static final int FRAME = 320 * 240 * 3 / 2;

    private MediaEngine engine;
    private ShadowMediaEngine sent;

    /**
     * This runs after every test; tests that stop the call themselves set engine to null so that
     * it is not stopped a second time.
     */
    @After
    public void endCall() {
        if (engine != null) {
            engine.stopCall();
        }
    }

    private void newEngine() {
        engine = new MediaEngine(app, new Config());
        // Shadow.extract gives the ShadowMediaEngine that Robolectric attached to this engine, and
        // the tests read sent video through it.
        sent = Shadow.extract(engine);
    }

    /** A new engine with its preview shown; gives the opened camera. */
    private Camera preview() throws Exception {
        newEngine();
        // sync() waits until the capture thread has handled the work posted for the shown surface,
        // so mCamera is read only after that.
        Device.showSurface((SurfaceView) engine.getLocalView(app));
        sync();
        return engine.mVideoCapture.mCamera;
    }

    /** Shows the preview, then connects the call; gives the opened camera. */
    private Camera connect() throws Exception {
        Camera camera = preview();
        startCall();
        return camera;
    }

    /** Starts the call and waits until the engine reports it connected. */
    private void startCall() throws InterruptedException {
        CountDownLatch connected = new CountDownLatch(1);
        // The latch opens on the first network callback, whatever its state. Registering it before
        // startCall means that callback cannot be missed, and the assert fails if none comes
        // within 10 s.
        engine.regOnNetworkChangeCb(state -> connected.countDown());
        engine.startCall();
        assertTrue(connected.await(10, TimeUnit.SECONDS));
    }

    private void sync() throws InterruptedException {
        // DeviceTestBase's sync posts a task to the capture handler and waits for it, so every
        // task posted to that handler earlier has already run.
        sync(engine.mVideoCapture);
    }

    private void frame(Camera camera, byte[] frame) throws InterruptedException {
        // The bytes arrive as one camera preview frame, and sync then waits until the capture
        // thread has processed it.
        shadowOf(camera).invokePreviewCallback(frame);
        sync();
    }

    private static byte[] filled(int value) {
        byte[] frame = new byte[FRAME];
        // Every byte holds the value, so the first byte of any sent buffer tells which frame it
        // came from, which the frame-rate test relies on.
        Arrays.fill(frame, (byte) value);
        return frame;
    }

    @Test
    public void framesGoRotatedToI420OnlyOnceConnected() throws Exception {
        Camera front = preview();
        // preview() opens the front camera first.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // the fixed-focus front camera keeps its focus mode and previews
        assertTrue(shadowOf(front).isPreviewing());
        byte[] early = filled(1);
        frame(front, early);
        // Before the call connects nothing is sent, and the frame's buffer is given back to the
        // camera as a callback buffer so it can be reused.
        assertTrue(sent.sentVideo().isEmpty());
        assertTrue(shadowOf(front).getAddedCallbackBuffers().contains(early));

        startCall();
        byte[] nv21 = new byte[FRAME];
        for (int i = 0; i < FRAME; i++) {
            // The byte value changes with position and row, so an output byte can be traced to the
            // input byte it came from.
            nv21[i] = (byte) (i * 7 + i / 320);
        }
        frame(front, nv21);
        byte[] i420 = sent.sentVideo().get(0);
        assertEquals(FRAME, i420.length);
        // the front camera's 270 degrees: the first row is the frame's last column, top down
        for (int row = 0; row < 240; row++) {
            assertEquals(nv21[row * 320 + 319], i420[row]);
        }
        // NV21 stores interleaved V,U pairs after the 76800-byte Y plane, and pair 159 is the last
        // of the 160 per row. So the first rotated U comes from index 77119 and V from index
        // 77118. I420 keeps U at offset 76800 and V at offset 96000.
        int ySize = 320 * 240;
        assertEquals("U", nv21[ySize + 2 * 159 + 1], i420[ySize]);
        assertEquals("V", nv21[ySize + 2 * 159], i420[ySize + ySize / 4]);
    }

    @Test
    public void pastTwentyFramesTheRateIsHeldToTheConfiguredFps() throws Exception {
        Camera camera = connect();
        // The first 21 frames all pass, so the last buffer sent starts with 21.
        for (int i = 1; i <= 21; i++) {
            frame(camera, filled(i));
        }
        assertEquals(21, last()[0]);
        // Frame 22 comes with the device clock unchanged and is not sent, so the last buffer sent
        // still starts with 21.
        frame(camera, filled(22));
        assertEquals(21, last()[0]);

        // Once the shadow clock moves on 3 s, frame 23 is sent again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        frame(camera, filled(23));
        assertEquals(23, last()[0]);
        assertEquals(7f, engine.getFps(), 0);
    }

    private byte[] last() {
        List<byte[]> video = sent.sentVideo();
        // This fails with an index error if nothing has been sent yet.
        return video.get(video.size() - 1);
    }

    /** The device's only AVC encoder, taking the given color format. */
    private static void addEncoder(int colorFormat, ShadowMediaCodec.CodecConfig.Codec codec) {
        // Resetting first removes codecs registered by earlier tests, so this is the only AVC
        // encoder, and it advertises one color format that the engine has to produce.
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] { colorFormat })
                        .build())
                .build());
        // The encoder gets FRAME-sized input and output buffers, and the given codec turns each
        // input buffer into output.
        ShadowMediaCodec.addEncoder("device.avc.encoder", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, codec));
    }

    /** Lets the encoder's thread poll, every 5 ms of the device clock, until the condition holds. */
    private static void awaitEncoder(BooleanSupplier condition) throws InterruptedException {
        // Real time is limited to 10 s. Each round moves the device clock 5 ms and sleeps 2 ms of
        // real time, so the encoder thread can poll and run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            Thread.sleep(2);
        }
    }

    @Test
    public void encodedUnitsGetStartCodesAndIdrFramesTheStoredSpsPps() throws Exception {
        // The units are H.264 NAL units in this order: SPS with a start code, IDR without one,
        // non-IDR (0x41) without one, then IDR with a start code.
        byte[][] units = { { 0, 0, 0, 1, 0x67, 1, 2 }, { 0x65, 9 }, { 0x41, 7 }, { 0, 0, 0, 1, 0x65, 8 } };
        AtomicInteger unit = new AtomicInteger();
        addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                (in, out) -> out.put(units[unit.getAndIncrement() % units.length]));

        Camera camera = connect();
        for (int i = 0; i < 4; i++) {
            frame(camera, filled(i));
        }
        awaitEncoder(() -> sent.sentVideo().size() >= 4);
        List<byte[]> video = sent.sentVideo();
        // The SPS goes out unchanged, and each IDR gets the stored SPS in front with a single
        // start code. The non-IDR unit only gains a 4-byte start code, and an IDR that already has
        // one is not given a second.
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x67, 1, 2 }, video.get(0));
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x65, 9 }, video.get(1));
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x41, 7 }, video.get(2));
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x65, 8 }, video.get(3));
    }

    /** What an encoder taking the given color format gets for a frame whose V is 1 and U is 2. */
    private byte[] encoderInput(int colorFormat) throws Exception {
        AtomicReference<byte[]> input = new AtomicReference<byte[]>();
        addEncoder(colorFormat, (in, out) -> {
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            // compareAndSet keeps only the first input buffer the encoder receives.
            input.compareAndSet(null, frame);
            // A one-byte non-IDR output gives the engine something to send.
            out.put(new byte[] { 0x41 });
        });
        Camera camera = connect();
        byte[] nv21 = new byte[FRAME];
        // Only the chroma area is filled. NV21 pairs store V then U, so V is 1 and U is 2
        // throughout, while Y stays 0.
        for (int i = 320 * 240; i < FRAME; i += 2) {
            nv21[i] = 1;
            nv21[i + 1] = 2;
        }
        frame(camera, nv21);
        awaitEncoder(() -> input.get() != null);
        // The call is stopped and the engine cleared, so the second call in the same test builds a
        // new engine and endCall does not stop it again.
        engine.stopCall();
        engine = null;
        return input.get();
    }

    @Test
    public void planarAndPackedEncodersGetUBeforeV() throws Exception {
        int ySize = 320 * 240;
        byte[] planar = encoderInput(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // In planar I420 the U plane starts at 76800 and the V plane at 96000.
        assertEquals("U", 2, planar[ySize]);
        assertEquals("V", 1, planar[ySize + ySize / 4]);
        byte[] packed = encoderInput(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
        // The packed semi-planar format interleaves U then V from offset 76800 onward.
        assertEquals("U", 2, packed[ySize]);
        assertEquals("V", 1, packed[ySize + 1]);
    }

    @Test
    public void vp8DecodersAreConfiguredWithTheVp8Mime() {
        AtomicReference<String> mime = new AtomicReference<String>();
        ShadowMediaCodec.addDecoder("OMX.google.vpx.decoder", new ShadowMediaCodec.CodecConfig(FRAME, FRAME,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // This runs when the decoder is configured, so it records the MIME type
                        // that start passed in its format.
                        mime.set(format.getString(MediaFormat.KEY_MIME));
                    }
                }));
        MediaCodecVideo decoder = new MediaCodecVideo(app, false, true, new SurfaceView(app));
        // Starting with GOOGLE_VPX has to pick the decoder registered under that name and
        // configure it before this returns true.
        assertTrue(decoder.start(320, 240, 0, 0, 0, MediaCodecVideo.CodecName.GOOGLE_VPX, false));
        decoder.dispose();
        assertEquals("video/x-vnd.on2.vp8", mime.get());
    }

    @Test
    public void remoteViewKeepsTheAttributesOfItsLayout() {
        // The attribute set carries only an id, so keeping the id shows the view passed the
        // layout's attributes on to its superclass.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@android:id/content").build();
        assertEquals(android.R.id.content, new VideoRenderView(app, attrs).getId());
    }

    @Test
    public void switchingCamerasReopensTheOtherAndTurnsTheOrientation() throws Exception {
        Camera front = connect();
        VideoCapture capture = engine.mVideoCapture;
        // The front camera's value falls with the display rotation, from 270 at 0 to 180 at 90.
        assertEquals(270, capture.getOrientation());
        engine.getConfig().displayRotation = 90;
        assertEquals(180, capture.getOrientation());

        // sync waits until the capture thread has released the front camera and opened the back
        // one.
        engine.switchCarema();
        sync();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        // The back camera is set to continuous-picture focus.
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, capture.mCamera.getParameters().getFocusMode());
        // The back camera's value rises with the rotation: 180 at 90 and 90 at 0.
        assertEquals(180, capture.getOrientation());
        engine.getConfig().displayRotation = 0;
        assertEquals(90, capture.getOrientation());
    }

    @Test
    public void soundReachesTheEngineOnlyWhileConnectedAndStopsWithTheCall() throws Exception {
        newEngine();
        // After 200 ms of real time and 1 s of device time with no call, the audio bitrate is
        // still 0.
        Thread.sleep(200);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertEquals(0, engine.getAudioSendBitrate());

        startCall();
        // 10 ms reads in real time: some arrive within 5 s however loaded the machine is
        int kbps = 0;
        for (int i = 0; i < 100 && kbps == 0; i++) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            kbps = engine.getAudioSendBitrate();
        }
        assertTrue(kbps > 0);

        // stopCall has to clear isRecording and end the recorder's handler thread within 5 s.
        AudioRecoder recoder = engine.mAudioRecoder;
        engine.stopCall();
        engine = null;
        assertFalse(recoder.isRecording);
        recoder.mHandlerThread.join(5000);
        assertFalse(recoder.mHandlerThread.isAlive());

        // a stop that comes before the recording task has run ends the recorder too
        AudioRecoder early = new AudioRecoder(new Config());
        CountDownLatch hold = new CountDownLatch(1);
        // The handler is held on a latch, so the recording task that start posts has to queue
        // behind it.
        early.mThreadHandler.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        early.start();
        // stop runs on its own thread, so this thread stays free to open the latch whatever stop
        // does.
        new Thread(early::stop).start();
        // The 100 ms pause gives stop time to run while the handler is still held.
        Thread.sleep(100);
        hold.countDown();
        early.mHandlerThread.join(5000);
        assertFalse(early.mHandlerThread.isAlive());
    }

    @Test
    public void logcatGivesTheLastFiveHundredLinesOfTheDeviceLog() throws Exception {
        for (int i = 0; i < 600; i++) {
            Log.i("MediaTest", "line " + i);
        }
        String[] lines = Logcat.getLogcat().split("\n", -1);
        assertEquals(501, lines.length);
        assertTrue(lines[0], lines[0].endsWith("line 100"));
        assertTrue(lines[499], lines[499].endsWith("line 599"));
        assertEquals("", lines[500]);
    }
}
