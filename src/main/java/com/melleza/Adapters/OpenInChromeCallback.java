package com.melleza.Adapters;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.ads.UrlOpener;

/**
 * The menu dialog's In Chrome: opens the page shown in the browser outside the app.
 */
class OpenInChromeCallback implements MaterialDialog.SingleButtonCallback {
    private final AppBrowser browser;

    OpenInChromeCallback(AppBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        UrlOpener.openUrl(browser, browser.url, false);
    }
}
