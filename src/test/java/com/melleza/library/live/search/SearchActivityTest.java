package com.melleza.library.live.search;

import static app.discuss.DiscussFragmentTest.idle;
import static com.melleza.library.live.profile.LiveProfileTest.record;
import static com.melleza.library.live.profile.LiveProfileTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melleza.R;
import com.melleza.library.live.profile.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Test
    public void typingANamePrefixListsTheUserAndATapOpensTheProfile() {
        String kavya = signUp("kavya.search@mail.example", "Kavya Iyer", record("N", "kavya iyer", "T", "d"));
        signUp("kabir.search@mail.example", "Kabir Shah", record("N", "kabir shah", "T", "12"));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.serachInput)).setText("kav");
        idle();

        RecyclerView list = activity.findViewById(R.id.SearchList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Kavya Iyer", ((TextView) list.getChildAt(0).findViewById(R.id.all_user_name)).getText().toString());
        assertEquals("Discussing NCERT Books", ((TextView) list.getChildAt(0).findViewById(R.id.all_user_status)).getText().toString());

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(kavya, opened.getStringExtra("visitUserId"));
    }
}
