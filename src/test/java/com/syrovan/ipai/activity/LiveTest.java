/*
 * Checks MainActivity's live screen. loggedIn saves a serial and device name and turns on
 * stepping, so await runs the main looper one task at a time. live() takes a new MainActivity
 * through create, start and resume, and endCall stops whatever engine remains. The tests cover the
 * engine's video size and bitrate, the state and title texts, the OSD text, the exit dialog, the
 * call being stopped and restarted on pause and resume, and orientation snapping.
 */
package com.syrovan.ipai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hm.wokan.media.Config;
import com.hm.wokan.media.MediaEngine;
import com.hm.wokan.media.VideoCapture;
import com.syrovan.ipai.DeviceTestBase;
import com.syrovan.ipai.R;
import com.syrovan.ipai.location.LocationCache;
import com.syrovan.ipai.location.LocationService;
import com.syrovan.ipai.util.Prefs;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSurfaceView;

import host.Device;
import host.ShadowMediaEngine;

public class LiveTest extends DeviceTestBase {

    private static final String LIVE = "连接成功,正在直播...";

    @Before
    public void loggedIn() {
        // The screen's OSD loop posts itself again at once, and stepping keeps await from idling
        // the looper without end.
        stepping = true;
        Prefs.putString("SN", "SN20260001");
        Prefs.putString("DEV_NAME", "Lobby_camera");
    }

    private ActivityController<MainActivity> live;

    private ActivityController<MainActivity> live() {
        live = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        return live;
    }

