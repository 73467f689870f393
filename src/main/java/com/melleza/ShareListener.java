/*
 * Sends BookActivity's book title and share text as a plain-text send intent, and lets the user
 * pick the target app from a chooser.
 */
package com.melleza;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * "SHARE" of BookActivity's share dialog: shares the class's book link.
 */
class ShareListener implements MaterialDialog.SingleButtonCallback {
    private final BookActivity activity;

    ShareListener(BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, activity.bookTitle);
        send.putExtra(Intent.EXTRA_TEXT, activity.shareText);
        // The text/plain type lets messaging and note apps offer to receive the intent.
        send.setType("text/plain");
        activity.startActivity(Intent.createChooser(send, "Share Using"));
    }
}
