/*
 * Checks the login, device rename and update screens against the test server that DeviceTestBase
 * starts. Results are read from toasts, dialogs, Prefs and the server's properties. login() opens
 * a new LoginActivity and submits a name and key, while enter() resubmits on a screen already
 * open. Replies arrive off the main thread, so tests wait with await(), which keeps running the
 * main looper meanwhile. Looper time drives the delayed steps: auto-login 1 s after the login
 * screen opens and the update check 10 s after.
 */
package com.syrovan.ipai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.syrovan.ipai.DeviceTestBase;
import com.syrovan.ipai.R;
import com.syrovan.ipai.util.Prefs;
import com.syrovan.ipai.webservice.WebServiceConnector;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends DeviceTestBase {

    private LoginActivity login(String name, String key) {
        return enter(open(LoginActivity.class), name, key);
    }

    /**
     * Fills both fields and clicks activate on the given screen, so one screen can be used for
     * several attempts.
     */
    private static LoginActivity enter(LoginActivity login, String name, String key) {
        ((EditText) login.findViewById(R.id.et_sn)).setText(name);
        ((EditText) login.findViewById(R.id.et_key)).setText(key);
        login.findViewById(R.id.btn_activate).performClick();
        return login;
    }

    private static boolean dialogShowing() {
        // Before any dialog has been shown the latest dialog is null, and this returns false.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void loginRefusesBadFieldsAndNoNetworkWithoutSending() {
        // An empty name, a key padded with spaces and a 25-character key each get the same toast,
        // with the network up and no server running.
        login("", "demo123");
        assertEquals("请正确输入用户名和密码", ShadowToast.getTextOfLatestToast());
        login("demo", " ab ");
        assertEquals("请正确输入用户名和密码", ShadowToast.getTextOfLatestToast());
        login("demo", "1234567890123456789012345");
        assertEquals("请正确输入用户名和密码", ShadowToast.getTextOfLatestToast());

        // With both mobile and Wi-Fi down, a valid login gets the network toast, shows no dialog
        // and saves no name.
        networkDown();
        login("demo", "demo123");
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
        assertFalse(dialogShowing());
        assertNull(Prefs.getString("NAME"));

        // auto-login's dialog goes with the same toast
        Prefs.putString("NAME", "demo");
        Prefs.putString("PASS", "demo123");
        open(LoginActivity.class);
        assertTrue(dialogShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialogShowing());
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void knownAccountIsSavedAndOpensTheLiveScreen() throws Exception {
        startServer();
        // The padded name is accepted and saved trimmed as demo.
        LoginActivity login = login(" demo ", "demo123");
        assertTrue(dialogShowing());
        await(login::isFinishing);

        assertFalse(dialogShowing());
        assertEquals("demo", Prefs.getString("NAME"));
        assertEquals("demo123", Prefs.getString("PASS"));
        // The serial and device name are the ones the server holds for this account.
        assertEquals("SN20260001", Prefs.getString("SN"));
        assertEquals("Lobby_camera", Prefs.getString("DEV_NAME"));
        assertStarted(MainActivity.class);
    }

    @Test
    public void refusedLoginAndMissingServerToastWhy() throws Exception {
        startServer();
        LoginActivity login = login("demo", "wrong-key");
        await(() -> "登录失败:密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The same screen is reused: a wrong key and an unknown user each get their own failure
        // toast.
        enter(login, "nobody", "demo123");
        await(() -> "登录失败:用户不存在".equals(ShadowToast.getTextOfLatestToast()));

        // With the server stopped the request fails, the screen stays open and no serial is saved.
        stopServer();
        enter(login, "demo", "demo123");
        await(() -> "请求登录失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(Prefs.getString("SN"));
    }

    /** demo logs in after the given user and device name were saved. */
    private void loginAfter(String savedUser, String savedDevName) throws Exception {
        startServer();
        // Both values are saved before login so the screen has something to compare with the
        // server's reply.
        Prefs.putString("NAME", savedUser);
        Prefs.putString("DEV_NAME", savedDevName);
        LoginActivity login = login("demo", "demo123");
        await(login::isFinishing);
    }

    @Test
    public void changeOfUserTakesTheServersDeviceName() throws Exception {
        loginAfter("guest", "Gate_camera");
        // The saved user differs from demo, so the server's device name replaces the saved one.
        assertEquals("Lobby_camera", Prefs.getString("DEV_NAME"));
    }

    @Test
    public void differingLocalNameIsPushedUnderTheDeviceSerial() throws Exception {
        loginAfter("demo", "Hall_camera");
        // For the same user, the differing local name is kept and sent to the server, which stores
        // it under the device serial's key.
        assertEquals("Hall_camera", Prefs.getString("DEV_NAME"));
        await(() -> "Hall_camera".equals(services.getProperty("device.SN20260001.name")));
    }

    @Test
    public void savedCredentialsLogInOneSecondAfterTheScreenOpens() throws Exception {
        startServer();
        Prefs.putString("NAME", "demo");
        Prefs.putString("PASS", "ab");
        // The saved key ab is filled into the field, but no dialog appears and no toast follows
        // within 2 s.
        LoginActivity refused = open(LoginActivity.class);
        assertEquals("ab", ((EditText) refused.findViewById(R.id.et_key)).getText().toString());
        assertFalse(dialogShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowToast.getTextOfLatestToast());

        Prefs.putString("PASS", "demo123");
        LoginActivity login = open(LoginActivity.class);
        assertEquals("demo", ((EditText) login.findViewById(R.id.et_sn)).getText().toString());
        assertTrue(dialogShowing());
        // 900 ms of looper time plus 300 ms of real sleep does not finish the screen. Only when
        // the looper reaches the full 1000 ms does the login go through, so the delay counts
        // looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(login::isFinishing);
        assertStarted(MainActivity.class);
    }

    @Test
    public void renameRulesRefuseBeforeAnyRequest() {
        Prefs.putString("DEV_NAME", "Lobby_camera");
        SettingDevNameActivity screen = open(SettingDevNameActivity.class);
        EditText name = screen.findViewById(R.id.et_devname);
        assertEquals("Lobby_camera", name.getText().toString());

        // Each row pairs an input with its expected toast, and the input also serves as the assert
        // message so a failure names it. An input that only differs by surrounding spaces counts
        // as unchanged.
        String[][] refusals = {
                { "ab ", app.getString(R.string.devname_tip) },
                { "x".repeat(51), app.getString(R.string.devname_tip) },
                { " Lobby_camera ", "你并未修改设备名" },
                { "Lobby camera", "不能包含除下划线外的任何特殊字符" },
                { "Lobby#camera", "不能包含除下划线外的任何特殊字符" },
                { "大厅。摄像头", "不能包含除下划线外的任何特殊字符" },
        };
        for (String[] refusal : refusals) {
            name.setText(refusal[0]);
            screen.findViewById(R.id.iv_commit).performClick();
            assertEquals(refusal[0], refusal[1], ShadowToast.getTextOfLatestToast());
        }
        // No dialog of any kind was shown, so none of the refusals got as far as the waiting
        // dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // The delete icon empties the field but leaves the saved name alone.
        screen.findViewById(R.id.iv_delete).performClick();
        assertEquals("", name.getText().toString());
        assertEquals("Lobby_camera", Prefs.getString("DEV_NAME"));
    }

    /** Logged in, with the given serial saved, the device is renamed to Front_door. */
    private SettingDevNameActivity rename(String serial) throws Exception {
        startServer();
        // Logging in through WebServiceConnector directly skips the login screen, and the saved
        // serial picks the device that gets renamed.
        WebServiceConnector.login("demo", "demo123");
        Prefs.putString("SN", serial);
        Prefs.putString("DEV_NAME", "Lobby_camera");
        SettingDevNameActivity screen = open(SettingDevNameActivity.class);
        ((EditText) screen.findViewById(R.id.et_devname)).setText("Front_door");
        screen.findViewById(R.id.iv_commit).performClick();
        assertTrue(dialogShowing());
        return screen;
    }

    @Test
    public void acceptedRenameIsSavedAndClosesTheScreen() throws Exception {
        SettingDevNameActivity screen = rename("SN20260001");

        await(screen::isFinishing);
        assertEquals("修改设备名成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialogShowing());
        assertEquals("Front_door", Prefs.getString("DEV_NAME"));
        assertEquals("Front_door", services.getProperty("device.SN20260001.name"));
    }

    @Test
    public void refusedRenameToastsAndTheScreenStays() throws Exception {
        // The server refuses an unknown serial, so the toast is the failure one and the saved name
        // stays the same.
        SettingDevNameActivity screen = rename("SN-UNKNOWN");

        await(() -> "修改设备名失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialogShowing());
        assertFalse(screen.isFinishing());
        assertEquals("Lobby_camera", Prefs.getString("DEV_NAME"));
    }

    /** The dialog that the update check shows 10 s after the login screen opens. */
    private AlertDialog updateDialog(String... entries) throws Exception {
        // The entries override the server's data. Looper time of 9.9 s shows no alert, and the
        // last 100 ms reaches the 10 s check. The reply then comes in the background, so await
        // runs the looper until the alert appears.
        startServer(entries);
        open(LoginActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerReleaseShowsTheUpdateDialogTenSecondsAfterLogin() throws Exception {
        AlertDialog dialog = updateDialog();
        assertEquals("检测到新版本(v1.1.0)", shadowOf(dialog).getTitle().toString());
        assertEquals("Smoothervideo.Fewerdroppedframes.", shadowOf(dialog).getMessage().toString());
        // The positive button closes the dialog and starts a VIEW intent for the server's
        // release.file.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(services.getProperty("release.file"), view.getDataString());
    }

    @Test
    public void releaseWithoutNotesShowsTheUpdateDialogAllTheSame() throws Exception {
        // Empty release notes do not stop the dialog from showing.
        AlertDialog dialog = updateDialog("release.notes", "");
        assertEquals("检测到新版本(v1.1.0)", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void cancelClosesTheUpdateDialog() throws Exception {
        AlertDialog dialog = updateDialog();
        // The negative button only closes the dialog and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sameReleaseShowsNoDialog() throws Exception {
        startServer("release.version", "v1.0.0");
        open(LoginActivity.class);
        // After the 10 s mark the looper is idled every 10 ms for 3 s of real time, so a late
        // reply would have had time to show an alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
