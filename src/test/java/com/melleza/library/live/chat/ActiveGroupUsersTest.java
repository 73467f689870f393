/*
 * Checks the screen that lists a group's recent users. One account visits a group and leaves it. A
 * second account then opens the list for the same group id, finds the first account there, and
 * tapping that row brings up a "Premium Feature" dialog.
 */
package com.melleza.library.live.chat;

import static app.discuss.DiscussFragmentTest.idle;
import static com.melleza.library.live.chat.ReplyThreadTest.laidOut;
import static app.discuss.DiscussFragmentTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.R;
import com.melleza.activity.chat.GroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActiveGroupUsersTest {
    @Test
    public void listsRecentUsersAndOffersTheAdFreePlanToAnUnpaidUser() {
        signUp("tara.active@mail.example", "Tara Das");
        String tara = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // the user's public record, as the app's backend keeps it
        FirebaseDatabase.getInstance().getReference("users/" + tara + "/N").setValue("tara das");
        // visiting the group marks her active in it when she leaves
        Robolectric.buildActivity(GroupActivity.class, new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                .putExtra("isGroup", "true").putExtra("visitUserId", "ncert_active").putExtra("userName", "8: History")).setup().pause().stop();
        // Lets the database writes made while leaving the group finish before another account
        // signs in.
        idle();

        // Signing up switches the current account, so the list is viewed by someone other than the
        // listed user.
        signUp("omar.active@mail.example", "Omar Ali");
        ActiveGroupUsers screen = Robolectric.buildActivity(ActiveGroupUsers.class, new Intent(RuntimeEnvironment.getApplication(), ActiveGroupUsers.class)
                .putExtra("visitUserId", "ncert_active")).setup().get();
        idle();
        RecyclerView list = laidOut(screen.findViewById(R.id.friendList));
        // Only one account visited the group, so exactly one row is expected.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Tara Das", ((TextView) list.getChildAt(0).findViewById(R.id.all_user_name)).getText().toString());

        list.getChildAt(0).performClick();
        idle();
        // The cast fails with a ClassCastException if the latest dialog is of another type.
        MaterialDialog upsell = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Premium Feature", upsell.getTitleView().getText().toString());
        assertTrue(upsell.isShowing());
    }
}
