/*
 * Checks user search by name. A typed prefix lists the matching users with their name and status,
 * and a tap opens that user's profile. A name that matches no one shows a not-found label. Results
 * from an earlier query stop updating once they are replaced or the screen is destroyed. It also
 * checks the input's remembered history, which is kept in a store that other remembering fields
 * share and that outlives each screen.
 */
package com.melleza.library.live.search;

import static app.discuss.DiscussFragmentTest.idle;
import static com.melleza.library.live.profile.LiveProfileTest.record;
import static com.melleza.library.live.profile.LiveProfileTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melleza.R;
import com.melleza.library.live.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.belvetec.rememberedittext.RememberEditText;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Test
    public void typingANamePrefixListsTheUserAndATapOpensTheProfile() {
        // Both users' names begin with the same two letters, so the query "kav" has to tell them
        // apart.
        String kavya = signUp("kavya.search@mail.example", "Kavya Iyer", record("N", "kavya iyer", "T", "d"));
        signUp("kabir.search@mail.example", "Kabir Shah", record("N", "kabir shah", "T", "12"));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.serachInput)).setText("kav");
        // Idles so the query result arrives before the list is read.
        idle();

        RecyclerView list = activity.findViewById(R.id.SearchList);
        // A spec of 0 means UNSPECIFIED in both directions, so the list sizes itself before the
        // fixed layout.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Kavya Iyer", ((TextView) list.getChildAt(0).findViewById(R.id.all_user_name)).getText().toString());
        // A "T" value of "d" is shown as this status text.
        assertEquals("Discussing NCERT Books", ((TextView) list.getChildAt(0).findViewById(R.id.all_user_status)).getText().toString());

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        // The profile receives the matched user's uid as its visitUserId extra.
        assertEquals(kavya, opened.getStringExtra("visitUserId"));
    }

    @Test
    public void deletingASearchFromTheHistoryKeepsTheRestAndOtherFields() {
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        RememberEditText.clearCache(host); // the store outlives a test: searches typed by the others
        // A second remembering field with a different id, used to show that deleting a search
        // leaves entries under other ids alone.
        android.util.AttributeSet otherField = Robolectric.buildAttributeSet().addAttribute(R.attr.rememberId, "userName").build();
        RememberEditText other = new RememberEditText(host, otherField);
        host.setContentView(other);
        other.setText("anita");
        host.setContentView(new android.view.View(host)); // detached: remembered
        // Each screen is typed into and then destroyed, which stores the typed name in the search
        // field's history.
        for (String name : new String[]{"kabir", "kavya"}) {
            ActivityController<SearchActivity> screen = search();
            ((EditText) screen.get().findViewById(R.id.serachInput)).setText(name);
            screen.pause().stop().destroy();
        }
        ActivityController<SearchActivity> screen = search();
        ListView history = shownHistory(screen);
        // The most recent search is listed first.
        assertEquals("kavya", history.getAdapter().getItem(0));
        ((ViewGroup) history.getAdapter().getView(0, null, history)).getChildAt(1).performClick(); // its delete mark
        // The screen closes after the delete, so a fresh screen reads the stored history.
        screen.pause().stop().destroy();

        history = shownHistory(search());
        // Only the older search remains.
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("kabir", history.getAdapter().getItem(0));
        // A new field with the other id gets its remembered text back, so that entry survived the
        // delete.
        assertEquals("anita", new RememberEditText(host, otherField).getText().toString());
    }

    /**
     * Returns the controller after setup rather than the activity, so callers can also drive its
     * lifecycle.
     */
    private static ActivityController<SearchActivity> search() {
        return Robolectric.buildActivity(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup();
    }

    /** The field's history list, as a tap on its drop-down arrow shows it. */
    private static ListView shownHistory(ActivityController<SearchActivity> screen) {
        ((RememberEditText) screen.get().findViewById(R.id.serachInput)).showHistory();
        // The application's most recent popup is the history, and its first child is the list.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) ((ViewGroup) popup.getContentView()).getChildAt(0);
    }

    @Test
    public void aNameMatchingNoUserShowsNotFoundAndReplacedResultsStopListening() {
        signUp("zoya.search@mail.example", "Zoya Khan", record("N", "zoya khan", "T", "d"));
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup();
        EditText input = screen.get().findViewById(R.id.serachInput);
        RecyclerView list = screen.get().findViewById(R.id.SearchList);
        input.setText("zoy");
        idle();
        // The first query's adapter is kept so it can be checked after later queries.
        RecyclerView.Adapter<?> zoy = list.getAdapter();
        assertEquals(1, zoy.getItemCount());
        input.setText("qqq");
        idle();
        // The kept adapter is emptied once no user matches.
        assertEquals(0, zoy.getItemCount());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.notFoundTV).getVisibility());
        // The progress indicator is hidden once the search ends without a match.
        assertEquals(View.GONE, screen.get().findViewById(R.id.searchIndicator).getVisibility());
        input.setText("zoya");
        idle();
        assertEquals(View.GONE, screen.get().findViewById(R.id.notFoundTV).getVisibility());
        // The new match is read from whatever adapter the list holds now.
        RecyclerView.Adapter<?> zoya = list.getAdapter();
        assertEquals(1, zoya.getItemCount());
        screen.pause().stop().destroy();
        // Destroying the screen empties the current results too, so nothing keeps filling them.
        assertEquals(0, zoya.getItemCount());
    }

    @Test
    public void aNameContainingMadIsSearchedAsItIsTyped() {
        signUp("ahmad.search@mail.example", "Ahmad Khan", record("N", "ahmad khan", "T", "d"));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        EditText input = activity.findViewById(R.id.serachInput);
        // Each prefix is set in turn with no idling in between; once idle, exactly one result must
        // remain.
        for (String typed : new String[]{"a", "ah", "ahm", "ahma", "ahmad"}) input.setText(typed);
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.SearchList)).getAdapter().getItemCount());
        // No idle follows this text change, and the screen is expected to be finishing right away.
        input.setText("so mad");
        assertTrue(activity.isFinishing());
    }
}
