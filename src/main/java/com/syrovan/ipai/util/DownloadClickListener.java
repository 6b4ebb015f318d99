/*
 * Positive-button handler for the update dialog: it closes the dialog, then asks the system to
 * open the server-supplied download URL with whatever app handles ACTION_VIEW, launched from the
 * activity that showed the dialog.
 */
package com.syrovan.ipai.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class DownloadClickListener implements DialogInterface.OnClickListener {
    private final UpdateDialogRunnable dialog;

    DownloadClickListener(UpdateDialogRunnable dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(this.dialog.info.downloadUrl));
        this.dialog.activity.startActivity(intent);
    }
}
