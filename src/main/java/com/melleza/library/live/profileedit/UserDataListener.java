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

    private static String text(DataSnapshot snapshot, String key, String fallback) {
        Object value = snapshot.child(key).getValue();
        return value == null ? fallback : value.toString();
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        SettingsActivity a = activity;
        a.savedName = AppUtil.toTitleCase(text(snapshot, "N", a.defaultName));
        a.statusText = text(snapshot, "T", "d");
        a.displayNameInput.setText(a.savedName);
        a.emailInput.setText(text(snapshot, "E", ""));
        a.statusView.setText(AppUtil.getChatName(a.statusText, a.currentUserId));
        String folder = text(snapshot, "R", "");
        String file = text(snapshot, "X", "d");
        if (!folder.isEmpty() || !"d".equals(file)) {
            Glide.with(a.getApplicationContext())
                    .load(AppUtil.getProfileImageUrl(a.currentUserId, folder, text(snapshot, "I", "d"), file, "T"))
                    .placeholder(R.drawable.webicsq).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(a.profileImageView);
        }
    }

    @Override
    public void onCancelled(DatabaseError error) {
        activity.showToast(error.getMessage());
    }
}
