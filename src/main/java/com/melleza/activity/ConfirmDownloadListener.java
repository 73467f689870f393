/*
 * Runs when the user agrees, in OnlineMenuListener's dialog, to replace a running download. It
 * cancels the current Ion task first, because startDownload would otherwise treat the call as a
 * cancel and return. It then starts the chosen chapter's download with the menu's URL and file
 * name.
 */
package com.melleza.activity;

import com.google.android.material.snackbar.Snackbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class ConfirmDownloadListener implements MaterialDialog.SingleButtonCallback {

    final OnlineMenuListener menu;

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        if (menu.listener.chapLink.downloadTask != null && !menu.listener.chapLink.downloadTask.isCancelled()) {
            menu.listener.chapLink.cancelDownload();
        }
        menu.listener.chapLink.downloadStarted = true;
        menu.listener.chapLink.downloading = false;
        menu.listener.chapLink.startDownload(menu.downloadUrl, "/" + menu.fileBase, menu.extension, menu.listener.chapLink.storageRoot + menu.listener.chapLink.bookPath, true, menu.isPdf, menu.listener.chapLink.chapterId);
        Snackbar.make(menu.listener.chapLink.snackbarParent, "Downloading..", Snackbar.LENGTH_LONG).show();
    }

    ConfirmDownloadListener(OnlineMenuListener menu) {
        this.menu = menu;
    }
}
