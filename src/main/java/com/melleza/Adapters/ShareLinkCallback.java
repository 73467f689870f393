/*
 * Shares the browser's current url: a plain-text ACTION_SEND intent carries it, and a system
 * chooser titled "Share via" lets the user pick the target app.
 */
package com.melleza.Adapters;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The menu dialog's SHARE: shares the page shown in the browser as text.
 */
class ShareLinkCallback implements MaterialDialog.SingleButtonCallback {
    private final AppBrowser browser;

    ShareLinkCallback(AppBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // browser.url is read when the button is tapped, so the shared text is whatever page the
        // browser holds at that moment.
        share.putExtra(Intent.EXTRA_TEXT, browser.url);
        browser.startActivity(Intent.createChooser(share, "Share via"));
    }
}
