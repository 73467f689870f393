package com.melleza.library.live.profile;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

/** Completes ProfileActivity's write that removed both users' friend entries; the state becomes "not_friends". */
class UnfriendListener implements DatabaseReference.CompletionListener {
    private final ProfileActivity activity;

    UnfriendListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        ProfileDataListener.showResult(activity, error, "not_friends");
    }
}
