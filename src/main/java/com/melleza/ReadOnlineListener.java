package com.melleza;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.ads.UrlOpener;

/**
 * "Read Online" of BookActivity's share dialog: opens the class's books on the web.
 */
class ReadOnlineListener implements MaterialDialog.SingleButtonCallback {
    private final BookActivity activity;

    ReadOnlineListener(BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        UrlOpener.openUrl(activity, activity.bookUrl, true);
    }
}
