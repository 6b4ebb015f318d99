/*
 * Runs on a background thread: fetches the latest version info, then parses the server's
 * "v"-prefixed version and the app's own version string into three integers each. When the
 * server's version is newer, it posts an UpdateDialogRunnable to the UI thread of the current
 * activity. Any parse failure discards the server version, so the comparison returns false and no
 * dialog is shown.
 */
package com.syrovan.ipai.util;

import android.app.Activity;
import android.text.TextUtils;

import com.syrovan.ipai.ActivityStack;
import com.syrovan.ipai.MyApplication;
import com.syrovan.ipai.R;
import com.syrovan.ipai.net.UpdateApi;
import com.syrovan.ipai.webservice.VersionInfo;

final class UpdateCheckTask implements Runnable {
    @Override
    public final void run() {
        VersionInfo info = UpdateApi.fetchUpdateInfo();
        if (info != null && !TextUtils.isEmpty(info.downloadUrl) && !TextUtils.isEmpty(info.version)) {
            String oriVersion = info.version;
            String currVersion = MyApplication.app.getString(R.string.app_vesion);

            int[] versionsServer = null;
            int[] versionsLocal = null;
            try {
                // server versions look like "v1.2.3"
                if (oriVersion != null && oriVersion.startsWith("v")) {
                    oriVersion = oriVersion.substring(1);
                    String[] versionSplit = oriVersion.split("\\.");
                    // Fewer than three parts leave versionsServer null, so no update is offered;
                    // parts beyond the third are ignored.
                    if (versionSplit.length >= 3) {
                        versionsServer = new int[3];
                        for (int i = 0; i < 3; i++) {
                            versionsServer[i] = Integer.parseInt(versionSplit[i]);
                        }
                    }
                }

                if (currVersion != null) {
                    String[] currentVersionSplit = currVersion.split("\\.");
                    // The local version needs at least three numeric parts; otherwise the index or
                    // parse exception lands in the catch below.
                    versionsLocal = new int[3];
                    for (int i = 0; i < 3; i++) {
                        versionsLocal[i] = Integer.parseInt(currentVersionSplit[i]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                versionsServer = null;
            }

            if (betterThan(versionsLocal, versionsServer)) {
                Activity activity = ActivityStack.currentActivity();
                if (activity != null) {
                    activity.runOnUiThread(new UpdateDialogRunnable(this, activity, info));
                }
            }
        }
    }

    /**
     * Compares major, then minor, then patch, returning true only if the server version is
     * strictly newer. For example, device 1.2.9 against server 1.3.0 returns true at the minor
     * step, while equal versions return false. Null or wrong-length arrays return false.
     */
    private static boolean betterThan(int[] deviceVersion, int[] serverVersion) {
        boolean flag = false;
        if (deviceVersion != null && deviceVersion.length == 3 && serverVersion != null && serverVersion.length == 3) {
            if (deviceVersion[0] != serverVersion[0]) {
                flag = deviceVersion[0] < serverVersion[0];
            } else if (deviceVersion[1] != serverVersion[1]) {
                flag = deviceVersion[1] < serverVersion[1];
            } else if (deviceVersion[2] < serverVersion[2]) {
                flag = true;
            }
        }
        return flag;
    }
}
