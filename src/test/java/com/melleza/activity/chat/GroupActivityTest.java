/*
 * Robolectric tests for the group chat screen and its recent-users screen. They cover sending
 * text, paging in older messages, row reuse, stopping listeners on destroy, image upload and zoom,
 * the long-press message menu, and the switch that gates recent users. Each test signs a user up
 * through the shared helper, seeds or reads records under groups/ncert_books/<group id>, and opens
 * the screen with the same extras that open builds. Then it checks both the adapter and what was
 * stored. The helpers stack: send types and clicks send, row lays the list out and returns one
 * item view, menu long-presses that view, and choose clicks an entry in the newest AlertDialog's
 * list.
 */
package com.melleza.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.discuss.DiscussFragmentTest.idle;
import static app.discuss.DiscussFragmentTest.read;
import static app.discuss.DiscussFragmentTest.signUp;
import static com.melleza.activity.chat.ChatActivityTest.firstView;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.melleza.MainActivity;
import com.melleza.R;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.util.Map;

import app.ads.AppUtil;

@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {
    @Test
    public void signedInUserSendsATextThatShowsInTheGroup() {
        // signUp returns the new user's uid, which is later compared with the stored sender field
        // "f".
        String neha = signUp("neha@mail.example", "Neha Verma");
        // as ChapLink starts the book's group
        Intent intent = new Intent().putExtra("isGroup", "true").putExtra("visitUserId", "ncert_abcde")
                .putExtra("userName", "9: Science").putExtra("bID", "b1").putExtra("cID", "9");
        // The intent is built without a component, so setClass gives it one; setup() takes the
        // activity through create, start and resume.
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent.setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), GroupActivity.class)).setup().get();
        idle();
        // Opening a group with these extras must leave the screen running, not finish it.
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.c_input_message)).setText("What is photosynthesis in plants?");
        activity.findViewById(R.id.c_send_message_BTN).performClick();
        idle();

        // A RecyclerView makes child views only when it is laid out, so the list is measured and
        // laid out at a fixed size before getChildAt(0) is read.
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView text = list.getChildAt(0).findViewById(R.id.senderMessageText);
        assertEquals("What is photosynthesis in plants?", text.getText().toString());

        // An anonymous listener can only capture effectively final locals, so the callback writes
        // its result into this one-element array.
        Object[] stored = new Object[1];
        FirebaseDatabase.getInstance().getReference("groups/ncert_books/ncert_abcde").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The group holds a single message, so the first child is the one just sent.
                stored[0] = snapshot.getChildren().iterator().next().getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // Messages are stored with one-letter keys: "c" is the type ("T" for text), "f" is the
        // sender uid and "n" is the first word of the display name ("Neha Verma" gives "Neha").
        Map<?, ?> message = (Map<?, ?>) stored[0];
        assertEquals("T", message.get("c"));
        assertEquals(neha, message.get("f"));
        assertEquals("Neha", message.get("n"));
    }

    @Test
    public void olderMessagesLoadWhenTheListIsScrolledToItsTop() {
        signUp("omar.pages@mail.example", "Omar Ali");
        com.google.firebase.database.DatabaseReference group = FirebaseDatabase.getInstance().getReference("groups/ncert_books/ncert_pages");
        // 45 messages are seeded so that a first page of 40 leaves 5 older ones to fetch.
        for (int i = 0; i < 45; i++) {
            // Timestamps rise by 1 ms per message, so "note 0" is the oldest and "note 44" the
            // newest.
            group.push().setValue(Map.of("m", "note " + i, "c", "T", "t", 1_700_000_000_000L + i, "f", "someone", "n", "Sam"));
        }
        idle();
        GroupActivity activity = open("ncert_pages");
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Only the newest 40 messages (note 5 to note 44) show at first.
        assertEquals(40, list.getAdapter().getItemCount());
        // This message is pushed before the scroll that asks for the older page, so it arrives
        // while that page loads.
        group.push().setValue(Map.of("m", "live", "c", "T", "t", 1_700_000_001_000L, "f", "someone", "n", "Sam")); // arrives as the page is asked for
        // Scrolling far past the top brings the list to its first row, which requests the older
        // page.
        list.scrollBy(0, -100_000);
        idle();
        // 40 shown + 5 older + 1 live gives 46; the boundary message note 5 is returned by the
        // older query too, yet it must appear only once.
        assertEquals(46, list.getAdapter().getItemCount()); // the oldest shown before comes once
        list.scrollToPosition(0);
        list.layout(0, 0, 1080, 4000);
        // Positions 0 to 5 must hold note 0 to note 5 in order, so the older page sits above the
        // first page with no duplicate at the seam.
        for (int i = 0; i < 6; i++) {
            assertEquals("note " + i, ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.receiverMessageText)).getText().toString());
        }
    }

    @Test
    public void aRecycledRowShowsNoStaleReply() {
        signUp("lina.rows@mail.example", "Lina Roy");
        com.google.firebase.database.DatabaseReference group = FirebaseDatabase.getInstance().getReference("groups/ncert_books/ncert_rows");
        // The first message carries reply fields: "j" is the replied-to key, "k" the replied-to
        // name and "y" the replied-to text. The second has type "Z", which the menu test shows is
        // what deleting sets.
        group.push().setValue(Map.of("m", "Yes, in chapter 2", "c", "T", "t", 1_700_000_000_000L, "f", "someone", "n", "Sam", "j", "k0", "k", "Ali", "y", "Is it in the book?"));
        group.push().setValue(Map.of("m", "gone", "c", "Z", "t", 1_700_000_000_001L, "f", "someone", "n", "Sam"));
        idle();
        RecyclerView list = open("ncert_rows").findViewById(R.id.message_list);
        // One holder is created and bound by hand to two positions, which is how the list reuses a
        // row.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        TextView reply = holder.itemView.findViewById(R.id.receiverReplyTxt);
        list.getAdapter().bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, reply.getVisibility());
        list.getAdapter().bindViewHolder(holder, 1); // the deleted message
        // Binding a message that has no reply fields must hide the reply view left visible by the
        // earlier bind.
        assertEquals(View.GONE, reply.getVisibility());
    }

    @Test
    public void aClosedGroupNoLongerFollowsItsMessages() {
        signUp("arun.closed@mail.example", "Arun Pillai");
        org.robolectric.android.controller.ActivityController<GroupActivity> controller = Robolectric.buildActivity(GroupActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("isGroup", "true").putExtra("visitUserId", "ncert_closed").putExtra("userName", "7: Civics")).setup();
        idle();
        // The controller runs through pause, stop and destroy, so a message pushed afterwards must
        // not reach the adapter and the count stays 0.
        controller.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference("groups/ncert_books/ncert_closed").push().setValue(Map.of("m", "late", "c", "T", "t", 1_700_000_000_000L, "f", "someone", "n", "Sam"));
        idle();
        assertEquals(0, ((RecyclerView) controller.get().findViewById(R.id.message_list)).getAdapter().getItemCount());
    }

    /** Opens the book's group as ChapLink does. */
    private static GroupActivity open(String groupId) {
        // visitUserId carries the group id and userName the title shown for it; every test here
        // sets isGroup to "true".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class).putExtra("isGroup", "true")
                .putExtra("visitUserId", groupId).putExtra("userName", "10: Maths").putExtra("bID", "b2").putExtra("cID", "10");
        GroupActivity activity = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The file media store shadow from ChatActivityTest is installed so the picked photo can be
     * read. The test covers upload, the sender's view, tapping to zoom, reuse of the saved file
     * after the stored original is deleted, the receiver's view, and a failed download.
     */
    @Test
    @Config(shadows = ChatActivityTest.FileMediaStore.class)
    public void aCroppedImageIsUploadedAndShowsToTheGroup() throws Exception {
        String ravi = signUp("ravi.group@mail.example", "Ravi Kumar");
        GroupActivity activity = open("ncert_fghij");
        activity.findViewById(R.id.c_send_image_BTN).performClick();
        ChatActivityTest.pickAndCrop(activity, ChatActivityTest.photo("graph.png", 900, 1200));
        // The upload finishes asynchronously, so the test waits until the group node exists.
        ChatActivityTest.await(() -> read("groups/ncert_books/ncert_fghij") != null);

        Map<?, ?> group = (Map<?, ?>) read("groups/ncert_books/ncert_fghij");
        // The group holds only this message. Its storage file name is the message key + "." + the
        // "m" field.
        String key = (String) group.keySet().iterator().next();
        Map<?, ?> row = (Map<?, ?>) group.get(key);
        assertEquals("I", row.get("c"));
        assertEquals(ravi, row.get("f"));
        assertEquals("Ravi", row.get("n"));
        // "i" is paired with the Thumb size and "x" with Original, and the chat image URL must be
        // served for each.
        for (String[] size : new String[][]{{"Thumb", (String) row.get("i")}, {"Original", (String) row.get("x")}}) {
            assertTrue(size[0], ChatActivityTest.served(AppUtil.buildChatImageUrl(ravi, "ncert_fghij", key + "." + row.get("m"), size[1], size[0], "group")));
        }
        View image = firstView(activity, R.id.messageImageVsender);
        assertEquals(View.VISIBLE, image.getVisibility());
        image.performClick();
        // Tapping the image starts DeepZoom; the same intent is reused below.
        Intent tap = shadowOf(activity).getNextStartedActivity();
        Activity zoom = ChatActivityTest.zoomed(DeepZoom.class, tap);
        // Zooming saves the original under the Lumora external files directory at
        // Messenger/Media/<key>.<m>.
        assertTrue(new File(zoom.getExternalFilesDir("Lumora"), "Messenger/Media/" + key + "." + row.get("m")).isFile()); // downloaded
        // The stored original is deleted, so the second zoom can succeed only from the saved local
        // file.
        FirebaseStorage.getInstance().getReference("user_activity/chats/group/" + ravi + "/ncert_fghij/images/Original/" + key + "." + row.get("m")).delete();
        idle();
        ChatActivityTest.zoomed(DeepZoom.class, tap); // the saved file
        activity.finish();

        signUp("sara.group@mail.example", "Sara Khan");
        // A second user opening the group sees the image in the receiver view.
        assertEquals(View.VISIBLE, firstView(open("ncert_fghij"), R.id.messageImageVreceiver).getVisibility());

        // offline: no saved copy is left and the storage host cannot be reached
        new File(zoom.getExternalFilesDir("Lumora"), "Messenger/Media/" + key + "." + row.get("m")).delete();
        // Clearing the active network info makes the device appear offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int closed;
        // A server socket is bound to a free port and then closed, leaving a port number that
        // refuses connections.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Uri src = Uri.parse(tap.getStringExtra("imgSrc"));
        // imgSrc is rewritten to point at that closed port on the same host, so the download must
        // fail.
        Robolectric.buildActivity(DeepZoom.class, new Intent(tap).putExtra("imgSrc", src.buildUpon().encodedAuthority(src.getHost() + ":" + closed).build().toString())).setup();
        // The test waits for the progress dialog to close before it checks for the failure toast.
        ChatActivityTest.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedToast("Image Download Failed"));
    }

    /**
     * findViewHolderForAdapterPosition finds only holders that have been laid out, so the list is
     * measured and laid out first.
     */
    private static View row(GroupActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void send(GroupActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.c_input_message)).setText(text);
        activity.findViewById(R.id.c_send_message_BTN).performClick();
        idle();
    }

    /** Long-presses the message at {@code position} and picks {@code item} from the menu it opens. */
    private static void menu(GroupActivity activity, int position, int item) {
        assertTrue(row(activity, position).performLongClick());
        choose(item);
    }

    /**
     * The clicked item's view comes from the dialog list's adapter, and the item index is passed
     * as both position and id.
     */
    private static void choose(int item) {
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle();
    }

    /**
     * Menu indexes used: 0 is Reply Once, 2 is Report Message and 3 is Delete Message. Report
     * appears for another user's message, and its reason list has Spam or Suspicious at index 3.
     */
    @Test
    public void messageMenuRepliesDeletesOwnAndReportsAnothers() {
        signUp("isha.menu@mail.example", "Isha Gupta");
        GroupActivity activity = open("ncert_menus");
        send(activity, "What is the unit of force?");
        Map<?, ?> group = (Map<?, ?>) read("groups/ncert_books/ncert_menus");
        // Only one message exists at this point, so its key is the question.
        String question = (String) group.keySet().iterator().next();

        menu(activity, 0, 0); // Reply Once
        assertEquals(View.VISIBLE, activity.findViewById(R.id.replyInfo).getVisibility());
        // The reply banner reads "[To:<first name>] - <text>" for the message being answered.
        assertEquals("[To:Isha] - What is the unit of force?", ((TextView) activity.findViewById(R.id.rplyMsgTxt)).getText().toString());
        send(activity, "The newton, one kilogram metre per second squared");
        // Sending the reply hides the banner again.
        assertEquals(View.GONE, activity.findViewById(R.id.replyInfo).getVisibility());
        group = (Map<?, ?>) read("groups/ncert_books/ncert_menus");
        // Two keys exist now, so the answer is the one that differs from the question.
        String answer = group.keySet().stream().filter(k -> !k.equals(question)).findFirst().get().toString();
        Map<?, ?> reply = (Map<?, ?>) group.get(answer);
        assertEquals(question, reply.get("j"));
        assertEquals("Isha", reply.get("k"));
        assertEquals("What is the unit of force?", reply.get("y"));

        menu(activity, 0, 3); // Delete Message
        // Deleting keeps the record and changes its type to "Z".
        assertEquals("Z", read("groups/ncert_books/ncert_menus/" + question + "/c"));
        activity.finish();

        String karan = signUp("karan.menu@mail.example", "Karan Mehta");
        GroupActivity other = open("ncert_menus");
        menu(other, 1, 2); // Report Message
        choose(3); // Spam or Suspicious
        // Chat reports are filed under the reason's node. "id" is the message key, "rU" the
        // reporting uid and "gp" the group id.
        Map<?, ?> report = (Map<?, ?>) ((Map<?, ?>) read("admin/report/chats/spam_suspicious")).values().iterator().next();
        assertEquals(answer, report.get("id"));
        assertEquals(karan, report.get("rU"));
        assertEquals("ncert_menus", report.get("gp"));
    }

    @Test
    public void recentUsersRowsKeepTheirOwnUserAndStopWithTheScreen() {
        signUp("vera.recent@mail.example", "Vera Lobo");
        com.google.firebase.database.DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("users/u1/N").setValue("anu rao");
        root.child("users/u2/N").setValue("ben roy");
        // Active users are stored per group as <uid>/t; u1 has t 1 and u2 has t 2.
        root.child("groups/active_users/ncert_rows/u1/t").setValue(1L);
        root.child("groups/active_users/ncert_rows/u2/t").setValue(2L);
        org.robolectric.android.controller.ActivityController<ActiveGroupUsers> controller = Robolectric.buildActivity(ActiveGroupUsers.class,
                new Intent(RuntimeEnvironment.getApplication(), ActiveGroupUsers.class).putExtra("visitUserId", "ncert_rows")).setup();
        idle();
        RecyclerView list = controller.get().findViewById(R.id.friendList);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        // The holder is bound to position 0 and then reused for position 1. Renaming u1 afterwards
        // must not overwrite the row that now shows u2.
        adapter.bindViewHolder(holder, 0);
        idle();
        adapter.bindViewHolder(holder, 1); // the row is reused for the other user
        idle();
        root.child("users/u1/N").setValue("anu sen");
        idle();
        // The stored name "ben roy" is shown as "Ben Roy".
        assertEquals("Ben Roy", ((TextView) holder.itemView.findViewById(R.id.all_user_name)).getText().toString());

        controller.pause().stop().destroy();
        root.child("groups/active_users/ncert_rows/u3/t").setValue(3L);
        idle();
        // After destroy the adapter reports 0 items, even though a third active user was added.
        assertEquals(0, adapter.getItemCount()); // no longer listening
    }

    @Test
    public void theGroupNameOpensRecentUsersOnlyWhenEnabled() {
        String tara = signUp("tara.recent@mail.example", "Tara Das");
        // her public record, as the app's backend keeps it; visiting the group marks her active in it when she leaves
        FirebaseDatabase.getInstance().getReference("users/" + tara + "/N").setValue("tara das");
        // Tara visits the group and the screen is paused and stopped, which records her as active
        // there.
        Robolectric.buildActivity(GroupActivity.class, new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                .putExtra("isGroup", "true").putExtra("visitUserId", "ncert_recent").putExtra("userName", "8: History")).setup().pause().stop();
        idle();

        signUp("omar.recent@mail.example", "Omar Ali");
        GroupActivity group = open("ncert_recent");
        // The static switch is saved and restored in finally so other tests see its earlier value.
        String enabled = MainActivity.enableGroupActiveUsers;
        try {
            MainActivity.enableGroupActiveUsers = "false";
            group.findViewById(R.id.goToProf).performClick();
            assertEquals("Temporarily Unavailable..", ShadowToast.getTextOfLatestToast());
            // With the switch set to "false", tapping the name shows a toast and starts nothing.
            assertNull(shadowOf(group).getNextStartedActivity());
        } finally {
            MainActivity.enableGroupActiveUsers = enabled;
        }
        // With the earlier value back, tapping the name starts ActiveGroupUsers for this group.
        group.findViewById(R.id.goToProf).performClick();
        Intent started = shadowOf(group).getNextStartedActivity();
        assertEquals(ActiveGroupUsers.class.getName(), started.getComponent().getClassName());
        ActiveGroupUsers users = Robolectric.buildActivity(ActiveGroupUsers.class, started).setup().get();
        idle();
        RecyclerView list = users.findViewById(R.id.friendList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Only Tara is listed, not Omar, who is still on the group screen.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Tara Das", ((TextView) list.getChildAt(0).findViewById(R.id.all_user_name)).getText().toString());
        // Tapping a listed user opens the "Premium Feature" dialog.
        list.getChildAt(0).performClick();
        idle();
        assertEquals("Premium Feature", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }
}
