/*
 * Tests drive the app's screens under Robolectric, using the `open`, `openStarted`,
 * `assertStarted` and `shows` helpers and the `app` field that `DeviceTestBase` supplies. `Prefs`
 * values written at the start of a test are what the screens read when they open. The main looper
 * is advanced by hand, so delayed work and location fixes run only when a test idles it. The
 * private helpers at the end read a resolution `ListView` by building each row through its
 * adapter.
 */
package com.syrovan.ipai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrovan.ipai.DeviceTestBase;
import com.syrovan.ipai.R;
import com.syrovan.ipai.location.LocationCache;
import com.syrovan.ipai.location.LocationService;
import com.syrovan.ipai.util.Prefs;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import host.Device;

public class ScreensTest extends DeviceTestBase {

    @Test
    public void splashOpensLoginAfterTwoSecondsAndLoginClosesIt() {
        ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
        assertTrue(shows(splash.get().getWindow().getDecorView(), "ipai"));
        // 1900 ms is just short of the splash delay, so no activity may have been started yet. The
        // next 100 ms brings the clock to exactly 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        openStarted(LoginActivity.class);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void settingsShowsDeviceNameAndOpensItsScreens() {
        Prefs.putString("DEV_NAME", "Lobby_camera");
        SettingActivity settings = open(SettingActivity.class);
        // The label is the saved `DEV_NAME` behind a fixed prefix, so it must show the value
        // written two lines above.
        assertEquals("设备名：Lobby_camera", ((TextView) settings.findViewById(R.id.tv_dev_name)).getText().toString());

        settings.findViewById(R.id.tv_dev_name).performClick();
        assertStarted(SettingDevNameActivity.class);
        settings.findViewById(R.id.tv_resolution).performClick();
        assertStarted(SettingResolutionActivity.class);
        settings.findViewById(R.id.iv_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void logoutForgetsKeyClosesScreensAndOpensLoginWithoutAutoLogin() {
        Prefs.putString("NAME", "demo");
        Prefs.putString("PASS", "demo123");
        // A screen is opened under settings to check that logout closes more than the screen that
        // holds the button.
        SettingAboutActivity below = open(SettingAboutActivity.class);
        SettingActivity settings = open(SettingActivity.class);

        settings.findViewById(R.id.btn_logout).performClick();
        // Only the password is dropped. `NAME` survives and appears again in the login form below.
        assertNull(Prefs.getString("PASS"));
        assertTrue(below.isFinishing());
        assertTrue(settings.isFinishing());

        LoginActivity login = openStarted(LoginActivity.class);
        assertEquals("demo", ((EditText) login.findViewById(R.id.et_sn)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.et_key)).getText().toString());
        // The login form is filled with the name but an empty key, and no dialog may have been
        // opened by it.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void resolutionListsStandardHeightsAndSavesTheTappedOne() {
        SettingResolutionActivity screen = open(SettingResolutionActivity.class);
        ListView list = screen.findViewById(R.id.lv_push_sound);
        // the camera offers 176x144 too, which is no standard height
        assertEquals("320x240 640x480 1280x720 1920x1080", rows(list));
        // Before any choice, the first row, 320x240, carries the selected mark.
        assertEquals(0, markedRow(list));

        // Position 2 is the third row, 1280x720. Tapping it must both move the mark and save the
        // width and height.
        list.performItemClick(null, 2, 2);
        assertEquals(2, markedRow(list));
        assertEquals(1280, Prefs.getInt("width", 0));
        assertEquals(720, Prefs.getInt("height", 0));

        // A new screen reads the saved size back, so the mark stays on row 2.
        assertEquals(2, markedRow(open(SettingResolutionActivity.class).findViewById(R.id.lv_push_sound)));
    }

    @Test
    public void aboutOpensFromSettingsAndShowsTheVersion() {
        open(SettingActivity.class).findViewById(R.id.tv_about).performClick();
        SettingAboutActivity about = openStarted(SettingAboutActivity.class);
        assertTrue(shows(about.getWindow().getDecorView(), app.getString(R.string.app_vesion)));

        about.findViewById(R.id.iv_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void locationServiceCachesEachDeviceFixWithItsAddress() {
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "上海市黄浦区人民大道");
        // The geocoder sits in private fields (`client`, then `geocoder`), so reflection is used
        // to reach it and give its shadow the prepared address.
        Geocoder geocoder = ReflectionHelpers.getField(
                ReflectionHelpers.getField(LocationService.getInstance(), "client"), "geocoder");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));

        Device.fix(app, 31.2304, 121.4737);
        // The fix is delivered only when the looper runs. One second of idling lets the location
        // and its address reach the cache.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        LocationCache cache = LocationService.getInstance().getCache();
        assertEquals(121.4737, cache.getLongitude(), 0);
        assertEquals(31.2304, cache.getLatitude(), 0);
        assertEquals("上海市黄浦区人民大道", cache.getAddress());
        // a cache with nothing in memory reads the saved fix
        LocationCache saved = new LocationCache();
        assertEquals(121.4737, saved.getLongitude(), 0);
        assertEquals("上海市黄浦区人民大道", saved.getAddress());

        // With no address found, the longitude is still updated, but the saved address key is
        // removed rather than kept from the previous fix.
        shadowOf(geocoder).setFromLocation(Collections.emptyList());
        Device.fix(app, 30.0, 120.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(120.0, cache.getLongitude(), 0);
        assertNull(Prefs.getString("lbs_cache_addr"));

        // a fix outside the globe's ranges is not taken
        Device.fix(app, 30.0, 190.0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A longitude of 190 lies beyond ±180, so the cache keeps 120.0 from the fix before it.
        assertEquals(120.0, cache.getLongitude(), 0);
    }

    /**
     * Joins the text of every adapter row with single spaces, for example "320x240 640x480".
     */
    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(i == 0 ? "" : " ").append(row(list, i).getText());
        }
        return rows.toString();
    }

    /**
     * Each row's right-hand drawable (index 2 of the compound drawables) must be either the
     * pressed or the normal resolution art. The method returns the one pressed row, fails on a
     * second, and gives -1 when none is pressed.
     */
    private static int markedRow(ListView list) {
        int marked = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            int art = shadowOf(row(list, i).getCompoundDrawables()[2]).getCreatedFromResId();
            if (art == R.drawable.setting_resolution_select_press) {
                assertEquals("one marked row", -1, marked);
                marked = i;
            } else {
                assertEquals(R.drawable.setting_resolution_select_nor, art);
            }
        }
        return marked;
    }

    private static TextView row(ListView list, int position) {
        // A null `convertView` makes the adapter build a new row each time, independent of what
        // the `ListView` has laid out.
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.tv_resolution);
    }
}
