/*
 * Handles Retake in the question dialog. It closes the dialog and asks the Picker to start a new
 * crop.
 */
package com.melleza.support.cropper;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The question dialog's Retake: crops a new photo.
 */
class DialogCancelInterface implements MaterialDialog.SingleButtonCallback {
    private final Picker picker;

    DialogCancelInterface(Picker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // The dialog is dismissed before the crop screen starts, so it is not left open behind it.
        dialog.dismiss();
        picker.startCrop();
    }
}
