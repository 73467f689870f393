/*
 * Robolectric tests for the chat, friend and friend-request screens. They are run through
 * MainActivity's discuss tab and through fragments added straight into a host activity. Each test
 * seeds the Firebase database with put() under a freshly signed-up account and starts a screen. It
 * forces the screen's RecyclerView through layout with laidOut() so rows exist as child views. It
 * then clicks rows or dialog buttons and checks both the rows shown and the database paths read
 * back with DiscussFragmentTest.read. idle() follows every write and interaction, so listener
 * callbacks have run before anything is asserted.
 */
package app.social.fragments;

import static app.discuss.DiscussFragmentTest.idle;
import static app.discuss.DiscussFragmentTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.library.live.friends.FriendsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.discuss.DiscussFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class SocialTabsTest {
    /**
     * Uid returned by signUp in setUp; every user_activity path for the signed-in side of a test
     * is built from it.
     */
    private String me;

    @Before
    public void setUp() {
        // Marks onboarding as done. OnboardingTest shows that without this flag MainActivity
        // finishes and starts OnBoardingActivity instead of showing its tabs.
        prefs.DefaultPreferences.get(RuntimeEnvironment.getApplication()).edit().putBoolean("isUserOnBoarded", true).commit();
        // Fixes the secure ANDROID_ID to one known value before any screen starts, so every run
        // sees the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // System.nanoTime() gives each test a new e-mail address, so signing up never meets an
        // account left by an earlier test.
        me = DiscussFragmentTest.signUp("meera" + System.nanoTime() + "@mail.example", "Meera Nair");
        // Seeds the two user nodes that rows look up. asha00000001 gets "A" set to "T" while
        // kiran0000002 gets a number there, and the active-icon checks further down expect VISIBLE
        // for the first and GONE for the second.
        put("users/asha00000001", "N", "asha rao", "T", "9", "A", "T");
        put("users/kiran0000002", "N", "kiran das", "T", "10", "A", 1700000000000L);
    }

    /**
     * Writes one node built from alternating key/value arguments: put(p, "t", "O") stores {t: "O"}
     * at p. Even positions must be Strings, and an odd argument count throws
     * ArrayIndexOutOfBoundsException on the last key. setValue replaces the whole node, so a later
     * put to the same path drops keys the earlier one had. idle() runs afterward so listeners have
     * seen the write before the caller goes on.
     */
    private static void put(String path, Object... kv) {
        Map<String, Object> node = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) node.put((String) kv[i], kv[i + 1]);
        FirebaseDatabase.getInstance().getReference(path).setValue(node);
        idle();
    }

    /**
     * Finds a list in the activity's view tree and lays it out so its rows can be read with
     * getChildAt.
     */
    private static RecyclerView list(Activity activity, int id) {
        return laidOut(activity.findViewById(id));
    }

    /**
     * Measures with spec 0 (unspecified) and lays the list out at 1080x1920 so the RecyclerView
     * creates and binds its visible rows. The pass runs twice around idle(), so items that arrive
     * from the database while idling also become child views.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        idle();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void chatsTabListsTheStoredChatsWithTheirPreview() {
        put("user_activity/" + me + "/chats_list/asha00000001", "l", 1700000000000L, "t", "O", "n", "see you at 5");
        MainActivity activity = DiscussFragmentTest.startDiscussTab();
        RecyclerView chats = list(activity, R.id.chatList);
        assertEquals(1, chats.getAdapter().getItemCount());
        assertEquals("Asha Rao", ((TextView) chats.getChildAt(0).findViewById(R.id.all_user_name)).getText().toString());
        assertEquals("see you at 5", ((TextView) chats.getChildAt(0).findViewById(R.id.all_user_status)).getText().toString());
    }

    @Test
    public void rowsBoundAgainShowOnlyTheirNewEntry() {
        put("user_activity/" + me + "/chats_list/asha00000001", "l", 1700000000000L, "t", "O");
        // gone00000009 has no users node and the larger "l" value, which the test expects to place
        // it at position 1, after the asha00000001 entry.
        put("user_activity/" + me + "/chats_list/gone00000009", "l", 1700000000001L, "t", "O");
        put("user_activity/" + me + "/friends/asha00000001", "N", "asha rao", "d", 1700000000000L, "I", "d");
        put("user_activity/" + me + "/friends/kiran0000002", "N", "kiran das", "d", 1700000000001L, "I", "d");
        MainActivity activity = DiscussFragmentTest.startDiscussTab();
        RecyclerView chats = list(activity, R.id.chatList);
        // Takes the view already holding the first entry and rebinds it to position 1, as
        // RecyclerView does when it recycles a row. The asserts expect no leftover name and a
        // click that starts no activity, since that position's user has no profile.
        View chat = row(chats, R.id.all_user_name, "Asha Rao");
        chats.getAdapter().bindViewHolder(chats.getChildViewHolder(chat), 1);
        idle();
        assertEquals("", ((TextView) chat.findViewById(R.id.all_user_name)).getText().toString());
        chat.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Same recycling check on the friends list: position 1 is kiran0000002 with the later "d"
        // value. The picture set by hand must be replaced, so the first friend's image does not
        // linger on the reused row.
        RecyclerView friends = list(activity, R.id.friendsfragList);
        View friend = row(friends, R.id.all_user_name, "Asha Rao");
        ColorDrawable ashasPicture = new ColorDrawable(0xff00ff00);
        ((ImageView) friend.findViewById(R.id.all_user_profile_img)).setImageDrawable(ashasPicture);
        friends.getAdapter().bindViewHolder(friends.getChildViewHolder(friend), 1);
        idle();
        assertEquals("Kiran Das", ((TextView) friend.findViewById(R.id.all_user_name)).getText().toString());
        assertNotSame(ashasPicture, ((ImageView) friend.findViewById(R.id.all_user_profile_img)).getDrawable());
    }

    @Test
    public void acceptingAReceivedRequestMakesBothFriends() {
        // The request is stored as a mirrored pair, "R" under the signed-in user and "S" under the
        // sender. Accepting is expected to write a friends entry on both sides and delete both
        // halves.
        put("user_activity/" + me + "/friend_requests/asha00000001", "d", 1700000000000L, "t", "R");
        put("user_activity/asha00000001/friend_requests/" + me, "d", 1700000000000L, "t", "S");
        MainActivity activity = DiscussFragmentTest.startDiscussTab();
        RecyclerView requests = list(activity, R.id.requestList);
        assertEquals("Asha Rao", ((TextView) requests.getChildAt(0).findViewById(R.id.r_profileName)).getText().toString());
        requests.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_accept).performClick();
        idle();
        assertEquals("asha rao", read("user_activity/" + me + "/friends/asha00000001/N"));
        // The entry written under the other user carries the accepter's name, which the test
        // expects as "meera" for the account signed up in setUp.
        assertEquals("meera", read("user_activity/asha00000001/friends/" + me + "/N"));
        assertNull(read("user_activity/" + me + "/friend_requests/asha00000001"));
        assertNull(read("user_activity/asha00000001/friend_requests/" + me));
    }

    @Test
    public void decliningAndCancellingRemoveTheRequests() {
        // Two pairs in opposite directions: asha00000001 sent to the signed-in user, while the
        // signed-in user sent to kiran0000002. The same reject button thus acts as decline for one
        // and cancel for the other.
        put("user_activity/" + me + "/friend_requests/asha00000001", "d", 1700000000000L, "t", "R");
        put("user_activity/asha00000001/friend_requests/" + me, "d", 1700000000000L, "t", "S");
        put("user_activity/" + me + "/friend_requests/kiran0000002", "d", 1700000000001L, "t", "S");
        put("user_activity/kiran0000002/friend_requests/" + me, "d", 1700000000001L, "t", "R");
        MainActivity activity = DiscussFragmentTest.startDiscussTab();
        RecyclerView requests = list(activity, R.id.requestList);
        assertEquals(2, requests.getAdapter().getItemCount());
        // Each rejection removes a row, so the loop lays the list out again and clicks whichever
        // row is now first instead of reusing a stale child.
        for (int i = 0; i < 2; i++) {
            list(activity, R.id.requestList).getChildAt(0).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_reject).performClick();
            idle();
        }
        // A null friend_requests node shows both entries were deleted, and a missing friends node
        // shows that rejecting never creates a friendship.
        assertNull(read("user_activity/" + me + "/friend_requests"));
        assertNull(read("user_activity/asha00000001/friend_requests/" + me));
        assertNull(read("user_activity/kiran0000002/friend_requests/" + me));
        assertNull(read("user_activity/" + me + "/friends"));
    }

    @Test
    public void friendsTabListsFriendsAndOpensTheNameWiseList() {
        // Fifteen friends, f100 to f114, are named "friend o" down to "friend a" (for i = 14, 'o'
        // - 14 is 'a') with rising "d" values. Date order and alphabetical order therefore run
        // opposite ways.
        for (int i = 0; i < 15; i++) {
            put("user_activity/" + me + "/friends/f" + (100 + i), "N", "friend " + (char) ('o' - i), "d", 1700000000000L + i, "I", "d");
        }
        // asha00000001 gets the largest "d", so the date-ordered tab should put it last, at
        // position 15 of 16, while the name-wise list below should put it first.
        put("user_activity/" + me + "/friends/asha00000001", "N", "asha rao", "d", 1700000000100L, "I", "d");
        MainActivity activity = DiscussFragmentTest.startDiscussTab();
        RecyclerView friends = list(activity, R.id.friendsfragList);
        assertEquals(16, friends.getAdapter().getItemCount());
        // Looks the row up by adapter position rather than by child index, since the 16th entry
        // need not be the 16th attached child.
        View newest = friends.findViewHolderForAdapterPosition(15).itemView;
        assertEquals("Asha Rao", ((TextView) newest.findViewById(R.id.all_user_name)).getText().toString());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.activeIcon).getVisibility());

        // Runs pending work again before looking up the snackbar's action view, whose click is
        // expected to start FriendsActivity.
        idle();
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), started.getComponent().getClassName());
        // The started intent is replayed into a new FriendsActivity. Its list is expected in name
        // order: asha00000001 first, then "Friend A" (f114) and "Friend B" (f113).
        FriendsActivity nameWise = Robolectric.buildActivity(FriendsActivity.class, started).setup().get();
        RecyclerView byName = list(nameWise, R.id.friendList);
        assertEquals("Asha Rao", ((TextView) byName.getChildAt(0).findViewById(R.id.all_user_name)).getText().toString());
        assertEquals("Friend A", ((TextView) byName.getChildAt(1).findViewById(R.id.all_user_name)).getText().toString());
        assertEquals("Friend B", ((TextView) byName.getChildAt(2).findViewById(R.id.all_user_name)).getText().toString());
    }

    @Test
    public void tabsStopTheirListsAtStopAndListAgainAtStart() {
        put("user_activity/" + me + "/chats_list/asha00000001", "l", 1700000000000L, "t", "O");
        put("user_activity/" + me + "/friends/kiran0000002", "N", "kiran das", "d", 1700000000000L, "I", "d");
        put("user_activity/" + me + "/friend_requests/asha00000001", "d", 1700000000000L, "t", "R");
        // Built through a controller rather than startDiscussTab so the test can step the
        // lifecycle itself; the showTab extra opens the discuss tab.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("showTab", "discuss")).setup();
        idle();
        MainActivity activity = controller.get();
        // Adds the com.melleza.ui.chat fragments next to the tab's own, so one lifecycle run
        // checks all five lists together.
        Fragment otherFriends = new com.melleza.ui.chat.FriendsFragment(), otherRequests = new com.melleza.ui.chat.RequestsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, otherFriends).add(android.R.id.content, otherRequests).commitNow();
        idle();
        // Keeps the adapters seen while started, so the check after stop is made on those same
        // adapter objects.
        List<RecyclerView.Adapter<?>> started = new ArrayList<>();
        for (RecyclerView list : tabLists(activity, otherFriends, otherRequests)) {
            assertEquals(1, list.getAdapter().getItemCount());
            started.add(list.getAdapter());
        }
        // Stopping should empty every list, and restarting should fill each again with its single
        // seeded entry.
        controller.pause().stop();
        idle();
        for (RecyclerView.Adapter<?> adapter : started) assertEquals(0, adapter.getItemCount());
        controller.restart().resume();
        idle();
        for (RecyclerView list : tabLists(activity, otherFriends, otherRequests)) assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * Looks every list up anew on each call: three from the activity and two from inside the added
     * fragments' views, which must already exist.
     */
    private static List<RecyclerView> tabLists(Activity activity, Fragment otherFriends, Fragment otherRequests) {
        return Arrays.asList(activity.findViewById(R.id.chatList), activity.findViewById(R.id.friendsfragList),
                activity.findViewById(R.id.requestList), otherFriends.getView().findViewById(R.id.friendsfragList), otherRequests.getView().findViewById(R.id.requestList));
    }

    @Test
    public void tabsOpenedSignedOutOnlyFinishTheActivity() {
        // Signs out before any screen starts. Each of the five fragments, added to its own fresh
        // discuss-tab activity, is then expected to finish that activity.
        FirebaseAuth.getInstance().signOut();
        for (Fragment tab : new Fragment[]{new ChatsFragment(), new FriendRequestsFragment(), new FriendsFragment(),
                new com.melleza.ui.chat.FriendsFragment(), new com.melleza.ui.chat.RequestsFragment()}) {
            MainActivity activity = DiscussFragmentTest.startDiscussTab();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
            idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void nameWiseListWithNoFriendsHidesItsLoaderAndStopsListeningWhenClosed() {
        // Opened with no friends stored, the name-wise screen must still hide its uploadIndicator.
        org.robolectric.android.controller.ActivityController<FriendsActivity> screen = Robolectric.buildActivity(FriendsActivity.class).setup();
        idle();
        assertEquals(View.GONE, screen.get().findViewById(R.id.uploadIndicator).getVisibility());
        // A friend written after the screen is up should appear without reopening it. After
        // destroy, the same adapter is expected to be empty.
        put("user_activity/" + me + "/friends/asha00000001", "N", "asha rao", "d", 1700000000100L, "I", "d");
        RecyclerView byName = list(screen.get(), R.id.friendList);
        assertEquals(1, byName.getAdapter().getItemCount());
        screen.pause().stop().destroy();
        assertEquals(0, byName.getAdapter().getItemCount());
    }

    /** The other version's screens run from their own host: here the discuss tab's activity. */
    private static RecyclerView host(Fragment fragment, int id) {
        // Each call starts a new discuss-tab activity, so fragments from separate calls never
        // share a host.
        MainActivity activity = DiscussFragmentTest.startDiscussTab();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return laidOut(fragment.getView().findViewById(id));
    }

    /**
     * Lays the list out, then scans only the attached child views for a name TextView whose text
     * equals name. A row outside the laid-out area is reported as not listed.
     */
    private static View row(RecyclerView list, int nameId, String name) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void otherVersionFriendsFragmentListsFriends() {
        put("user_activity/" + me + "/friends/kiran0000002", "N", "kiran das", "d", 1700000000000L, "I", "d");
        RecyclerView friends = host(new com.melleza.ui.chat.FriendsFragment(), R.id.friendsfragList);
        assertEquals(1, friends.getAdapter().getItemCount());
        // kiran0000002's users node holds a number in "A", and its row's activeIcon is expected
        // GONE.
        assertEquals(View.GONE, row(friends, R.id.all_user_name, "Kiran Das").findViewById(R.id.activeIcon).getVisibility());
    }

    @Test
    public void otherVersionFriendRowBoundAgainShowsOnlyTheNewFriend() {
        put("user_activity/" + me + "/friends/asha00000001", "N", "asha rao", "d", 1700000000000L, "I", "d");
        put("user_activity/" + me + "/friends/kiran0000002", "N", "kiran das", "d", 1700000000001L, "I", "d");
        RecyclerView friends = host(new com.melleza.ui.chat.FriendsFragment(), R.id.friendsfragList);
        View friend = row(friends, R.id.all_user_name, "Asha Rao");
        ColorDrawable ashasPicture = new ColorDrawable(0xff00ff00);
        ((ImageView) friend.findViewById(R.id.all_user_profile_img)).setImageDrawable(ashasPicture);
        friends.getAdapter().bindViewHolder(friends.getChildViewHolder(friend), 1);
        idle();
        assertNotSame(ashasPicture, ((ImageView) friend.findViewById(R.id.all_user_profile_img)).getDrawable());
        // Rewrites asha00000001's users node after the row was rebound to kiran0000002. The row
        // must keep showing "Kiran Das", so an update for the entry it used to hold must not reach
        // the recycled view.
        put("users/asha00000001", "N", "asha menon", "T", "9", "A", "T");
        assertEquals("Kiran Das", ((TextView) friend.findViewById(R.id.all_user_name)).getText().toString());
    }

    @Test
    public void otherVersionRequestsFragmentAcceptsDeclinesAndCancels() {
        // ravi00000003 has no "A" key. The seeds below give two received requests ("R" on the
        // signed-in side) and one sent ("S"), covering accept, decline and cancel in one run.
        put("users/ravi00000003", "N", "ravi kumar", "T", "8");
        put("user_activity/" + me + "/friend_requests/asha00000001", "d", 1700000000000L, "t", "R");
        put("user_activity/asha00000001/friend_requests/" + me, "d", 1700000000000L, "t", "S");
        put("user_activity/" + me + "/friend_requests/ravi00000003", "d", 1700000000001L, "t", "R");
        put("user_activity/ravi00000003/friend_requests/" + me, "d", 1700000000001L, "t", "S");
        put("user_activity/" + me + "/friend_requests/kiran0000002", "d", 1700000000002L, "t", "S");
        put("user_activity/kiran0000002/friend_requests/" + me, "d", 1700000000002L, "t", "R");
        RecyclerView requests = host(new com.melleza.ui.chat.RequestsFragment(), R.id.requestList);
        assertEquals(3, requests.getAdapter().getItemCount());
        // Rows are found by name each time because every accept or reject removes a row and shifts
        // the rest.
        row(requests, R.id.r_profileName, "Asha Rao").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_accept).performClick();
        idle();
        row(requests, R.id.r_profileName, "Ravi Kumar").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_reject).performClick();
        idle();
        row(requests, R.id.r_profileName, "Kiran Das").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_reject).performClick();
        idle();
        assertEquals("asha rao", read("user_activity/" + me + "/friends/asha00000001/N"));
        assertEquals("meera", read("user_activity/asha00000001/friends/" + me + "/N"));
        assertNull(read("user_activity/" + me + "/friend_requests"));
        assertNull(read("user_activity/asha00000001/friend_requests/" + me));
        assertNull(read("user_activity/ravi00000003/friend_requests/" + me));
        assertNull(read("user_activity/kiran0000002/friend_requests/" + me));
        // No friends node for ravi00000003 confirms that a decline creates nothing on the sender's
        // side.
        assertNull(read("user_activity/ravi00000003/friends"));
    }

    @Test
    public void otherVersionAcceptByANamelessAccountLeftBeforeTheWriteCompletes() {
        // Signs out the setUp account and signs up a new one with a null name, which is the
        // signed-in user for the rest of the test.
        FirebaseAuth.getInstance().signOut();
        String nameless = DiscussFragmentTest.signUp("nameless" + System.nanoTime() + "@mail.example", null);
        put("user_activity/" + nameless + "/friend_requests/asha00000001", "d", 1700000000000L, "t", "R");
        put("user_activity/asha00000001/friend_requests/" + nameless, "d", 1700000000000L, "t", "S");
        Fragment fragment = new com.melleza.ui.chat.RequestsFragment();
        row(host(fragment, R.id.requestList), R.id.r_profileName, "Asha Rao").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_accept).performClick();
        // Removes the fragment right after the accept click and before idle(), so the write
        // finishes with no fragment attached. The entry on asha00000001's side is still expected,
        // with "anonymous" in place of the missing name.
        fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNow();
        idle();
        assertEquals("anonymous", read("user_activity/asha00000001/friends/" + nameless + "/N"));
    }
}
