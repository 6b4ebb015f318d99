/*
 * Builds and shows the update dialog on the UI thread, titled with the new version and showing the
 * description with spaces removed. Its fields are package-visible so the button listeners can
 * reach the activity and the version info.
 */
package com.syrovan.ipai.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.syrovan.ipai.webservice.VersionInfo;

final class UpdateDialogRunnable implements Runnable {

    final UpdateCheckTask task;
    final Activity activity;
    final VersionInfo info;

    UpdateDialogRunnable(UpdateCheckTask task, Activity activity, VersionInfo info) {
        this.task = task;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A null description leaves the dialog without a message; setCancelable(true) also lets
        // the back key dismiss it.
        AlertDialog alert = builder.setTitle("检测到新版本(" + info.version + ")").setMessage(info.description == null ? null : info.description.replace(" ", "")).setCancelable(true)
                .setPositiveButton("下载更新", new DownloadClickListener(this))
                .setNegativeButton("取消", new CancelClickListener(this)).create();
        alert.show();
    }
}
