package com.melleza.Adapters;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The No-Internet dialog's Retry: checks the connection again and loads the page.
 */
class RetryConnectionCallback implements MaterialDialog.SingleButtonCallback {
    private final AppBrowser browser;

    RetryConnectionCallback(AppBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        browser.checkConnectionAndLoad();
    }
}
