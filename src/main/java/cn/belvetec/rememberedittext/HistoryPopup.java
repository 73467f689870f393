package cn.belvetec.rememberedittext;

import android.view.View;
import android.widget.PopupWindow;

/** The drop-down that lists a RememberEditText's history under it. */
class HistoryPopup extends PopupWindow {
    HistoryPopup(View content, int width, int height) {
        super(content, width, height);
    }
}
