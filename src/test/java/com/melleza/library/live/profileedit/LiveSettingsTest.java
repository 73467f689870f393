/*
 * Drives the settings screen from start to finish. It loads the signed-in user's record into its
 * fields, passes a picked image through the crop activity, and uploads the result. The uploaded
 * file's name is recorded under the user, and the user then logs out to the main screen. The test
 * runs the crop step by hand: it takes each intent started for a result from the shadow activity
 * and delivers the matching result back, in order.
 */
package com.melleza.library.live.profileedit;

import static app.discuss.DiscussFragmentTest.idle;
import static app.discuss.DiscussFragmentTest.read;
import static com.melleza.library.live.profile.LiveProfileTest.record;
import static com.melleza.library.live.profile.LiveProfileTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.melleza.MainActivity;
import com.melleza.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.ads.AppUtil;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveSettingsTest {
    @Test
    public void loadsTheUserUploadsACroppedPhotoAndLogsOut() throws Exception {
        String uid = signUp("meera.settings@mail.example", "Meera Pillai", record("N", "meera pillai", "T", "9", "E", "meera.settings@mail.example"));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        idle();
        assertEquals("Meera Pillai", ((EditText) activity.findViewById(R.id.user_display_name)).getText().toString());
        assertEquals("9", ((TextView) activity.findViewById(R.id.userProfileStatus)).getText().toString());

        activity.findViewById(R.id.editPhotoIcon).performClick();
        // Tapping the photo icon starts the cropper for a result.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 600 by 400 PNG is written to the cache directory and later handed to the cropper
            // as the picked image.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper starts its own picker for a result, which the next line answers with the
        // file's URI.
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The cropper's result code and intent go back to the settings screen as the answer to its
        // crop request.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The upload is asynchronous, so this polls up to 200 times at 25 ms, about five seconds,
        // until "R" appears.
        for (int i = 0; i < 200 && read("users/" + uid + "/R") == null; i++) {
            Thread.sleep(25);
            idle();
        }
        String name = (String) read("users/" + uid + "/R");
        assertTrue(name, name.endsWith(".jpg"));
        // The thumbnail URL is built from the stored "R", "I" and "X" values with "T", and the
        // server must actually serve it.
        String thumb = AppUtil.getProfileImageUrl(uid, name, (String) read("users/" + uid + "/I"), (String) read("users/" + uid + "/X"), "T");
        assertTrue(thumb, com.melleza.activity.chat.ChatActivityTest.served(thumb));

        // The logout item asks for confirmation, and the next line confirms with the positive
        // button.
        shadowOf(activity).clickMenuItem(R.id.main_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming leaves no user signed in and starts the main screen.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
