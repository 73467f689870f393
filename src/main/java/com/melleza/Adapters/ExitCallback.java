/*
 * Wires an Exit button of the browser's dialog: the dialog is dismissed, then the AppBrowser
 * passed in at construction is finished, closing the browser screen.
 */
package com.melleza.Adapters;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The No-Internet dialog's Exit: leaves the browser.
 */
class ExitCallback implements MaterialDialog.SingleButtonCallback {
    private final AppBrowser browser;

    ExitCallback(AppBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // Dismissing first keeps the dialog from outliving the window of the finishing activity.
        dialog.dismiss();
        browser.finish();
    }
}
