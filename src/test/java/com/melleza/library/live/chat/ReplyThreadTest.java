/*
 * Exercises the thread screen, which shows a group message together with the replies whose "j"
 * field holds that message's key. Threads are written in one of two ways: through the group
 * screen, by long-pressing a message and choosing to reply, or directly into the database under
 * groups/ncert_books/<group>. The thread screen opens with the root key and the group id as
 * extras. The tests cover rendering, reading past the first page of replies, following a new reply
 * at the end, a Turkish default locale, the connection banner and a missing key.
 */
package com.melleza.library.live.chat;

import static app.discuss.DiscussFragmentTest.idle;
import static app.discuss.DiscussFragmentTest.read;
import static app.discuss.DiscussFragmentTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.melleza.R;
import com.melleza.activity.chat.GroupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReplyThreadTest {
    /**
     * Gives the list an exact 1080 by 1920 size and lays it out, so its visible rows exist as
     * children. It returns the list so calls can be chained, and other test classes reuse it.
     */
    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Types the text, presses send, then idles so the write and its echo reach the list before the
     * next step.
     */
    private static void send(GroupActivity group, String text) {
        ((EditText) group.findViewById(R.id.c_input_message)).setText(text);
        group.findViewById(R.id.c_send_message_BTN).performClick();
        idle();
    }

    @Test
    public void showsTheThreadMessageAndItsReplies() {
        signUp("meera.thread@mail.example", "Meera Iyer");
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                .putExtra("isGroup", "true").putExtra("visitUserId", "ncert_thread").putExtra("userName", "10: Physics")).setup().get();
        idle();
        send(group, "Why is the sky blue in daytime?");
        RecyclerView groupList = laidOut(group.findViewById(R.id.message_list));
        // The long press opens the message's option dialog; item 1 there starts a reply, and the
        // sends that follow go into that message's thread.
        groupList.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Reply Thread
        send(group, "Because air scatters blue light the most");
        send(group, "Shorter wavelengths scatter more strongly");

        // A second account signs in so the thread is seen by someone else, which puts every
        // message in the receiver views.
        signUp("kabir.thread@mail.example", "Kabir Khan");
        String root = null;
        // The root is the only child without a "j" field, because both replies carry one.
        for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) read("groups/ncert_books/ncert_thread")).entrySet()) {
            if (((java.util.Map<?, ?>) e.getValue()).get("j") == null) root = (String) e.getKey();
        }
        ReplyThread thread = Robolectric.buildActivity(ReplyThread.class, new Intent(RuntimeEnvironment.getApplication(), ReplyThread.class)
                .putExtra("key", root).putExtra("visitUserId", "ncert_thread")).setup().get();
        idle();
        // The screen stays open because a key was given, unlike the keyless case at the end.
        assertFalse(thread.isFinishing());
        RecyclerView list = laidOut(thread.findViewById(R.id.message_list));
        assertEquals(3, list.getAdapter().getItemCount()); // the question and its two thread replies
        assertEquals("Why is the sky blue in daytime?", ((TextView) list.getChildAt(0).findViewById(R.id.receiverMessageText)).getText().toString());
        assertEquals("Because air scatters blue light the most", ((TextView) list.getChildAt(1).findViewById(R.id.receiverMessageText)).getText().toString());
        // The name row shows only the first word of the sender's display name.
        assertEquals("Meera", ((TextView) list.getChildAt(1).findViewById(R.id.receiverName)).getText().toString());
    }

    @Test
    public void atTheEndOfTheListTheRepliesPastTheFirstFortyAreRead() {
        signUp("dev.thread@mail.example", "Dev Patel");
        DatabaseReference group = FirebaseDatabase.getInstance().getReference("groups/ncert_books/ncert_paging");
        // Push keys from one client sort in creation order, so the root key sorts before every
        // reply key.
        String root = group.push().getKey();
        Map<String, Object> updates = new HashMap<>();
        updates.put(root + "/m", "How do lenses form images?");
        // 41 replies means one lies past the first forty and reaches the list only through a
        // second read.
        for (int i = 1; i <= 41; i++) {
            // as GroupActivity writes a thread reply
            Map<String, Object> reply = new HashMap<>();
            reply.put("f", "someone");
            reply.put("n", "Asha");
            reply.put("c", "T");
            reply.put("m", "reply " + i);
            reply.put("t", ServerValue.TIMESTAMP);
            reply.put("j", root);
            updates.put(group.push().getKey(), reply);
        }
        // A single updateChildren call writes the root text and every reply together.
        group.updateChildren(updates);
        idle();

        ReplyThread thread = Robolectric.buildActivity(ReplyThread.class, new Intent(RuntimeEnvironment.getApplication(), ReplyThread.class)
                .putExtra("key", root).putExtra("visitUserId", "ncert_paging")).setup().get();
        idle();
        // 40 replies come live; the list follows them to its end, where the next page is read
        RecyclerView list = laidOut(thread.findViewById(R.id.message_list));
        idle();
        // 1 root plus 41 replies gives 42 items, which shows the extra page was read.
        assertEquals(42, list.getAdapter().getItemCount());
        // Position 41 is the last item, the 41st reply; scrolling there and laying out again binds
        // its row.
        list.scrollToPosition(41);
        laidOut(list);
        assertEquals("reply 41", ((TextView) list.getLayoutManager().findViewByPosition(41).findViewById(R.id.receiverMessageText)).getText().toString());
    }

    /**
     * Writes a root that has only text and no "j", adds one reply to it, and returns the root key.
     */
    private static String threadWithReply(String groupId, String name) {
        DatabaseReference group = FirebaseDatabase.getInstance().getReference("groups/ncert_books/" + groupId);
        String root = group.push().getKey();
        group.child(root).child("m").setValue("What is refraction?");
        addReply(group, root, name, "Bending of light");
        return root;
    }

    /**
     * Pushes one text reply in the shape GroupActivity writes, with a server timestamp, then idles
     * so the write lands before the caller continues.
     */
    private static void addReply(DatabaseReference group, String root, String name, String text) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("f", "someone");
        reply.put("n", name);
        reply.put("c", "T");
        reply.put("m", text);
        reply.put("t", ServerValue.TIMESTAMP);
        reply.put("j", root);
        group.push().setValue(reply);
        idle();
    }

    /**
     * Opens the thread screen for a root key and group id, then idles so the first read is
     * delivered.
     */
    private static ReplyThread open(String root, String groupId) {
        ReplyThread thread = Robolectric.buildActivity(ReplyThread.class, new Intent(RuntimeEnvironment.getApplication(), ReplyThread.class)
                .putExtra("key", root).putExtra("visitUserId", groupId)).setup().get();
        idle();
        return thread;
    }

    @Test
    public void aReplyArrivingWhileTheEndIsShownIsFollowedNotCounted() {
        signUp("noor.thread@mail.example", "Noor Ali");
        String root = threadWithReply("ncert_follow", "Asha");
        DatabaseReference group = FirebaseDatabase.getInstance().getReference("groups/ncert_books/ncert_follow");
        // i from 2 to 30 adds 29 replies to the first one, 30 in all.
        for (int i = 2; i <= 30; i++) addReply(group, root, "Asha", "reply " + i); // more than the screen holds
        ReplyThread thread = open(root, "ncert_follow");
        RecyclerView list = laidOut(thread.findViewById(R.id.message_list));
        idle();
        // This reply arrives after the list was laid out showing its end.
        addReply(group, root, "Asha", "At the boundary of two media");
        // The root plus 31 replies gives 32 items, and the new reply sits at position 31.
        assertEquals(32, laidOut(list).getAdapter().getItemCount());
        // The last visible row is the newest reply, so the list scrolled to follow it.
        assertEquals(31, thread.layoutManager.findLastVisibleItemPosition());
        // The new-message counter stays hidden because the reply was already in view.
        assertEquals(View.GONE, thread.findViewById(R.id.newChatCounter).getVisibility());
    }

    @Test
    public void aSenderWhoseNameStartsWithCapitalIShowsUnderATurkishLocale() {
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        try {
            signUp("omar.thread@mail.example", "Omar Sheikh");
            RecyclerView list = laidOut(open(threadWithReply("ncert_locale", "Isha Gupta"), "ncert_locale").findViewById(R.id.message_list));
            assertEquals("Isha", ((TextView) list.getChildAt(1).findViewById(R.id.receiverName)).getText().toString());
        } finally {
            // The saved default is restored even when an assertion fails, so later tests keep
            // their usual locale.
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void theInternetConnectedBannerIsHiddenOnTheUiThread() throws Exception {
        signUp("ravi.thread@mail.example", "Ravi Nair");
        ReplyThread thread = Robolectric.buildActivity(ReplyThread.class, new Intent(RuntimeEnvironment.getApplication(), ReplyThread.class)
                .putExtra("key", "k1").putExtra("visitUserId", "ncert_banner")).setup().get();
        java.util.List<Throwable> thrown = new java.util.ArrayList<>();
        // Collects exceptions thrown on other threads, which would otherwise not fail the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        thread.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        TextView banner = thread.findViewById(R.id.ChatConnectionTV);
        assertEquals("Internet connected", banner.getText().toString());
        // Lets 1.5 s of real time pass so that a hide scheduled after a delay can run, then idles
        // the main looper.
        Thread.sleep(1500);
        idle();
        // The collected list is the failure message, so a failing run shows what was thrown.
        assertTrue(thrown.toString(), thrown.isEmpty());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void withoutAThreadKeyTheScreenCloses() {
        signUp("lina.thread@mail.example", "Lina Roy");
        // No "key" extra is given.
        ReplyThread thread = Robolectric.buildActivity(ReplyThread.class, new Intent(RuntimeEnvironment.getApplication(), ReplyThread.class)).setup().get();
        // The screen is already finishing once setup returns.
        assertTrue(thread.isFinishing());
    }
}
