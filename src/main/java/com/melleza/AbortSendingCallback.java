/*
 * Wires the confirming button of SendQuestion's abort dialog: the activity's pending request is
 * cancelled first, then the dialog is dismissed.
 */
package com.melleza;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/** "Yes" of the abort dialog: cancels the pending post. */
final class AbortSendingCallback implements MaterialDialog.SingleButtonCallback {
    /**
     * The screen whose request is cancelled.
     */
    private final SendQuestion activity;

    AbortSendingCallback(SendQuestion activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        activity.cancelRequest();
        dialog.dismiss();
    }
}
