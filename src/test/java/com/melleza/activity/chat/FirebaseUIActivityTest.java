/*
 * Checks the sign-in screen's outcome through its result code and the static
 * MainActivity.isSignedIn flag. Creating an account must finish with result 2. Signing in to an
 * account whose users/<uid>/B is T must return 401 and leave no user signed in, and a wrong
 * password must keep the screen open. signIn signs out first, fills in e-mail, password and name,
 * and taps the given button. It then drains the main looper so the auth callbacks finish before
 * any assert.
 */
package com.melleza.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.MainActivity;
import com.melleza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseUIActivityTest {
    private static Activity signIn(String email, String password, String name, int button) {
        FirebaseAuth.getInstance().signOut();
        Activity activity = Robolectric.buildActivity(FirebaseUIActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.fui_email)).setText(email);
        ((EditText) activity.findViewById(R.id.fui_password)).setText(password);
        ((EditText) activity.findViewById(R.id.fui_name)).setText(name);
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void newAccountSignsInWithResult2() {
        // The flag is static and other tests may leave it true, so it is reset before the create
        // path is checked.
        MainActivity.isSignedIn = false;
        Activity activity = signIn("asha@mail.example", "secret1", "Asha Rao", R.id.fui_create);
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(MainActivity.isSignedIn);
        assertEquals("Asha Rao", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void blockedAccountGets401AndStaysSignedOut() {
        // The account is created through the screen first, so the B flag can be set under its real
        // uid before signing in again.
        signIn("ravi@mail.example", "secret2", "Ravi", R.id.fui_create);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("B").setValue("T");
        Activity activity = signIn("ravi@mail.example", "secret2", "", R.id.fui_sign_in);
        assertEquals(401, shadowOf(activity).getResultCode());
        assertFalse(MainActivity.isSignedIn);
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void wrongPasswordKeepsTheScreenOpen() {
        signIn("mina@mail.example", "secret3", "Mina", R.id.fui_create);
        // Same e-mail, different password: the screen must not finish.
        Activity activity = signIn("mina@mail.example", "wrong!", "", R.id.fui_sign_in);
        assertFalse(activity.isFinishing());
    }
}
