/*
 * Fills the profile editor once users/<uid> is read. It sets the stored name, the status and the
 * e-mail, and loads the photo when the record has one. savedName and statusText are kept on the
 * activity.
 */
package com.melleza.library.live.profileedit;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.melleza.R;

import app.ads.AppUtil;

/** Fills the profile editor from users/<uid>: name (N), status (T), e-mail (E) and the photo (R, I, X). */
class UserDataListener implements ValueEventListener {
    private final SettingsActivity activity;

    UserDataListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        SettingsActivity a = activity;
        // Without an N child the activity's defaultName is shown instead, also title-cased.
        a.savedName = AppUtil.toTitleCase(AppUtil.childText(snapshot, "N", a.defaultName));
        a.statusText = AppUtil.childText(snapshot, "T", "d");
        a.displayNameInput.setText(a.savedName);
        a.emailInput.setText(AppUtil.childText(snapshot, "E", ""));
        a.statusView.setText(AppUtil.getChatName(a.statusText, a.currentUserId));
        String folder = AppUtil.childText(snapshot, "R", "");
        String file = AppUtil.childText(snapshot, "X", "d");
        // The photo loads if either R is set or X is not "d"; otherwise profileImageView keeps its
        // current image.
        if (!folder.isEmpty() || !"d".equals(file)) {
            Glide.with(a.getApplicationContext())
                    .load(AppUtil.getProfileImageUrl(a.currentUserId, folder, AppUtil.childText(snapshot, "I", "d"), file, "T"))
                    .placeholder(R.drawable.webicsq).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(a.profileImageView);
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
        // A cancelled read only shows its message, and the fields keep what they already held.
        activity.showToast(error.getMessage());
    }
}
