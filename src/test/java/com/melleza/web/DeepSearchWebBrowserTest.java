/*
 * Tests the search browser built from keywords and class_id extras, which restricts a web search
 * to the textbook PDF site. One test checks the search URL, its language parameters for the
 * selected filter and the banner, then edits the keywords in a dialog and expects a new search.
 * Another calls the WebViewClient to see how PDF results, paid links and other URLs are routed and
 * which requests are intercepted. The rest cover the offline dialog, the load-error dialog and
 * hiding the banner when ad-free.
 */
package com.melleza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melleza.R;
import com.melleza.activity.DeepSearchWebBrowser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.ads.AdEligibility;
import app.ads.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class DeepSearchWebBrowserTest {
    /**
     * The ad-free flag and language filter are static and outlive the activity, so they are
     * restored for the next test.
     */
    @After
    public void tearDown() {
        AdEligibility.setAdFree(false);
        AppConfig.selectedFilter = "English";
    }

    private static DeepSearchWebBrowser open(String keywords, String classId) {
        Intent intent = new Intent().putExtra("keywords", keywords).putExtra("class_id", classId);
        return Robolectric.buildActivity(DeepSearchWebBrowser.class, intent).setup().get();
    }

    private static WebView web(DeepSearchWebBrowser activity) {
        return activity.findViewById(R.id.appBrowser);
    }

    private static MaterialDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchesTheEditionForTheKeywordsAndReRunsEditedOnes() {
        // With the Hindi filter the search must request lang_hi results and a hi-IN interface; the
        // keywords keep their ampersand and gain a site restriction.
        AppConfig.selectedFilter = "Hindi";
        DeepSearchWebBrowser activity = open("light & reflection", "12");
        Uri loaded = Uri.parse(shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals("html.duckduckgo.com", loaded.getHost());
        assertEquals("light & reflection site:ncert.nic.in/textbook/pdf/", loaded.getQueryParameter("q"));
        assertEquals("lang_hi", loaded.getQueryParameter("lr"));
        assertEquals("hi-IN", loaded.getQueryParameter("hl"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewWB).getVisibility());

        // The edit dialog opens with the current keywords already filled in.
        activity.findViewById(R.id.editKey).performClick();
        MaterialDialog edit = dialog();
        assertEquals("light & reflection", edit.getInputEditText().getText().toString());
        // The two-letter text leaves the positive button disabled, so it cannot be submitted.
        edit.getInputEditText().setText("hi");
        assertFalse(edit.getActionButton(DialogAction.POSITIVE).isEnabled());
        edit.getInputEditText().setText("refraction of light");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // The new search loads from posted work, so the looper is idled before reading the last
        // URL.
        ShadowLooper.idleMainLooper();
        assertEquals("refraction of light site:ncert.nic.in/textbook/pdf/",
                Uri.parse(shadowOf(web(activity)).getLastLoadedUrl()).getQueryParameter("q"));
    }

    @Test
    public void pdfResultsBecomeTheBookLinkAndPaidLinksOpenOutsideEncoded() {

        DeepSearchWebBrowser activity = open("light & reflection", "12");
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        // A PDF result opens BookScheme through a philoid deep link whose q is the URL without
        // .pdf and whose class_id is copied from the extra.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "https://ncert.nic.in/textbook/pdf/lemh101.pdf"));
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.melleza.support.BookScheme", pdf.resolveActivity(activity.getPackageManager()).getClassName());
        assertEquals("philoid", pdf.getData().getScheme());
        assertEquals("ncert_pdf", pdf.getData().getHost());
        assertEquals("/epub/ncert/pdf", pdf.getData().getPath());
        assertEquals("https://ncert.nic.in/textbook/pdf/lemh101", pdf.getData().getQueryParameter("q"));
        assertEquals("12", pdf.getData().getQueryParameter("class_id"));
        assertEquals("1", pdf.getData().getQueryParameter("type")); // class 12's current edition lists its type-1 books

        // A link with a cx parameter opens outside the app, carrying the original keywords as q
        // and the site restriction as gSite; the ampersand surviving in q shows the keywords were
        // encoded.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "https://studyhub.example/paid?x=1&cx=0107"));
        Uri paid = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("light & reflection", paid.getQueryParameter("q"));
        assertEquals("ncert.nic.in/textbook/pdf/", paid.getQueryParameter("gSite"));

        assertEquals("text/javascript", client.shouldInterceptRequest(web(activity), "https://x.example/pagead/ads.js").getMimeType());
        // The search page's own stylesheet and the book site's image pass through; only the ad
        // script is replaced.
        assertNull(client.shouldInterceptRequest(web(activity), "https://html.duckduckgo.com/html/style.css"));
        assertNull(client.shouldInterceptRequest(web(activity), "https://ncert.nic.in/downloads/cover.png"));
        // The unknown host and mailto link are consumed, yet the null check below shows that
        // neither they nor the about page started an activity; the about page loads in place.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "https://unknown.example/x"));
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "mailto:help@mail.example"));
        assertFalse(client.shouldOverrideUrlLoading(web(activity), "https://studyhub.example/about"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlineAsksToRetryAndLoadErrorsOfferRetryOrCancel() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is kept so it can be restored after the null network simulates being
        // offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        DeepSearchWebBrowser activity = open("light", "0");
        // Offline, nothing is loaded and a No Internet dialog appears; its negative button closes
        // the screen.
        assertNull(shadowOf(web(activity)).getLastLoadedUrl());
        MaterialDialog offline = dialog();
        assertEquals("No Internet", offline.getTitleView().getText().toString());
        offline.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        DeepSearchWebBrowser online = open("light", "0");
        WebViewClient client = shadowOf(web(online)).getWebViewClient();
        client.onPageStarted(web(online), "https://html.duckduckgo.com/html", null);
        // A load error shows a dialog titled with the error code, here Error -2, whose negative
        // button also closes the screen.
        client.onReceivedError(web(online), -2, "net::ERR_NAME_NOT_RESOLVED", "https://html.duckduckgo.com/html");
        MaterialDialog error = dialog();
        assertEquals("Error -2", error.getTitleView().getText().toString());
        error.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(online.isFinishing());
    }

    @Test
    public void adFreeHidesTheBanner() {
        AdEligibility.setAdFree(true);
        // When ad-free, the banner is GONE rather than merely invisible.
        assertEquals(View.GONE, open("light", "0").findViewById(R.id.adViewWB).getVisibility());
    }
}
