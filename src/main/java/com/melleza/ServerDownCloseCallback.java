/*
 * Calls finish on SendQuestion from the dialog's Close button, whatever dialog or action is
 * passed; nothing is sent or saved first.
 */
package com.melleza;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/** "Close" of the server-down dialog: leaves the screen. */
final class ServerDownCloseCallback implements MaterialDialog.SingleButtonCallback {
    private final SendQuestion activity;

    ServerDownCloseCallback(SendQuestion activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        activity.finish();
    }
}
