/*
 * Handles OPEN in ChapterMenuListener's partial-file dialog: it sets changeIcon and isForResult to
 * "false" on the row's intent, then opens the file as it is.
 */
package com.melleza.activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class OpenFileListener implements MaterialDialog.SingleButtonCallback {

    final ChapterMenuListener menu;

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        menu.intent.putExtra("changeIcon", "false");
        menu.intent.putExtra("isForResult", "false");
        menu.listener.chapLink.openPdf(menu.file);
    }

    OpenFileListener(ChapterMenuListener menu) {
        this.menu = menu;
    }
}
