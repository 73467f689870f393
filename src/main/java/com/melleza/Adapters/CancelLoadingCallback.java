package com.melleza.Adapters;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The loading dialog's Cancel: closes the dialog and leaves the browser.
 */
class CancelLoadingCallback implements MaterialDialog.SingleButtonCallback {
    CancelLoadingCallback(AppBrowser.AppBrowserWebClient client) {
        // The dialog was built on the browser, which is reached through it.
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        ((AppBrowser) dialog.getBuilder().getContext()).finish();
    }
}
