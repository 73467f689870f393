/*
 * Robolectric tests for the profile screen. They cover the friend-request cycle seen from both
 * users, blocking, reporting, and opening a profile from a request notification. The local signUp
 * also writes users/<uid>/N, and signIn switches the current user with the password "secret9".
 * After signUp the newest account is the one signed in, so a profile opened next is visited by
 * that user. open waits 100 ms on the main looper instead of only idling.
 */
package com.melleza.activity.chat;

import static app.discuss.DiscussFragmentTest.idle;
import static app.discuss.DiscussFragmentTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import app.discuss.DiscussFragmentTest;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.MainActivity;
import com.melleza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * The display name is written to users/<uid>/N, which the friend-request assertions later read
     * back as stored names.
     */
    private static String signUp(String email, String name) {
        String uid = DiscussFragmentTest.signUp(email, name);
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/N").setValue(name);
        idle();
        return uid;
    }

    private static void signIn(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret9");
        idle();
    }

    /** Opens {@code uid}'s profile as the chat screen's header does. */
    private static ProfileActivity open(String uid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("visitUserId", uid);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // idleFor also runs main-looper tasks delayed by up to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static Button friendButton(ProfileActivity activity) {
        return activity.findViewById(R.id.visitUserFrndRqstSendButton);
    }

    /**
     * Asserts the button's label before clicking it, so each step also checks which state the
     * screen was in.
     */
    private static void click(ProfileActivity activity, String expected) {
        Button button = friendButton(activity);
        assertEquals(expected, button.getText().toString());
        button.performClick();
        idle();
    }

    @Test
    public void aRequestIsSentAcceptedAndUndoneForBothUsers() {
        String tara = signUp("tara.profile@mail.example", "Tara Bose");
        String dev = signUp("dev.profile@mail.example", "Dev Joshi");
        ProfileActivity visit = open(tara);
        // Opening another user's profile sets that user's "S" to 1.
        assertEquals(1L, read("users/" + tara + "/S"));
        click(visit, "Send Friend Request");
        // The request is stored on both sides: "S" under the sender and "R" under the receiver.
        assertEquals("S", read("user_activity/" + dev + "/friend_requests/" + tara + "/t"));
        assertEquals("R", read("user_activity/" + tara + "/friend_requests/" + dev + "/t"));
        // The receiver gets a notification whose "f" field is the sender's uid.
        Map<?, ?> notif = (Map<?, ?>) ((Map<?, ?>) read("user_activity/" + tara + "/notifs")).values().iterator().next();
        assertEquals(dev, notif.get("f"));
        assertEquals("Cancel Friend Request", friendButton(visit).getText().toString());
        visit.finish();

        // Tara, now signed in, sees Dev's request as "Accept Friend Request".
        signIn("tara.profile@mail.example");
        ProfileActivity back = open(dev);
        click(back, "Accept Friend Request");
        // Accepting removes the request records from both sides and writes a friends entry for
        // each, holding the names asserted here.
        assertNull(read("user_activity/" + dev + "/friend_requests"));
        assertNull(read("user_activity/" + tara + "/friend_requests"));
        assertEquals("tara", read("user_activity/" + dev + "/friends/" + tara + "/N"));
        assertEquals("dev joshi", read("user_activity/" + tara + "/friends/" + dev + "/N"));
        assertEquals(1L, read("users/" + dev + "/S"));

        // Un-friending removes both friends entries and returns the button to "Send Friend
        // Request".
        click(back, "Un-Friend");
        assertNull(read("user_activity/" + tara + "/friends"));
        assertNull(read("user_activity/" + dev + "/friends"));
        assertEquals("Send Friend Request", friendButton(back).getText().toString());
    }

    @Test
    public void aBlockedUserFindsTheProfileUnavailable() {
        String mohan = signUp("mohan.block@mail.example", "Mohan Lal");
        String isha = signUp("isha.block@mail.example", "Isha Nair");
        ProfileActivity activity = open(mohan);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The signed-in user is Isha, viewing Mohan's profile, so the block item is shown.
        assertTrue(toolbar.getMenu().findItem(R.id.action_block).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_block);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Blocking stores a Long timestamp under the blocker's block_list, and the menu then
        // offers unblock.
        assertTrue(read("user_activity/" + isha + "/block_list/" + mohan + "/t") instanceof Long);
        assertTrue(toolbar.getMenu().findItem(R.id.action_unblock).isVisible());
        // A request to a blocked user is refused with the "Un-Block First" dialog, and nothing is
        // written.
        click(activity, "Send Friend Request");
        assertEquals("Un-Block First", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(read("user_activity/" + isha + "/friend_requests"));
        activity.finish();

        signIn("mohan.block@mail.example");
        // A blocked user opening the blocker's profile gets "Not Found.", the visit does not set
        // "S", and the positive button finishes the screen.
        ProfileActivity blocked = open(isha);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Not Found.", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(read("users/" + isha + "/S"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(blocked.isFinishing());
    }

    @Test
    public void aReportIsFiledOnceUnderItsReason() {
        String kiran = signUp("kiran.report@mail.example", "Kiran Shah");
        String anil = signUp("anil.report@mail.example", "Anil Gupta");
        ProfileActivity activity = open(kiran);
        // The same reason (list index 2) is chosen twice, yet only one report exists under
        // fake_account.
        for (int i = 0; i < 2; i++) {
            shadowOf(activity).clickMenuItem(R.id.action_report);
            AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = reasons.getListView();
            list.performItemClick(list.getChildAt(2), 2, 2);
            idle();
        }
        Map<?, ?> reports = (Map<?, ?>) read("admin/report/profile/fake_account");
        assertEquals(1, reports.size());
        Map<?, ?> report = (Map<?, ?>) reports.values().iterator().next();
        // "rd" is the reporting uid, "mu" the reported uid and "mn" the reported user's stored
        // name.
        assertEquals(anil, report.get("rd"));
        assertEquals(kiran, report.get("mu"));
        assertEquals("Kiran Shah", report.get("mn"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRequestNotificationOpensTheSenderToAcceptAndUpGoesToTheDiscussTab() {
        String uma = signUp("uma.notif@mail.example", "Uma Das");
        signUp("yash.notif@mail.example", "Yash Pal");
        click(open(uma), "Send Friend Request");
        // Yash signed up last, so he is the current user who sent the request.
        String yash = FirebaseAuth.getInstance().getCurrentUser().getUid();

        signIn("uma.notif@mail.example");
        // as the tray delivers the request notification's data
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("vU", yash).putExtra("nF", "1");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Accept Friend Request", friendButton(activity).getText().toString());
        // Opening from the notification only shows the Accept button; no friendship is written
        // until it is clicked.
        assertNull(read("user_activity/" + uma + "/friends"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's ImageButton child is its navigation (up) button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Going up starts MainActivity with showTab "discuss" and finishes the profile screen.
        assertEquals("discuss", home.getStringExtra("showTab"));
        assertTrue(activity.isFinishing());
    }
}
