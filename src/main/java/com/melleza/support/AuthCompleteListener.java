/*
 * Handles the result of the Firebase sign-in with the Google credential. On success SignInActivity
 * returns RESULT_OK to the screen that started it and closes; on failure it stays open after a
 * short toast.
 */
package com.melleza.support;

import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

/** Receives the Firebase sign-in with the Google credential: closes SignInActivity when signed in. */
class AuthCompleteListener implements OnCompleteListener<AuthResult> {
    private final SignInActivity activity;

    AuthCompleteListener(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<AuthResult> task) {
        if (task.isSuccessful()) {
            activity.setResult(SignInActivity.RESULT_OK);
            activity.finish();
        } else {
            // The actual error is not shown, and the user stays on the sign-in screen to try
            // again.
            Toast.makeText(activity, "Authentication failed.", Toast.LENGTH_SHORT).show();
        }
    }
}
