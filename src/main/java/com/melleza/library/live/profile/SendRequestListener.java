package com.melleza.library.live.profile;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

/** Completes ProfileActivity's write that sent the request: both users' request entries and the visited user's notification; the state becomes "request_sent". */
class SendRequestListener implements DatabaseReference.CompletionListener {
    private final ProfileActivity activity;

    SendRequestListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref) {
        ProfileDataListener.showResult(activity, error, "request_sent");
    }
}
