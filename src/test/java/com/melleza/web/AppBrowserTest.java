/*
 * Exercises the in-app browser that opens a scanned link, building it with a uri extra and calling
 * its WebViewClient directly. The first test checks which URLs the WebView keeps, which go to app
 * deep links or an external browser, and which requests are answered with a script instead of
 * being fetched. The second drives a load error into its retry dialog, then the menu's share
 * dialog, then a dialog whose positive button closes the screen. The helpers find the WebView and
 * return the latest dialog after idling the main looper.
 */
package com.melleza.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melleza.Adapters.AppBrowser;
import com.melleza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppBrowserTest {
    private static AppBrowser open(String uri) {
        // The link arrives in the uri extra; setup runs the lifecycle through resume, so the first
        // load has already begun when a test reads it.
        return Robolectric.buildActivity(AppBrowser.class, new Intent().putExtra("uri", uri)).setup().get();
    }

    private static WebView web(AppBrowser activity) {
        return activity.findViewById(R.id.qrBrowser);
    }

    private static MaterialDialog dialog() {
        // Dialogs are shown from posted work, so the main looper is idled before the latest dialog
        // is read.
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadsTheScannedLinkAndRoutesVideosBooksAndOtherSites() {
        AppBrowser activity = open("https://www.studyportal.example/epub/ncert/qr?id=12");
        assertEquals("https://www.studyportal.example/epub/ncert/qr?id=12", shadowOf(web(activity)).getLastLoadedUrl());
        // The subtitle shows Loading: followed by the link's host alone, with no scheme or path.
        assertEquals("Loading:www.studyportal.example", activity.getSupportActionBar().getSubtitle().toString());
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();

        // Returning false lets the WebView load the page itself.
        assertFalse(client.shouldOverrideUrlLoading(web(activity), "https://epathshala.nic.in/QR/?id=5"));
        // A YouTube watch link with an 11-character v parameter becomes an app deep link carrying
        // that id, type 1, time 0 and ref deepSearch, handled by VideoScheme.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "https://www.youtube.com/watch?v=abcdefghijk"));
        Intent videoLink = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.melleza.utils.deeplinks.VideoScheme", videoLink.resolveActivity(activity.getPackageManager()).getClassName());
        Uri video = videoLink.getData();
        assertEquals("philoid://ncert?video=abcdefghijk&type=1&time=0&ref=deepSearch", video.toString());

        // A PDF link becomes an ncert_pdf deep link whose q is the URL with its .pdf ending
        // removed.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "https://ncert.nic.in/textbook/pdf/lemh101.pdf"));
        Uri pdf = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("ncert_pdf", pdf.getHost());
        assertEquals("https://ncert.nic.in/textbook/pdf/lemh101", pdf.getQueryParameter("q"));

        // With no v parameter the watch link opens unchanged, with a custom-tabs session extra; an
        // unrouted site likewise opens outside.
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "https://www.youtube.com/watch?feature=share"));
        Intent noId = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?feature=share", noId.getDataString());
        assertTrue(noId.hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(client.shouldOverrideUrlLoading(web(activity), "https://nroer.gov.in/page"));
        assertEquals("https://nroer.gov.in/page", shadowOf(activity).getNextStartedActivity().getDataString());

        // A pagead script URL gets a JavaScript response in place of the real one; null for the
        // image means the WebView fetches it normally.
        assertEquals("text/javascript", client.shouldInterceptRequest(web(activity), "https://x.example/pagead/ads.js").getMimeType());
        assertNull(client.shouldInterceptRequest(web(activity), "https://www.studyportal.example/uploads/cover.png"));
    }

    @Test
    public void errorDialogRetriesTheLastPageAndMenuSharesIt() {
        AppBrowser activity = open("https://www.studyportal.example/epub/ncert/qr?id=12");
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        // Finishing page a and then failing on b makes a the page that the retry reloads.
        client.onPageStarted(web(activity), "https://www.studyportal.example/a", null);
        client.onPageFinished(web(activity), "https://www.studyportal.example/a");
        client.onReceivedError(web(activity), -6, "net::ERR_CONNECTION_REFUSED", "https://www.studyportal.example/b");
        MaterialDialog error = dialog();
        assertEquals("Error -6", error.getTitleView().getText().toString());
        error.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://www.studyportal.example/a", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(web(activity).getSettings().getJavaScriptEnabled());

        // The menu action asks first; confirming starts an intent that wraps, under EXTRA_INTENT,
        // a share of the last finished page as text.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_chrome));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.studyportal.example/a", share.getStringExtra(Intent.EXTRA_TEXT));

        // After page c starts, the positive button of the dialog then showing closes the screen.
        client.onPageStarted(web(activity), "https://www.studyportal.example/c", null);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }
}
