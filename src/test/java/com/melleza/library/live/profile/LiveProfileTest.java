/*
 * Checks the profile screen as another user sees it. Opening it shows the visited user's name and
 * "T" value and raises the stored "S" value by one. Its action button sends or accepts a friend
 * request, writing mirrored entries under user_activity for both users. The signUp and record
 * helpers defined here are shared with other test classes.
 */
package com.melleza.library.live.profile;

import static app.discuss.DiscussFragmentTest.idle;
import static app.discuss.DiscussFragmentTest.read;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import app.discuss.DiscussFragmentTest;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LiveProfileTest {
    /** Signs a new user up (and in), with a users/<uid> record holding {@code record}. */
    public static String signUp(String email, String name, Map<String, Object> record) {
        String uid = DiscussFragmentTest.signUp(email, name);
        // Replaces the whole users/<uid> node, so afterwards only the given keys exist there.
        FirebaseDatabase.getInstance().getReference("users").child(uid).setValue(record);
        // Idles so the record is stored before the caller opens a screen that reads it.
        idle();
        return uid;
    }

    /**
     * Builds a map from alternating keys and values; for example ("N","a","T","b") gives {N=a,
     * T=b}. An odd count throws ArrayIndexOutOfBoundsException at the last key, and a repeated key
     * keeps its last value.
     */
    public static Map<String, Object> record(String... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    @Test
    public void aVisitIsCountedAndAFriendRequestIsWrittenForBothUsers() {
        String ria = signUp("ria.live@mail.example", "Ria Das", record("N", "ria das", "T", "10", "S", "4"));
        // The second sign-up leaves that account signed in, so it is the visitor.
        String dev = signUp("dev.live@mail.example", "Dev Nair", record("N", "dev nair", "T", "d"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("visitUserId", ria);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        idle();
        assertEquals("Ria Das", ((TextView) activity.findViewById(R.id.visitUserProfileName)).getText().toString());
        assertEquals("10", ((TextView) activity.findViewById(R.id.visitUserProfileStatus)).getText().toString());
        // The stored value was the string "4" and is now "5", so one visit was counted.
        assertEquals("5", read("users/" + ria + "/S"));

        Button action = activity.findViewById(R.id.visitUserFrndRqstSendButton);
        assertEquals("Send Friend Request", action.getText().toString());
        action.performClick();
        idle();
        // The visitor's entry gets "S" and the visited user's entry gets "R".
        assertEquals("S", read("user_activity/" + dev + "/friend_requests/" + ria + "/t"));
        assertEquals("R", read("user_activity/" + ria + "/friend_requests/" + dev + "/t"));
        assertEquals("Cancel Friend Request", action.getText().toString());
    }

    @Test
    public void anAccountWithoutADisplayNameAcceptsAFriendRequest() {
        String ria = signUp("ria.accept@mail.example", "Ria Das", record("N", "ria das", "T", "10", "S", "4"));
        // The display name is null, and the record has no "N" either.
        String dev = signUp("dev.accept@mail.example", null, record("T", "d"));
        // Seeds a pending request, "R" under the visitor and "S" under the visited user, so the
        // button offers to accept.
        FirebaseDatabase.getInstance().getReference("user_activity").child(dev).child("friend_requests").child(ria).child("t").setValue("R");
        FirebaseDatabase.getInstance().getReference("user_activity").child(ria).child("friend_requests").child(dev).child("t").setValue("S");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("visitUserId", ria);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        idle();
        Button action = activity.findViewById(R.id.visitUserFrndRqstSendButton);
        assertEquals("Accept Friend Request", action.getText().toString());
        action.performClick();
        idle();
        // Each side's friends entry copies the other user's "N". The visitor has none, so the
        // visited user's side gets an empty string.
        assertEquals("ria das", read("user_activity/" + dev + "/friends/" + ria + "/N"));
        assertEquals("", read("user_activity/" + ria + "/friends/" + dev + "/N"));
        assertEquals("Un-Friend", action.getText().toString());
    }
}
