package com.melleza.support.cropper;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The no-text dialog's Try Typing..: asks for the question as typed text.
 */
class NoTextCancelInterface implements MaterialDialog.SingleButtonCallback {
    private final Picker picker;

    NoTextCancelInterface(Picker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        picker.showQuestionDialog(1);
    }
}
