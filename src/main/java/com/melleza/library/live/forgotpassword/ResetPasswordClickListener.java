package com.melleza.library.live.forgotpassword;

import android.view.View;
import android.widget.Toast;

/**
 * The reset button of ForgotPassActivity: asks Firebase Auth to e-mail a password-reset link to the address
 * typed, then shows the success popup, or the error that the service gives.
 */
class ResetPasswordClickListener implements View.OnClickListener {
    private final ForgotPassActivity activity;

    ResetPasswordClickListener(ForgotPassActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String email = activity.emailInput.getText().toString().trim();
        if (email.isEmpty()) {
            activity.emailInput.setError("Enter your email");
            return;
        }
        activity.auth.sendPasswordResetEmail(email).addOnCompleteListener(activity, task -> {
            if (task.isSuccessful()) {
                activity.showResetSuccessDialog();
            } else {
                Toast.makeText(activity, task.getException().getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
