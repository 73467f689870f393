/*
 * Robolectric tests for the settings screen. They cover uploading a cropped profile photo, editing
 * the status through StatusUpdateActivity, the toast for a crop error, stopping listeners on
 * destroy, and logging out. open creates a fresh account and opens settings for that signed-in
 * user, so every test starts from an empty profile.
 */
package com.melleza.activity.chat;

import static app.discuss.DiscussFragmentTest.idle;
import static app.discuss.DiscussFragmentTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.MainActivity;
import com.melleza.R;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;

import app.ads.AppUtil;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** Signs a new user up and opens the settings as the own profile's "edit" does. */
    private static SettingsActivity open(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret9");
        idle();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        idle();
        return activity;
    }

    @Test
    @Config(shadows = ChatActivityTest.FileMediaStore.class)
    public void aCroppedPhotoIsUploadedAndBecomesTheProfilePhoto() throws Exception {
        // The local server runs for the whole test, records the requests it receives and is
        // stopped in finally even if an assertion fails.
        LocalServer server = LocalServer.start(new File("target/server"));
        try {
            SettingsActivity activity = open("pooja.settings@mail.example");
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            activity.findViewById(R.id.editPhotoIcon).performClick();
            ChatActivityTest.pickAndCrop(activity, ChatActivityTest.photo("selfie.png", 1000, 1400));
            // The upload is asynchronous; the test waits until the photo name "R" is stored.
            ChatActivityTest.await(() -> read("users/" + uid + "/R") != null);

            Map<?, ?> user = (Map<?, ?>) read("users/" + uid);
            String name = (String) user.get("R");
            assertTrue(name.endsWith(".jpg"));
            // The stored name together with the "I" and "X" fields builds the thumbnail ("T") and
            // original ("O") URLs, and both must be served.
            String thumb = AppUtil.getProfileImageUrl(uid, name, (String) user.get("I"), (String) user.get("X"), "T");
            assertTrue(ChatActivityTest.served(thumb));
            assertTrue(ChatActivityTest.served(AppUtil.getProfileImageUrl(uid, name, (String) user.get("I"), (String) user.get("X"), "O")));
            idle();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The signed-in user's photo URL carries a token query parameter equal to the stored
            // "I".
            assertEquals(user.get("I"), Uri.parse(FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString()).getQueryParameter("token"));
            // The app then reports the new picture through an updatepic request whose query
            // includes i=<name>.
            ChatActivityTest.await(() -> server.requests().stream().anyMatch(r -> r.contains("/api-app/ncert/updatepic") && r.contains("i=" + name)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theStatusIsEditedOnItsOwnScreen() {
        SettingsActivity activity = open("rohan.status@mail.example");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/T").setValue("12 Commerce");
        idle();
        // The status is read from users/<uid>/T and shown on this screen.
        assertEquals("12 Commerce", ((TextView) activity.findViewById(R.id.userProfileStatus)).getText().toString()); // as the profile shows it
        activity.findViewById(R.id.statusEdit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // The current status is passed to the edit screen as "ex_status", so saving without typing
        // keeps "12 Commerce".
        assertEquals("12 Commerce", edit.getStringExtra("ex_status"));
        Robolectric.buildActivity(StatusUpdateActivity.class, edit).setup().get().findViewById(R.id.status_save).performClick();
        idle();
        assertEquals("12 Commerce", read("users/" + uid + "/T")); // saved unchanged

        activity.findViewById(R.id.statusEdit).performClick();
        StatusUpdateActivity status = Robolectric.buildActivity(StatusUpdateActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) status.findViewById(R.id.status_input)).setText("10");
        status.findViewById(R.id.status_save).performClick();
        idle();
        assertEquals("10", read("users/" + uid + "/T"));
        assertTrue(status.isFinishing());
        assertEquals("10", ((TextView) activity.findViewById(R.id.userProfileStatus)).getText().toString());
    }

    @Test
    @Config(shadows = ChatActivityTest.FileMediaStore.class)
    public void aCropErrorWithoutAMessageIsShown() throws Exception {
        SettingsActivity activity = open("amit.crop@mail.example");
        activity.findViewById(R.id.editPhotoIcon).performClick();
        // The photo icon starts a picker for a result. Answering it with a photo makes the screen
        // start the crop screen, which is answered next.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ChatActivityTest.photo("face.png", 600, 600)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // A crop error whose exception has no message is shown as the toast "unexpected_error".
        shadowOf(activity).receiveResult(crop.intent, UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, new IllegalStateException()));
        assertEquals("unexpected_error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheProfile() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("gita.closed@mail.example", "secret9");
        idle();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup();
        idle();
        EditText name = controller.get().findViewById(R.id.user_display_name);
        String shown = name.getText().toString();
        // After destroy, a name change in the database must not reach the name field, which keeps
        // the text shown before.
        controller.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid() + "/N").setValue("Gita Rao");
        idle();
        assertEquals(shown, name.getText().toString());
    }

    @Test
    public void logOutMarksTheUserOfflineAndReturnsHome() {
        SettingsActivity activity = open("lata.logout@mail.example");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The logout item opens a confirmation dialog; its positive button performs the logout.
        shadowOf(activity).clickMenuItem(R.id.main_logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logging out signs the user out and stores a Long in "A".
        assertTrue(read("users/" + uid + "/A") instanceof Long);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Home is started with FLAG_ACTIVITY_CLEAR_TASK and the settings screen finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
