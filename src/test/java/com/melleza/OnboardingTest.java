/*
 * Robolectric tests of first-run onboarding and of the answer upload, run against a LocalServer
 * that records requests. firstRun() launches MainActivity without the onboarded flag and follows
 * the intent it starts into OnBoardingActivity. The tests then accept or refuse the terms dialog
 * with terms() and move through the pager with choose(), page() and next(). Finally they read what
 * was stored in DefaultPreferences and the JSON the server received.
 */
package com.melleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melleza.activity.OnBoardingActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import localserver.LocalServer;
import prefs.DefaultPreferences;

import static com.melleza.activity.SendQuestionTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private LocalServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A new LocalServer per test, stopped in tearDown, so recorded requests never carry over
        // between tests.
        server = LocalServer.start(new File("target/server"));
        prefs = DefaultPreferences.get(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startPingsAndReUploadsTheAnswersOnce() throws Exception {
        // Answers are already stored and isUserDataReUploaded is unset, so starting MainActivity
        // should ping, post the stored answers again, and set that flag.
        prefs.edit().putBoolean("isUserOnBoarded", true).putString("using_app_for?", "Class 10 study")
                .putString("your_state", "Kerala").apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> prefs.getBoolean("isUserDataReUploaded", false));
        JsonObject sent = new JsonParser().parse(server.posted("service.example/api/v1/onboard")).getAsJsonObject();
        assertEquals("Class 10 study", sent.get("using_app_for?").getAsString());
        assertEquals("Kerala", sent.get("your_state").getAsString());
        assertTrue(prefs.getBoolean("isUserUploaded", false));
        // The ping is expected as the very first recorded request.
        assertTrue(server.requests().get(0).startsWith("GET service.example/api/v1/ping?vc=1&v=1.0&d="));

        // A second launch after the flag is set must not post again. The fixed 300 ms sleep gives
        // any extra upload time to arrive before the POST count is checked.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300);
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("POST")).count());
    }

    /**
     * Without the onboarded flag, the main screen must finish at once and start
     * OnBoardingActivity. That exact intent is replayed, so the onboarding screen sees the same
     * extras.
     */
    private OnBoardingActivity firstRun() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
    }

    /**
     * Clicks POSITIVE or NEGATIVE on the newest dialog, cast to MaterialDialog, then idles so the
     * click's effects have run.
     */
    private static void terms(DialogAction which) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view of the given type on the pager's current page. */
    private static <T extends View> T page(OnBoardingActivity activity, Class<T> type) {
        // Idles first so a page change from the previous click has settled. The current page is
        // the first fragment whose user-visible hint is true and whose view exists; null comes
        // back if none qualifies.
        ShadowLooper.idleMainLooper();
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint() && fragment.getView() != null) {
                return find(fragment.getView(), type);
            }
        }
        return null;
    }

    /**
     * Searches depth-first, parent before children. The view itself is returned when it matches,
     * so the first match in layout order wins.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks every entry equal to option, passing a null view. An absent option clicks nothing,
     * and a page with no ListView makes the call throw NullPointerException.
     */
    private static void choose(OnBoardingActivity activity, String option) {
        ListView list = page(activity, ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(option)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Asserts the button is enabled before clicking, so a required answer left empty fails at that
     * step instead of the click being silently ignored.
     */
    private static void next(OnBoardingActivity activity) {
        View next = activity.findViewById(R.id.next_button);
        assertTrue(next.isEnabled());
        next.performClick();
    }

    @Test
    public void firstRunAsksTheQuestionsAndUploadsTheAnswers() throws Exception {
        OnBoardingActivity activity = firstRun();
        terms(DialogAction.POSITIVE);
        assertTrue(prefs.getBoolean("policyv1", false));
        // After agreeing, next stays disabled until a choice is made on the first page.
        assertFalse(activity.findViewById(R.id.next_button).isEnabled());
        choose(activity, "I'm Teacher");
        next(activity);
        page(activity, EditText.class).setText("Kerala");
        next(activity);
        // No input is given on the third page; this click is expected to end onboarding.
        next(activity);
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Answers here go to a different host than in the re-upload test, and the body also
        // carries "p".
        JsonObject sent = new JsonParser().parse(server.posted("onboard-api.example/api/v1/onboard")).getAsJsonObject();
        assertEquals("I'm Teacher", sent.get("using_app_for?").getAsString());
        assertEquals("Kerala", sent.get("your_state").getAsString());
        assertEquals("com.melleza", sent.get("p").getAsString());
        assertTrue(prefs.getBoolean("isUserOnBoarded", false));
        assertEquals("Kerala", prefs.getString("your_state", null));
    }

    @Test
    public void examsLeadToTheirOwnRequiredQuestion() {
        OnBoardingActivity activity = firstRun();
        terms(DialogAction.POSITIVE);
        choose(activity, "Government EXAMS (Civil Services, Railways, SSC, Banking, etc.)");
        next(activity);
        // Choosing the exams option leads to a page whose next button stays disabled until an item
        // is chosen there.
        assertFalse(activity.findViewById(R.id.next_button).isEnabled());
        choose(activity, "Railways");
        choose(activity, "SSC");
        next(activity);
        assertTrue(page(activity, EditText.class) != null);
    }

    @Test
    public void disagreeingWithTheTermsLeaves() {
        OnBoardingActivity activity = firstRun();
        terms(DialogAction.NEGATIVE);
        assertEquals("You must agree to our terms and policies", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Refusing the terms must leave no policyv1 key at all, not even a false one.
        assertFalse(prefs.contains("policyv1"));
    }
}
