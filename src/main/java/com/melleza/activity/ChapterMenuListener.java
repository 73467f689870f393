/*
 * Handles the choice made in the menu that ItemClickListener shows for a chapter already on disk,
 * switching on the item id taken from menuIds: 1 opens, 2 discusses, 3 watches video, 4 opens
 * notes, 5 deletes and 6 shares. The row's values are captured at tap time in final fields, so the
 * callback acts on that row. These include chapter number, file length, expected size, saved tick,
 * file name parts and File. DeleteFileListener and OpenFileListener read the same fields. Database
 * changes go through ChapLink, using its current chapterId.
 */
package com.melleza.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

import app.ads.AppConfig;

import com.afollestad.materialdialogs.MaterialDialog;

class ChapterMenuListener implements MaterialDialog.ListCallback {

    final ItemClickListener listener;

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        if (AppConfig.debug) {
            Toast.makeText(listener.chapLink, which + ": " + text + ", ID = " + itemView.getId(), Toast.LENGTH_SHORT).show();
        }
        // A file counts as partial only when it is more than 2048 bytes short. For example, 97000
        // saved of 100000 expected (3000 short) is partial, while 99000 (1000 short) opens
        // normally.
        if (itemView.getId() == 1) {
            // partially downloaded file: saved size is smaller than the expected size
            if (!"ps".equals(chapterNo) && fileLength < expectedSize && (Math.abs(fileLength - expectedSize) > 2048L)) {
                // Type "1" books are asked whether to delete or open. Other types are marked
                // saved and opened through updateIconAndOpen, or just opened when already ticked.
                if ("1".equals(listener.chapLink.bookType)) {
                    new MaterialDialog.Builder(listener.chapLink)
                            .title("Hmmm")
                            .content("File seems to be corrupted!.\n\nWould you like to Delete this file (click again to download) or Try opening?")
                            .positiveText(" DELETE ")
                            .onPositive(new DeleteFileListener(this))
                            .negativeText("OPEN ")
                            .onNegative(new OpenFileListener(this))
                            .show();
                } else {
                    if (!"✔".equals(savedFlag)) {
                        listener.chapLink.updateIconAndOpen(listener.chapLink.chapterId, "1", "1", listener.chapLink.storageRoot + listener.chapLink.bookPath + "/" + fileBase + "." + extension);
                    } else {
                        listener.chapLink.openPdf(file);
                    }
                }
            } else if (!"ps".equals(chapterNo) && !"✔".equals(savedFlag)) {
                // A complete file that is not yet ticked is marked saved and opened in one
                // background step; the preface and already ticked files are opened directly.
                listener.chapLink.updateIconAndOpen(listener.chapLink.chapterId, "1", "1", listener.chapLink.storageRoot + listener.chapLink.bookPath + "/" + fileBase + "." + extension);
            } else {
                listener.chapLink.openPdf(file);
            }
        } else if (itemView.getId() == 2) {
            listener.chapLink.openDiscuss(chapterNo, fileTitle);
        } else if (itemView.getId() == 3) {
            listener.chapLink.openVideo(chapterNo, listener.chapLink.coverKey, fileTitle);
        } else if (itemView.getId() == 4) {
            listener.chapLink.openNotes(chapterNo, listener.chapLink.coverKey, fileTitle);
        } else if (itemView.getId() == 5) {
            // The saved tick is cleared only if the row showed one. If deletion fails, the user is
            // shown where to delete the file by hand.
            if (file.delete()) {
                if ("✔".equals(savedFlag)) {
                    listener.chapLink.updateChapterStatus(listener.chapLink.chapterId, "0", "1");
                }
                Snackbar.make(listener.chapLink.snackbarParent, "Deleted..", Snackbar.LENGTH_SHORT).show();
            } else {
                listener.chapLink.showDialog("Delete Failed", "Please delete the file manually.\n\nFolder: Phone Storage ⇒ eBooks" + listener.chapLink.bookPath + "/" + fileBase + "." + extension, "OKAY!");
            }
        } else if (itemView.getId() == 6) {
            // The share key is the first five characters of linkKey plus the chapter number; for
            // example "abcde" and "3" give "abcde3".
            listener.chapLink.shareChapter(fileTitle, listener.chapLink.linkKey.substring(0, 5) + chapterNo);
        }

    }

    final String chapterNo;
    final long fileLength;
    final long expectedSize;
    final String savedFlag;
    final String fileBase;
    final String extension;
    final File file;
    final Intent intent;
    final String fileTitle;

    ChapterMenuListener(ItemClickListener listener, String chapterNo, long fileLength, long expectedSize, String savedFlag, String fileBase, String extension, File file, Intent intent, String fileTitle) {
        this.listener = listener;
        this.chapterNo = chapterNo;
        this.fileLength = fileLength;
        this.expectedSize = expectedSize;
        this.savedFlag = savedFlag;
        this.fileBase = fileBase;
        this.extension = extension;
        this.file = file;
        this.intent = intent;
        this.fileTitle = fileTitle;
    }
}
