package com.melleza.activity;

import y1.b_2;
import y1.f_2;

/**
 * Removes the partial file, so the next tap finds it missing and offers the download again. The
 * saved mark is cleared only if the row was ticked.
 */
class DeleteFileListener implements f_2.i_2 {

    final ChapterMenuListener menu;

    @Override
    public void a(f_2 dialog, b_2 which) {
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
