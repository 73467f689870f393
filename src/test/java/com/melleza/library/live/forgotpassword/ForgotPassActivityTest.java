/*
 * Checks the password-reset screen. An unknown email shows the backend's error as a toast. A
 * registered email, entered with surrounding spaces, brings up a dialog saying the reset link was
 * sent.
 */
package com.melleza.library.live.forgotpassword;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.melleza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPassActivityTest {
    @Test
    public void resetLinkIsSentToAKnownEmailAndAnUnknownOneShowsItsError() {
        // The nano-time stamp makes the address new on every run, so creating the account never
        // meets an existing one.
        String email = "reset" + System.nanoTime() + "@mail.example";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret9");
        // Lets the account creation complete before the screen opens.
        shadowOf(Looper.getMainLooper()).idle();
        ForgotPassActivity activity = Robolectric.buildActivity(ForgotPassActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ForgotPassActivity.class)).setup().get();
        EditText input = activity.findViewById(R.id.forgotEmail);

        input.setText("nobody@mail.example");
        activity.findViewById(R.id.resetPassButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast carries the error message returned for an unregistered address.
        assertEquals("There is no user record corresponding to this identifier.", ShadowToast.getTextOfLatestToast());

        // The surrounding spaces are expected not to stop the reset.
        input.setText(" " + email + " ");
        activity.findViewById(R.id.resetPassButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Success appears in a dialog rather than a toast, with its text in the successMessage
        // view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(R.id.successMessage);
        assertEquals("Password reset link has been sent successfully.\nPlease check your email. Thank You.", message.getText().toString());
    }
}
