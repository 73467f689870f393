/*
 * Robolectric tests for WebViewBrowser, which opens the url extra in a WebView. They check its
 * settings, the secure-window flag, the progress bar and banner, how its WebViewClient routes
 * tapped links, the error page, the AndroidShare and AndroidInterface bridges, and back
 * navigation. Each test builds a fresh activity through open. tearDown clears the static ad-free
 * flag in case a test fails before restoring it.
 */
package com.melleza.web;

import static com.melleza.web.Requests.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdView;
import com.melleza.R;
import com.melleza.activity.YtActivity;
import com.melleza.utils.WebViewBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import app.ads.AdEligibility;

@RunWith(RobolectricTestRunner.class)
public class WebViewBrowserTest {
    private ActivityController<WebViewBrowser> controller;

    @After
    public void tearDown() {
        AdEligibility.setAdFree(false);
    }

    /**
     * showAd travels as an intent extra next to url. setup() drives the activity through create,
     * start and resume, so the page load has already been issued when this returns.
     */
    private WebViewBrowser open(String url, boolean showAd) {
        Intent intent = new Intent().putExtra("url", url).putExtra("showAd", showAd);
        controller = Robolectric.buildActivity(WebViewBrowser.class, intent).setup();
        return controller.get();
    }

    private static ShadowWebView web(WebViewBrowser activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webViewBrowser));
    }

    @Test
    public void loadsTheExamPageSecuredWithTheAppAgentProgressAndBanner() {
        WebViewBrowser activity = open("https://acme.example/exams/12?x=1", true);
        WebView view = activity.findViewById(R.id.webViewBrowser);
        assertEquals("https://acme.example/exams/12?x=1", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getUserAgentString().startsWith("NCERT Books A/v"));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // The exam page is expected to set FLAG_SECURE, which blocks screenshots; the news page in
        // the next test must leave it clear.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // Progress below 100 must show the bar with that value, here 40; at 100 the bar goes GONE
        // and takes no layout space.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // The looper is idled before the check so that a banner added by posted work is in place;
        // the first child of adViewWeb must be an AdView.
        ShadowLooper.idleMainLooper();
        FrameLayout ads = activity.findViewById(R.id.adViewWeb);
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }

    @Test
    public void adFreeOrNoShowAdHidesTheBannerAndPlainPagesStayUnsecured() {
        // Both cases must leave adViewWeb GONE: ad-free with showAd true, then showAd false with
        // ad-free cleared.
        AdEligibility.setAdFree(true);
        WebViewBrowser activity = open("https://acme.example/news", true);
        assertEquals(View.GONE, activity.findViewById(R.id.adViewWeb).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        AdEligibility.setAdFree(false);
        assertEquals(View.GONE, open("https://acme.example/news", false).findViewById(R.id.adViewWeb).getVisibility());
    }

    @Test
    public void routesLinksOutToTheVideoPlayerOrInPlace() {
        WebViewBrowser activity = open("https://acme.example/news", false);
        WebView view = activity.findViewById(R.id.webViewBrowser);
        android.webkit.WebViewClient client = web(activity).getWebViewClient();

        // Each handled tap is checked by popping the next started intent in order. Payment hosts
        // and browser=chrome links go out as ACTION_VIEW on the same URL, and browser=custom_tab
        // opens a Custom Tab carrying the session extra.
        assertTrue(client.shouldOverrideUrlLoading(view, tap("https://rzp.io/l/pay")));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://rzp.io/l/pay", out.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, tap("https://acme.example/a?browser=chrome")));
        assertEquals("https://acme.example/a?browser=chrome", shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, tap("https://acme.example/a?browser=custom_tab")));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertEquals("https://acme.example/a?browser=custom_tab", tab.getDataString());

        // The app's own scheme with a video parameter opens YtActivity with the id in extra v.
        // Only video is asserted; type=1 is passed along but no check covers it.
        assertTrue(client.shouldOverrideUrlLoading(view, tap("acme://ncert?video=dQw4w9WgXcQ&type=1")));
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(YtActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", video.getStringExtra("v"));

        assertTrue(client.shouldOverrideUrlLoading(view, tap("https://play.google.com/store/apps/details?id=x")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // An ordinary link returns false so the WebView navigates itself. assertNull also shows
        // that no earlier tap left an extra intent queued.
        assertFalse(client.shouldOverrideUrlLoading(view, tap("https://acme.example/next")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsTheShippedVoidPage() throws Exception {
        WebViewBrowser activity = open("https://acme.example/news", false);
        WebView view = activity.findViewById(R.id.webViewBrowser);
        // The expected URL joins three values: d holds the description as given, u holds the
        // failed URL percent-encoded so its own ? and = don't split the outer query, and e holds
        // the code, here -2.
        web(activity).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "https://acme.example/news?a=1");
        assertEquals("file:///android_asset/void.html?&d=net::ERR_NAME_NOT_RESOLVED&u=https%3A%2F%2Facme.example%2Fnews%3Fa%3D1&e=-2",
                web(activity).getLastLoadedUrl());
        // Opening the asset proves void.html really ships in assets, not just in the URL; open
        // throws IOException if it is absent.
        activity.getAssets().open("void.html").close();
    }

    @Test
    public void bridgesCloseAndShareOnlyInAiMode() throws Exception {
        // Outside AI mode both bridges exist. share must start nothing, yet closeActivity still
        // finishes the activity. The bridges are reached only as Object, so their methods are
        // found and called by reflection.
        WebViewBrowser plain = open("https://acme.example/news", false);
        Object share = web(plain).getJavascriptInterface("AndroidShare");
        share.getClass().getMethod("share", String.class, String.class, String.class).invoke(share, "T", "text", "https://x.example");
        assertNull(shadowOf(plain).getNextStartedActivity());
        Object close = web(plain).getJavascriptInterface("AndroidInterface");
        close.getClass().getMethod("closeActivity").invoke(close);
        assertTrue(plain.isFinishing());

        WebViewBrowser ai = open("https://acme-app.example/ai/chat", false);
        WebView view = ai.findViewById(R.id.webViewBrowser);
        web(ai).getWebViewClient().onPageFinished(view, "https://acme-app.example/ai/chat");
        assertTrue(web(ai).getLastEvaluatedJavascript().contains("navigator.share"));
        Object aiShare = web(ai).getJavascriptInterface("AndroidShare");
        Method method = aiShare.getClass().getMethod("share", String.class, String.class, String.class);
        method.invoke(aiShare, "T", "text", "https://x.example");
        Intent chooser = shadowOf(ai).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text\nhttps://x.example", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("T", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backWalksThePageHistoryFirst() {
        WebViewBrowser activity = open("https://acme.example/news", false);
        // setCanGoBack fakes page history on the shadow. With history, back must call goBack once
        // and keep the activity; without it, back finishes the activity.
        web(activity).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
