package com.melleza.library.live.profile;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

/** Completes ProfileActivity's write that accepted the request: both users are friends and the requests are gone; the state becomes "friends". */
class AcceptRequestListener implements DatabaseReference.CompletionListener {
    private final ProfileActivity activity;

    AcceptRequestListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        ProfileDataListener.showResult(activity, error, "friends");
    }
}
