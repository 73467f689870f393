/*
 * Button callback for the no-text dialog's ReTake action: it dismisses the dialog first and then
 * calls the picker's startCrop, so the new crop begins with no dialog left open.
 */
package com.melleza.support.cropper;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The no-text dialog's ReTake: crops a new photo.
 */
class NoTextInterface implements MaterialDialog.SingleButtonCallback {
    private final Picker picker;

    NoTextInterface(Picker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        picker.startCrop();
    }
}
