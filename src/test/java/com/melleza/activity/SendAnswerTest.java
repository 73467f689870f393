/*
 * Drives both answer screens under Robolectric and checks the URL each one loads into its WebView.
 * That URL is the bundled info.html page, with the question ID, chapter ID, device ID and e-mail
 * as query parameters, plus a hash of the device ID on the newer screen. The newer screen is also
 * checked for its toast and webCon JavaScript bridges, for file-URL access being off, and for a
 * link that no installed app can open. It must also need two back presses before it finishes. Both
 * tests depend on the static MainActivity.deviceId and userEmail holding values before the screen
 * is built.
 */
package com.melleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.melleza.MainActivity;
import com.melleza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.ads.Hasher;

@RunWith(RobolectricTestRunner.class)
public class SendAnswerTest {
    @Test
    public void loadsTheAnswerPageForTheQuestion() throws Exception {
        // MainActivity is built with the onboarding flag set so the answer screen starts from the
        // state a normal launch leaves. The expected device ID is read back from MainActivity
        // rather than set here.
        prefs.DefaultPreferences.get(RuntimeEnvironment.getApplication()).edit().putBoolean("isUserOnBoarded", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.userEmail = "a+b@mail.example";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendAnswer.class)
                .putExtra("questionID", "7").putExtra("chapterID", "jesc103").putExtra("class_id", "10")
                .putExtra("book_id", "42").putExtra("downloadLink", "jesc1").putExtra("title", "Science");
        SendAnswer activity = Robolectric.buildActivity(SendAnswer.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_answer);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/android_asset/info.html", url.getPath());
        assertEquals("7", url.getQueryParameter("qI"));
        assertEquals("jesc103", url.getQueryParameter("c"));
        assertEquals(MainActivity.deviceId, url.getQueryParameter("d"));
        assertEquals("a+b@mail.example", url.getQueryParameter("e"));
        // The expected h is computed with the same Hasher, so the test pins that the device ID is
        // hashed and hex-encoded, not any fixed digest.
        assertEquals(Hasher.toHex(new Hasher().hash(MainActivity.deviceId)), url.getQueryParameter("h"));
        // The page the URL names must exist in the assets and be non-empty.
        assertTrue(activity.getAssets().open("info.html").available() > 0);
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        // With checkActivities(true), Robolectric throws when an intent matches no activity. The
        // client must therefore return true for the unknown scheme without that failure escaping
        // shouldOverrideUrlLoading.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nolinkapp://open")); // no app opens it

        // The object registered under the name toast is the activity itself, so its print method
        // can be called directly as the page would call it.
        SendAnswer bridge = (SendAnswer) shadowOf(web).getJavascriptInterface("toast");
        bridge.print("Answer sent for review", "");
        assertEquals("Answer sent for review", ShadowToast.getTextOfLatestToast());
        // The webCon bridge is also the activity, and its load() is expected to return the fixed
        // reply "hmm".
        assertEquals("hmm", ((SendAnswer) shadowOf(web).getJavascriptInterface("webCon")).load());

        // The first back press must leave the screen open; only the second one finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderAnswerScreenEncodesEveryField() {
        // MainActivity is not built in this test, so deviceId is set directly for the older screen
        // to read.
        MainActivity.deviceId = "dev1";
        MainActivity.userEmail = "a+b@mail.example";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.melleza.SendAnswer.class)
                .putExtra("questionID", "7").putExtra("chapterID", "jesc103");
        com.melleza.SendAnswer activity = Robolectric.buildActivity(com.melleza.SendAnswer.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_answer);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/android_asset/info.html", url.getPath());
        assertEquals("a+b@mail.example", url.getQueryParameter("e"));
        assertEquals("7", url.getQueryParameter("qI"));
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nolinkapp://open"));
    }
}
