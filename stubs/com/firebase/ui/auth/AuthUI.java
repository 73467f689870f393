// Stand-in for FirebaseUI Auth's AuthUI (its served AAR needs the real firebase-auth): only the application
// context that the app's image loading asks for.
package com.firebase.ui.auth;

import android.content.Context;

public class AuthUI {
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
