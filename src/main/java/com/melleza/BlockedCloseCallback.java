/*
 * Handles the blocked dialog's Close button by finishing SendQuestion, so the user leaves the
 * screen instead of going back to the form.
 */
package com.melleza;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/** "Close" of the blocked dialog: leaves the screen. */
final class BlockedCloseCallback implements MaterialDialog.SingleButtonCallback {
    private final SendQuestion activity;

    BlockedCloseCallback(SendQuestion activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        activity.finish();
    }
}
