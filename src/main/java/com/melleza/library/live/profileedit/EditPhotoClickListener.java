package com.melleza.library.live.profileedit;

import android.view.View;

import com.theartofdev.edmodo.cropper.CropImage;

/** The edit-photo icon: picks and crops a square photo; the result comes back to onActivityResult. */
class EditPhotoClickListener implements View.OnClickListener {
    private final SettingsActivity activity;

    EditPhotoClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CropImage.activity().setAspectRatio(1, 1).start(activity);
    }
}
