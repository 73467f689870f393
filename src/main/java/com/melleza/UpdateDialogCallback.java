/*
 * Hands the fixed id com.melleza to SendQuestion.openPlayStore when the update dialog's button is
 * pressed; the dialog and button arguments are not read.
 */
package com.melleza;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/** "Update" of the update-available dialog: opens the app's store page. */
final class UpdateDialogCallback implements MaterialDialog.SingleButtonCallback {
    private final SendQuestion activity;

    UpdateDialogCallback(SendQuestion activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        activity.openPlayStore("com.melleza");
    }
}
