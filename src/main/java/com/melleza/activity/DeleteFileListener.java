/*
 * Handles DELETE in ChapterMenuListener's partial-file dialog. It removes the chapter file, clears
 * its saved tick if the row showed one, and asks the user to tap again to download. If deletion
 * fails, it shows where the file lies so it can be deleted by hand.
 */
package com.melleza.activity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class DeleteFileListener implements MaterialDialog.SingleButtonCallback {

    final ChapterMenuListener menu;

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        if (menu.file.delete()) {
            if ("✔".equals(menu.savedFlag)) {
                menu.listener.chapLink.updateChapterStatus(menu.listener.chapLink.chapterId, "0", "1");
            }
            menu.listener.chapLink.showDialog("Deleted!", "Please click again on the file to Re-Start download", "OKAY!");
        } else {
            menu.listener.chapLink.showDialog("Delete Failed", "Please delete the file manually.\n\nFolder: Phone Storage ⇒ eBooks" + menu.listener.chapLink.bookPath + "/" + menu.fileBase + "." + menu.extension, "OKAY!");
        }
    }

    DeleteFileListener(ChapterMenuListener menu) {
        this.menu = menu;
    }
}
