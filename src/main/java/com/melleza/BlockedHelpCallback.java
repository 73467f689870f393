/*
 * Opens a mail composer addressed to the developers, with a subject naming the blocked account and
 * the running app version, through a chooser so the user picks the mail app.
 */
package com.melleza;

import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.ads.AppConfig;

/** "Help" of the blocked dialog: a mail to the developers about the blocked account. */
final class BlockedHelpCallback implements MaterialDialog.SingleButtonCallback {
    private final SendQuestion activity;

    BlockedHelpCallback(SendQuestion activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle mail, not every
        // share target.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@company.example", null));
        // MainActivity.onCreate fills AppConfig.appVersion with the installed version name.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[NCERT App]: Blocked Account (v" + AppConfig.appVersion + ")");
        activity.startActivity(Intent.createChooser(sendIntent, "Send email..."));
    }
}
