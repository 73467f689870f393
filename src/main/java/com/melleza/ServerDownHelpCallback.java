/*
 * Builds a mailto intent for the server-down dialog's Help button, puts SendQuestion's stored
 * response code into the subject, and shows a chooser so the user picks the mail app.
 */
package com.melleza;

import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/** "Help" of the server-down dialog: a mail to the developers with the status code. */
final class ServerDownHelpCallback implements MaterialDialog.SingleButtonCallback {
    private final SendQuestion activity;

    ServerDownHelpCallback(SendQuestion activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle e-mail.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@company.example", null));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[NCERT App]: Server Down #" + activity.responseCode);
        activity.startActivity(Intent.createChooser(sendIntent, "Send email..."));
    }
}
