package com.melleza.Adapters;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The error dialog's Retry: checks the connection and loads the last page again.
 */
class ErrorRetryCallback implements MaterialDialog.SingleButtonCallback {
    ErrorRetryCallback(AppBrowser.AppBrowserWebClient client) {
        // The dialog was built on the browser, which is reached through it.
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        ((AppBrowser) dialog.getBuilder().getContext()).checkConnectionAndLoad();
    }
}
