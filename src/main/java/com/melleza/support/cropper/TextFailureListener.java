package com.melleza.support.cropper;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * Text recognition failed: the picker shows its no-text dialog (retake or type).
 */
class TextFailureListener implements OnFailureListener {
    private final Picker picker;

    TextFailureListener(Picker picker) {
        this.picker = picker;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Log.w("Picker", "Text recognition failed", e);
        picker.showNoTextDialog();
    }
}
