// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served): an account of the
// FirebaseAuth stand-in.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    private final String email;
    final String provider;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String uid, String email, String provider) {
        this.uid = uid;
        this.email = email;
        this.provider = provider;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.run(() -> {
            // In this stub a null name or photo keeps the old value, whereas in Firebase
            // explicitly setting it to null clears it.
            if (request.displayName != null) displayName = request.displayName;
            if (request.photoUri != null) photoUrl = request.photoUri;
            return null;
        });
    }
}
