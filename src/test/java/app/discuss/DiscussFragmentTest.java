/*
 * Robolectric tests of MainActivity opened on its discuss tab. They drive Firebase Auth and the
 * Realtime Database, calling idle to drain the main looper so pending callbacks run before each
 * assertion. The static helpers sign users up, start the tab as an activity or as a controller
 * whose lifecycle a test can advance, and read a database path once. Each test starts signed out,
 * past onboarding and with a set ANDROID_ID. The cases cover the signed-out login button, the
 * signed-in tabs with their online marks, a blocked account, a short device id and the account
 * watch ending.
 */
package app.discuss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.activity.chat.FirebaseUIActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiscussFragmentTest {
    @Before
    public void setUp() {
        // commit writes synchronously, so the flag is stored before any activity in the test reads
        // the preferences.
        prefs.DefaultPreferences.get(RuntimeEnvironment.getApplication()).edit().putBoolean("isUserOnBoarded", true).commit();
        // A fixed ANDROID_ID makes the device-keyed database paths predictable, as the signed-in
        // case asserts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Signing out keeps one test's account from carrying over into the next.
        FirebaseAuth.getInstance().signOut();
    }

    public static void idle() {
        // Runs every task queued on the main looper, so work posted there finishes before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a new account up (and in) with a display name; returns its uid. */
    public static String signUp(String email, String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret9");
        // idle after each call lets the sign-up finish, so getCurrentUser is set before
        // updateProfile and before the uid is read.
        idle();
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        idle();
        return auth.getCurrentUser().getUid();
    }

    /**
     * Returns the controller rather than the activity, so a test can later pause, stop and destroy
     * the screen.
     */
    private static ActivityController<MainActivity> discussTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("showTab", "discuss");
        ActivityController<MainActivity> hub = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return hub;
    }

    public static MainActivity startDiscussTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("showTab", "discuss");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public static Object read(String path) {
        // A one-element array lets the anonymous listener hand back the value. The result stays
        // null when the path holds nothing or the read is cancelled, since onCancelled leaves it
        // unset.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    @Test
    public void signedOutHubShowsTheLoginButtonThatOpensSignIn() {
        MainActivity activity = startDiscussTab();
        View login = activity.findViewById(R.id.doLogin);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tabs_pager).getVisibility());
        // Tapping the login button must start the sign-in screen.
        login.performClick();
        assertEquals(FirebaseUIActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserSeesTheTabsOnChatsAndIsMarkedOnline() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dev.hub@mail.example", "secret9");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        MainActivity activity = startDiscussTab();
        assertEquals(View.GONE, activity.findViewById(R.id.doLogin).getVisibility());
        ViewPager pager = activity.findViewById(R.id.tabs_pager);
        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The tab opens on Chats. Starting it also writes the user's record and this device's
        // record, which the next two reads check.
        assertEquals("Chats", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals("T", read("users/" + uid + "/A"));
        assertEquals(Boolean.TRUE, read("user_activity/" + uid + "/deviceID/9774d56d682e549c"));
    }

    @Test
    public void aBlockedAccountIsSignedOutAndItsDeviceFlagged() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "b10cd0000000beef");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ban.hub@mail.example", "secret9");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Setting B to "T" before the screen starts is what marks this account as blocked here. On
        // start, the user is signed out, the uid is written under control/blockedDevice for this
        // ANDROID_ID, and MainActivity is started again.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/B").setValue("T");
        MainActivity activity = startDiscussTab();
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(uid, read("control/blockedDevice/b10cd0000000beef/u"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the next account to sign in on this device stays signed in
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("next.hub@mail.example", "secret9");
        idle();
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/T").setValue("10"); // the old record changes later
        idle();
        assertEquals("next.hub@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void aShortDeviceIdKeepsTheChatClosedAfterSignIn() {
        // A seven-character ANDROID_ID keeps the pager hidden, even after a full sign-up with a
        // display name.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5h0rt1d");
        signUp("short.hub@mail.example", "Short");
        assertEquals(View.GONE, startDiscussTab().findViewById(R.id.tabs_pager).getVisibility());
    }

    @Test
    public void theAccountWatchEndsWithItsAccountAndWithTheScreen() {
        String first = signUp("first.hub@mail.example", "First");
        // The screen watches the first account. After signing out and signing up a second account,
        // setting F to 3 on the first record must not sign out the second.
        ActivityController<MainActivity> hub = discussTab();
        FirebaseAuth.getInstance().signOut();
        String next = signUp("second.hub@mail.example", "Second");
        FirebaseDatabase.getInstance().getReference("users/" + first + "/F").setValue(3L); // suspended
        idle();
        assertEquals("second.hub@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        // Once the screen is destroyed, the same change on the second account's record starts no
        // activity, so the watch ended with the screen.
        hub.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("users/" + next + "/F").setValue(3L);
        idle();
        assertNull(shadowOf(hub.get()).getNextStartedActivity());
    }

    @Test
    public void aSuspendedAccountWhoseScreenIsGoneStillReturnsToTheMainScreen() {
        String uid = signUp("gone.hub@mail.example", "Gone");
        ActivityController<MainActivity> hub = discussTab();
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/F").setValue(3L);
        // Tasks run one at a time, up to 50, stopping as soon as the activity is finishing. This
        // lets destroy come while the sign-out is still pending.
        for (int i = 0; i < 50 && !hub.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        hub.pause().stop().destroy(); // the screen goes before the sign-out's update completes
        idle();
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(), shadowOf(hub.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
