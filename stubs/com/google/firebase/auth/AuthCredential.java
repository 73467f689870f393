// Stand-in for Firebase Authentication's AuthCredential (firebase-auth is not served): the provider and the
// ID token that FirebaseAuth.signInWithCredential takes.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }

    public String getProvider() {
        return provider;
    }
}
