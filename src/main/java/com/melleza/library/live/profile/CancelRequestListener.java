package com.melleza.library.live.profile;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

/** Completes ProfileActivity's write that cancelled the sent request on both sides; the state becomes "not_friends". */
class CancelRequestListener implements DatabaseReference.CompletionListener {
    private final ProfileActivity activity;

    CancelRequestListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        ProfileDataListener.showResult(activity, error, "not_friends");
    }
}
