package com.melleza.Adapters;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The error dialog's Cancel: closes the dialog and leaves the browser.
 */
class ErrorCancelCallback implements MaterialDialog.SingleButtonCallback {
    ErrorCancelCallback(AppBrowser.AppBrowserWebClient client) {
        // The dialog was built on the browser, which is reached through it.
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        ((AppBrowser) dialog.getBuilder().getContext()).finish();
    }
}
