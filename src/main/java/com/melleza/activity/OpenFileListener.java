package com.melleza.activity;

import y1.b_2;
import y1.f_2;

/**
 * Opens the possibly partial file as it is. The result extras are set so the chapter is not marked
 * as saved.
 */
class OpenFileListener implements f_2.i_2 {

    final ChapterMenuListener menu;

    @Override
    public void a(f_2 dialog, b_2 which) {
        menu.intent.putExtra("changeIcon", "false");
        menu.intent.putExtra("isForResult", "false");
        menu.listener.chapLink.openPdf(menu.file);
    }

    OpenFileListener(ChapterMenuListener menu) {
        this.menu = menu;
    }
}
