/*
 * Acts on the download menu that ItemClickListener shows for a chapter not yet on disk, switching
 * on the item id: 1 downloads, 2 discusses, 3 watches video, 4 opens notes, 5 reads online and 6
 * shares. Starting a download while another is running needs confirmation, and the Yes button is
 * handled by ConfirmDownloadListener. Otherwise the download starts at once into
 * storageRoot+bookPath, with the file name given a leading slash. The URL, file name and chapter
 * values are fixed at tap time.
 */
package com.melleza.activity;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import app.ads.AppConfig;
import app.ads.UrlOpener;

import com.afollestad.materialdialogs.MaterialDialog;

class OnlineMenuListener implements MaterialDialog.ListCallback {

    final ItemClickListener listener;
    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        if (AppConfig.debug && AppConfig.verbose) {
            Toast.makeText(listener.chapLink, which + ": " + text + ", ID = " + itemView.getId(), Toast.LENGTH_SHORT).show();
        }
        if (itemView.getId() == 1) {
            // " NO " only closes the dialog and leaves the running download alone.
            if (listener.chapLink.downloadTask != null && !listener.chapLink.downloadTask.isCancelled()) {// avoids downloadTry conflicts
                new MaterialDialog.Builder(listener.chapLink)
                        .title("Downloading..")
                        .content("Another Download is in progress.\n\nAre you sure you want to cancel previous download?")
                        .positiveText(" NO ")
                        .negativeText("Yes")
                        .onNegative(new ConfirmDownloadListener(this))
                        .show();

            } else {
                listener.chapLink.downloadStarted = true;
                // isPdf goes to startDownload's "now" flag, so only PDF downloads offer Open when
                // they finish.
                listener.chapLink.startDownload(downloadUrl, "/" + fileBase, extension, listener.chapLink.storageRoot + listener.chapLink.bookPath, true, isPdf, listener.chapLink.chapterId);
                Snackbar.make(listener.chapLink.snackbarParent, "Downloading..", Snackbar.LENGTH_LONG).show();
            }
        } else if (itemView.getId() == 2) {
            listener.chapLink.openDiscuss(chapterNo, fileTitle);
        } else if (itemView.getId() == 3) {
            listener.chapLink.openVideo(chapterNo, listener.chapLink.coverKey, fileTitle);
        } else if (itemView.getId() == 4) {
            listener.chapLink.openNotes(chapterNo, listener.chapLink.coverKey, fileTitle);
        } else if (itemView.getId() == 5) {
            if (listener.chapLink.isNetworkAvailable()) {
                // The online reader path is classId / bookId / first five characters of linkKey
                // plus the chapter number, and it is opened only when online.
                String readOnlineLink = "https://www.ebook-portal.example/epub/ncert/" + listener.chapLink.classId + "/" + listener.chapLink.bookId + "/" + listener.chapLink.linkKey.substring(0, 5) + chapterNo + "?utm=com.melleza.chapter";
                UrlOpener.openUrl(listener.chapLink, readOnlineLink, true);
            }
        } else if (itemView.getId() == 6) {
            listener.chapLink.shareChapter(fileTitle, listener.chapLink.linkKey.substring(0, 5) + chapterNo);
        }
    }

    final String downloadUrl;
    final String fileBase;
    final String extension;
    final boolean isPdf;
    final String chapterNo;
    final String fileTitle;

    OnlineMenuListener(ItemClickListener listener, String downloadUrl, String fileBase, String extension, boolean isPdf, String chapterNo, String fileTitle) {
        this.listener = listener;
        this.downloadUrl = downloadUrl;
        this.fileBase = fileBase;
        this.extension = extension;
        this.isPdf = isPdf;
        this.chapterNo = chapterNo;
        this.fileTitle = fileTitle;
    }
}
