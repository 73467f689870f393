/*
 * Checks the Discuss screen, which loads the bundled index.html board into a WebView and registers
 * itself with the page as the droid JavaScript interface. open builds the intent ChapLink sends
 * for a chapter. The tests then check the board URL's query, the calls the bridge makes to start
 * the question, answer and profile screens, the WebView settings and its handling of other hosts,
 * sign-in, blocking and the banner. tearDown signs out and resets AppConfig.accessStatus and the
 * ad-free flag, because these are shared between tests.
 */
package com.melleza.activity;

import static com.melleza.activity.SendQuestionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.activity.chat.FirebaseUIActivity;
import com.melleza.activity.chat.ProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.view.View;

import app.ads.AdEligibility;
import app.ads.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class DiscussTest {
    @After
    public void tearDown() {
        // FirebaseAuth keeps the signed-in user across tests; signing out keeps
        // signedOutAskingGoesToSignIn signed out.
        FirebaseAuth.getInstance().signOut();
        AppConfig.accessStatus = 0;
        AdEligibility.setAdFree(false);
    }

    /** The extras ChapLink sends for chapter 02 of the class 10 science book. */
    private static Discuss open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Discuss.class).putExtra("book_id", "105")
                .putExtra("title", "Science").putExtra("downloadLink", "jesc1").putExtra("Total_Chapters", "2")
                .putExtra("class_id", "10").putExtra("firstChapterId", "02").putExtra("firstChapterName", "Acids, Bases and Salts");
        // setup runs create through resume, so the board URL is loaded and the access check has
        // run before the screen is returned.
        return Robolectric.buildActivity(Discuss.class, intent).setup().get();
    }

    @Test
    public void loadsTheBoardAndItsBridgeOpensTheForms() throws Exception {
        // Creating an account signs the user in; idling the looper delivers that result before the
        // screen reads the user's email and uid.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("reader@mail.example", "secret1");
        ShadowLooper.idleMainLooper();
        Discuss discuss = open();
        WebView web = discuss.findViewById(R.id.web_discuss);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/android_asset/index.html", url.getPath());
        assertEquals("105", url.getQueryParameter("b"));
        // The chapter value c joins downloadLink and firstChapterId: jesc1 plus 02 gives jesc102.
        assertEquals("jesc102", url.getQueryParameter("c"));
        assertEquals("Acids, Bases and Salts", url.getQueryParameter("fN"));
        assertEquals("reader@mail.example", url.getQueryParameter("e"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), url.getQueryParameter("d"));

        // The activity registers itself as the page's interface, so its bridge methods are called
        // on it directly.
        Discuss bridge = (Discuss) shadowOf(web).getJavascriptInterface("droid");
        // load returns the chapter list as text once it has loaded; cID02 marks the current
        // chapter.
        waitFor(() -> bridge.load().contains("cID02"));
        assertTrue(bridge.load().contains("01 Chemical Reactions and Equations"));

        // print sets the chapter the Ask button then passes to SendQuestion, here chapter 01 in
        // place of 02.
        bridge.print("jesc101", "01 Chemical Reactions and Equations");
        discuss.findViewById(R.id.addQuestion).performClick();
        Intent ask = shadowOf(discuss).getNextStartedActivity();
        assertEquals(SendQuestion.class.getName(), ask.getComponent().getClassName());
        assertEquals("jesc101", ask.getStringExtra("firstChapterId"));
        assertEquals("01 Chemical Reactions and Equations", ask.getStringExtra("currentChapterTitle"));

        bridge.loadProf("u42", "Asha");
        Intent profile = shadowOf(discuss).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u42", profile.getStringExtra("visitUserId"));

        // qdAnswer opens SendAnswer for question 7 of that chapter.
        bridge.qdAnswer("7", "jesc101");
        Intent answer = shadowOf(discuss).getNextStartedActivity();
        assertEquals(SendAnswer.class.getName(), answer.getComponent().getClassName());
        assertEquals("7", answer.getStringExtra("questionID"));
    }

    @Test
    public void theBoardKeepsFilesAndLookAlikeHostsOut() {
        WebView web = open().findViewById(R.id.web_discuss);
        // The board cannot read local files through file URLs.
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://api.company.example/ncert/help"));
        // A host under api.company.example stays in the board, so false is returned. A host whose
        // name merely contains company is taken out of the board, so true is returned.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://evilcompany.example/ncert/help"));
    }

    @Test
    public void signedOutAskingGoesToSignIn() {
        Discuss discuss = open();
        discuss.findViewById(R.id.addQuestion).performClick();
        assertTrue(!MainActivity.isSignedIn);
        Intent signIn = shadowOf(discuss).getNextStartedActivity();
        assertEquals(FirebaseUIActivity.class.getName(), signIn.getComponent().getClassName());
        // Result code 401 from sign-in means the account is blocked, and the screen says so in a
        // toast.
        shadowOf(discuss).receiveResult(signIn, 401, null);
        assertEquals("You are blocked.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedAppIsToldOnResume() {
        // With accessStatus 401 the screen shows a BLOCKED dialog as soon as it opens.
        AppConfig.accessStatus = 401;
        open();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getContentView().getText().toString().startsWith("BLOCKED"));
    }

    @Test
    public void bannerShowsUnlessAdFree() {
        // The banner and its ad-info text are hidden only when ad-free is set.
        assertEquals(View.VISIBLE, open().findViewById(R.id.adViewQa).getVisibility());
        AdEligibility.setAdFree(true);
        Discuss discuss = open();
        assertEquals(View.GONE, discuss.findViewById(R.id.adViewQa).getVisibility());
        assertEquals(View.GONE, discuss.findViewById(R.id.AdsInfoTxt).getVisibility());
    }
}