    @After
    public void endCall() {
        // Pausing sets engine to null, as the pause test shows, so it is checked first.
        if (live.get().engine != null) {
            live.get().engine.stopCall();
        }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void awaitLive(MainActivity main) throws InterruptedException {
        await(() -> LIVE.equals(text(main, R.id.tv_state)));
    }

    private static VideoCapture capture(MainActivity main) {
        SurfaceView view = (SurfaceView) main.engine.getLocalView(main);
        // The capture is taken as the first callback registered on the local view's surface
        // holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        return (VideoCapture) holder.getCallbacks().iterator().next();
    }

    @Test
    public void callStartsWithTheSmallestStandardSizeAndShowsItsState() throws Exception {
        ActivityController<MainActivity> controller = live();
        MainActivity main = controller.get();
        Config config = main.engine.getConfig();
        // With no saved size the call uses 320x240 with bitrate 184320, and the size is saved to
        // Prefs.
        assertEquals(320, config.videoWidth);
        assertEquals(240, config.videoHeight);
        assertEquals(320, Prefs.getInt("width", 0));
        assertEquals(240, Prefs.getInt("height", 0));
        assertEquals(184320, config.videoBitrate);
        RelativeLayout video = main.findViewById(R.id.rl_video);
        assertSame(main.engine.getLocalView(main), video.getChildAt(0));
        assertEquals("Lobby_camera", text(main, R.id.tv_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_loading).getVisibility());

        awaitLive(main);
        // The shadow records this channel string when the call starts, and it includes the saved
        // serial.
        assertEquals("0 localhost:80 SN20260001 guest ",
                ((ShadowMediaEngine) Shadow.extract(main.engine)).channel);
        assertEquals(View.GONE, main.findViewById(R.id.ll_loading).getVisibility());
        await(() -> "00:00:00".equals(text(main, R.id.tv_time)));
        long started = main.callStartTime;

        // State 1 switches to the connecting text and shows the loading view, and state 0 brings
        // the live text back. callStartTime stays the same across both, so the timer is not reset.
        main.onNetworkChange(1);
        await(() -> "正在连接中...".equals(text(main, R.id.tv_state)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_loading).getVisibility());
        main.onNetworkChange(0);
        awaitLive(main);
        assertEquals(started, main.callStartTime);
        controller.pause().stop().destroy();

        // The next screen uses the saved 640x480 with bitrate 384000. Without a saved device name
        // the title shows the default text.
        Prefs.putInt("width", 640);
        Prefs.putInt("height", 480);
        Prefs.remove("DEV_NAME");
        MainActivity saved = live().get();
        assertEquals(640, saved.engine.getConfig().videoWidth);
        assertEquals(384000, saved.engine.getConfig().videoBitrate);
        assertEquals("视频区", text(saved, R.id.tv_title));
    }

    @Test
    public void osdCarriesTheSentBitratesTimeAndPlace() throws Exception {
        // The location cache is filled before the screen opens, so the OSD has a place to show.
        LocationCache place = LocationService.getInstance().getCache();
        place.setAddress("北京市东城区");
        place.setLongitude(116.39751);
        place.setLatitude(39.90872);
        MainActivity main = live().get();
        awaitLive(main);
        VideoCapture capture = capture(main);
        // Showing the surface opens the camera, then three blank frames are fed and the capture
        // thread is given time to handle them.
        Device.showSurface((SurfaceView) main.engine.getLocalView(main));
        sync(capture);
        Camera camera = capture.mCamera;
        for (int i = 0; i < 3; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        }
        sync(capture);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        await(() -> main.engine.getStatistic().getVideoSendBitrate() > 0);
        // three I420 frames of 320x240 in 3 s
        assertEquals(3 * 115200 * 8 / 3000, main.engine.getStatistic().getVideoSendBitrate());
        int kbps = main.engine.getStatistic().getVideoSendBitrate() + main.engine.getStatistic().getAudioSendBitrate();
        await(() -> main.engine.getConfig().osd.startsWith(kbps + "kbps"));
        // The OSD text is total kbps, a timestamp, then the address with coordinates rounded to
        // three decimals, each separated by CRLF: 116.39751 becomes 116.398 and 39.90872 becomes
        // 39.909.
        assertTrue(main.engine.getConfig().osd, main.engine.getConfig().osd.matches(
                kbps + "kbps\r\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\r\n北京市东城区\\(116\\.398,39\\.909\\)"));
    }

    @Test
    public void backAsksBeforeLeavingAndSettingsOpens() throws Exception {
        MainActivity main = live().get();
        // Back asks before leaving, and the negative button keeps the screen open.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确定要退出吗?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> !dialog.isShowing());
        assertFalse(main.isFinishing());

        // The back icon brings up the same dialog, and its positive button finishes the screen.
        main.findViewById(R.id.iv_back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(main::isFinishing);

        main.findViewById(R.id.tv_setting).performClick();
        assertStarted(SettingActivity.class);
    }

    @Test
    public void pauseStopsTheCallAndResumeStartsAFreshOne() throws Exception {
        ActivityController<MainActivity> controller = live();
        MainActivity main = controller.get();
        MediaEngine first = main.engine;
        ShadowMediaEngine stand = Shadow.extract(first);
        await(() -> stand.channel != null);

        // Pausing drops the engine, and the shadow's cleared channel and callback show that the
        // call was stopped.
        controller.pause();
        assertNull(main.engine);
        assertNull(stand.channel);
        assertNull(stand.callback);

        // Resuming builds a different engine that opens its own channel.
        controller.resume();
        assertNotSame(first, main.engine);
        ShadowMediaEngine fresh = Shadow.extract(main.engine);
        await(() -> fresh.channel != null);
    }

    @Test
    public void newRightAngleReachesCaptureAndTheSameAngleDoesNothing() throws Exception {
        MainActivity main = live().get();
        VideoCapture capture = capture(main);
        // The listener is built directly and fed angles by hand instead of by the sensor.
        MainOrientationListener listener = new MainOrientationListener(main, main);

        // An angle of 80 snaps to 90, which reaches both the activity and the engine's config once
        // the capture thread has run.
        listener.onOrientationChanged(80);
        sync(capture);
        assertEquals(90, main.displayRotation);
        assertEquals(90, main.engine.getConfig().displayRotation);
        // lying flat, the device gives no orientation and the rotation stays
        listener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
        assertEquals(90, main.displayRotation);

        // The config is reset to 0 while the activity still holds 90. An angle of 100 also snaps
        // to 90, so nothing is passed on and the config stays at 0.
        main.engine.getConfig().displayRotation = 0;
        listener.onOrientationChanged(100);
        sync(capture);
        assertEquals(0, main.engine.getConfig().displayRotation);

        // 350 degrees snap to 0, not 360
        listener.onOrientationChanged(350);
        assertEquals(0, main.displayRotation);
    }
}
