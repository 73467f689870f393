package com.melleza.library.live.profile;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

/** Completes ProfileActivity's write that declined the received request on both sides; the state becomes "not_friends". */
class DeclineRequestListener implements DatabaseReference.CompletionListener {
    private final ProfileActivity activity;

    DeclineRequestListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        ProfileDataListener.showResult(activity, error, "not_friends");
    }
}
