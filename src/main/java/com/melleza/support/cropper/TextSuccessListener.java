package com.melleza.support.cropper;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.text.FirebaseVisionText;

/**
 * Hands the text read from the cropped image at {@code uri} to the picker.
 */
class TextSuccessListener implements OnSuccessListener<FirebaseVisionText> {
    private final Picker picker;
    private final Uri uri;

    TextSuccessListener(Picker picker, Uri uri) {
        this.picker = picker;
        this.uri = uri;
    }

    @Override
    public void onSuccess(FirebaseVisionText text) {
        picker.onTextRecognized(text, uri);
    }
}
