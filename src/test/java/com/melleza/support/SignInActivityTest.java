/*
 * Drives the sign-in screen through a failed Google sign-in under Robolectric. It signs out of
 * Firebase, builds the activity and clicks the sign-in button. It then runs Google's sign-in hub
 * activity on the intent that the click started, and hands the hub's result back to the activity.
 * The checks expect a failure toast, no current Firebase user and the activity still open.
 */
package com.melleza.support;

import static app.discuss.DiscussFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.melleza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    @Test
    public void theButtonStartsGoogleSignInAndNoAccountLeavesTheUserSignedOut() {
        // Signing out first means the final null-user check depends only on this flow, not on a
        // user left signed in by another test.
        FirebaseAuth.getInstance().signOut();
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        idle();
        // With activity checking on, starting an activity whose intent resolves to no declared
        // activity fails instead of passing silently.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // the user taps the button drawn inside Google's SignInButton
        ((ViewGroup) activity.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult google = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", google.intent.getAction());

        // Google's sign-in screen runs; with no Play services here to hand it on to, it returns no account
        Activity hub = Robolectric.buildActivity(SignInHubActivity.class, google.intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(hub).getResultCode());
        // The result goes back with the same intent the activity started, so the shadow can match
        // it to the activity's pending request.
        shadowOf(activity).receiveResult(google.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        idle();
        assertEquals("Google Sign-In failed.", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(activity.isFinishing());
    }
}
