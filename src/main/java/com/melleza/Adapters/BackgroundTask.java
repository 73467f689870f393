package com.melleza.Adapters;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs, off the main thread, that the browser was opened for a link of the given type (e.g. "QR_Scan"),
 * with the link, to the browser's analytics.
 */
class BackgroundTask extends Thread {
    private final AppBrowser browser;
    private final String type;

    BackgroundTask(AppBrowser browser, String type) {
        this.browser = browser;
        this.type = type;
    }

    @Override
    public void run() {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        params.putString(FirebaseAnalytics.Param.ITEM_ID, browser.url);
        browser.analytics.logEvent(type, params);
    }
}
