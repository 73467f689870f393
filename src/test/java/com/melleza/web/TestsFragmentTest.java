/*
 * Robolectric tests for MainActivity opened on its exams tab. They check the URL and user agent
 * the tab's WebView loads, how its WebViewClient routes tapped links and handles a load error, and
 * how two back presses end the activity through an interstitial ad. MainActivity keeps grade,
 * preparing and interstitial in static fields that outlive the activity, so tests set them
 * directly before opening it. Each test builds its own activity through openExams.
 */
package com.melleza.web;

import static com.melleza.web.Requests.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.melleza.MainActivity;
import com.melleza.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.ads.AdEligibility;
import prefs.DefaultPreferences;
import web.TestsFragment;

@RunWith(RobolectricTestRunner.class)
public class TestsFragmentTest {
    @After
    public void tearDown() {
        // The ad-free flag and MainActivity's statics survive from one test to the next, so they
        // are cleared here to stop one test's setup leaking into another; grade is not reset and
        // keeps the last value a test set.
        AdEligibility.setAdFree(false);
        MainActivity.interstitial = null;
        MainActivity.preparing = "";
    }

    private static MainActivity openExams() {
        // The onboarded flag is written with a synchronous commit so it is stored before the
        // activity is built; the showTab extra asks for the exams tab.
        DefaultPreferences.get(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("isUserOnBoarded", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("showTab", "exams")).setup().get();
        // Runs main-thread work posted during setup, such as fragment transactions and the page
        // load, so the fragment and WebView are in place when the caller looks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id._TestWebview);
    }

    @Test
    public void examsTabLoadsTheExamsPageForTheUser() {
        // The page URL is expected to carry these static values. The preparing value holds a comma
        // and spaces, and getQueryParameter decodes the query, so the comparison holds only if the
        // value comes back intact.
        MainActivity.grade = "10";
        MainActivity.preparing = "Banking and Insurance, SSC";
        MainActivity activity = openExams();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TestsFragment);
        Uri url = Uri.parse(shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals("classroom.example", url.getHost());
        assertEquals("/exams", url.getPath());
        assertEquals("10", url.getQueryParameter("grade"));
        assertEquals("false", url.getQueryParameter("dark"));
        assertEquals("Banking and Insurance, SSC", url.getQueryParameter("userPreparingFor"));
        // Only presence and a non-empty value are required for d; its content is not pinned.
        assertFalse(url.getQueryParameter("d").isEmpty());
        assertTrue(web(activity).getSettings().getUserAgentString().startsWith("NCERT Books A/v"));
    }

    @Test
    public void routesPaymentAndTabLinksOutAndShowsTheErrorPage() {
        MainActivity activity = openExams();
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        // True means the client handled the tap itself. A payment host goes out as an ACTION_VIEW
        // intent, a browser=custom_tab query opens a Custom Tab (recognised by its session extra),
        // and another page on the site returns false so the WebView loads it in place.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), tap("https://www.instamojo.com/pay")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web(activity), tap("https://classroom.example/x?browser=custom_tab")));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasExtra("android.support.customtabs.extra.SESSION"));
        assertFalse(client.shouldOverrideUrlLoading(web(activity), tap("https://classroom.example/exams/2")));

        // Error -2 with the description offline is expected to show a toast and load the bundled
        // void.html, with the description in d and the failed URL, query included, in u.
        client.onReceivedError(web(activity), -2, "offline", "https://classroom.example/exams?ref=com.melleza&grade=10");
        assertEquals("Visit Later", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(web(activity)).getLastLoadedUrl().startsWith("file:///android_asset/void.html?&d=offline"));
        assertEquals("https://classroom.example/exams?ref=com.melleza&grade=10", // what "Try again" reloads
                Uri.parse(shadowOf(web(activity)).getLastLoadedUrl()).getQueryParameter("u"));
    }

    @Test
    public void doubleBackExitsThroughTheInterstitialUnlessAdFree() {
        MainActivity activity = openExams();
        // A one-element array lets the anonymous ad record that show ran, because inner classes
        // can only capture effectively final locals.
        boolean[] shown = {false};
        // The fake ad keeps the callback the activity registers and, when shown, reports dismissal
        // at once, so the test sees what the activity does after the ad closes.
        MainActivity.interstitial = new InterstitialAd() {
            private FullScreenContentCallback callback;

            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                this.callback = callback;
            }

            @Override
            public void show(Activity activity) {
                shown[0] = true;
                callback.onAdDismissedFullScreenContent();
            }
        };
        // The first back press must leave the activity running. The second must show the ad and,
        // once the fake dismisses it, finish the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shown[0]);
        assertTrue(activity.isFinishing());

        // With isAdFree stored, a freshly opened activity is expected to skip the ad. This fake
        // never calls the dismissal callback, so the finish checked below can't come through the
        // ad path.
        DefaultPreferences.get(activity).edit().putBoolean("isAdFree", true).apply();
        shown[0] = false;
        MainActivity adFree = openExams();
        MainActivity.interstitial = new InterstitialAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            @Override
            public void show(Activity activity) {
                shown[0] = true;
            }
        };
        adFree.getOnBackPressedDispatcher().onBackPressed();
        adFree.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(shown[0]);
        assertTrue(adFree.isFinishing());
    }
}
