/*
 * Negative-button handler for the update dialog: it cancels the dialog passed to onClick and does
 * nothing else.
 */
package com.syrovan.ipai.util;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    private final UpdateDialogRunnable dialog;

    CancelClickListener(UpdateDialogRunnable dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
