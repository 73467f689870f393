/*
 * An in-app browser activity that loads the URL from its launching intent, stubs out ad requests,
 * and decides link by link whether a page stays in the WebView, goes to UrlOpener, or becomes a
 * deep-link intent for a video or PDF viewer. onCreate configures the WebView and attaches the
 * inner client. It then calls checkConnectionAndLoad, which either shows a no-connection dialog or
 * loads the current url. The client and the activity share the url and progressDialog fields: each
 * page start opens a fresh loading dialog, and a page finish or an error dismisses it. Lifecycle
 * methods forward pause, resume and destroy to the WebView, and the back key walks its history
 * before closing.
 */
package com.melleza.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melleza.MainActivity;
import com.melleza.R;
import com.afollestad.materialdialogs.MaterialDialog;
import app.ads.UrlOpener;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppBrowser extends AppCompatActivity {
    private WebView webView;
    FirebaseAnalytics analytics;

    /**
     * Page to load. onCreate replaces this default with the "uri" extra, and onPageFinished
     * replaces it with each finished page, so a later checkConnectionAndLoad reloads the last
     * finished page.
     */
    String url = "https://www.studyportal.example";
    /**
     * Holds only the dialog from the most recent page start; each onPageStarted overwrites it, so
     * later dismiss calls reach just that latest dialog.
     */
    MaterialDialog progressDialog;

    final String youtubeUrlRegex;
    final String[] videoIdRegexes;

    public AppBrowser() {
        youtubeUrlRegex = "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/";
        videoIdRegexes = new String[]{"\\?vi?=([^&]*)", "watch\\?.*v=([^&]*)", "(?:embed|vi?)/([^/?]*)", "^([A-Za-z0-9\\-]*)"};
    }

    /**
     * Inner, not static, so its callbacks can use the activity's fields, dialogs and
     * getSupportActionBar directly.
     */
    public class AppBrowserWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            super.onPageStarted(webView, str, bitmap);
            if (MainActivity.DEBUG)
                Log.e("Script",AppBrowser.this.webView.getSettings().getJavaScriptEnabled()+"");

            getSupportActionBar().setSubtitle("Loading:"+ Uri.parse(str).getHost());
            MaterialDialog.Builder builder = new MaterialDialog.Builder(AppBrowser.this);
            builder.title("Loading...");
            builder.content("Please Wait. Fetching Data.");
            // The dialog's own Cancel button or back can close it, but touches outside it cannot;
            // progress(true, 0) makes it an indeterminate spinner.
            builder.cancelable(true);
            builder.canceledOnTouchOutside(false);
            builder.progress(true, 0);
            builder.progressIndeterminateStyle(true);
            builder.positiveText("Cancel");
            // The callback receives the client itself, not the activity.
            builder.onPositive(new CancelLoadingCallback(this));
            progressDialog = builder.show();
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            super.onPageFinished(webView, str);
            // Stores the URL reported as finished, so a reload or share acts on the page actually
            // shown.
            url = str;
            getSupportActionBar().setTitle(webView.getTitle());
            getSupportActionBar().setSubtitle(Uri.parse(str).getHost());
            MaterialDialog dialog = progressDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView webView, int i, String str, String str2) {
            super.onReceivedError(webView, i, str, str2);
            progressDialog.dismiss();
            // Scripts stay off after an error until checkConnectionAndLoad turns them back on
            // before its next load.
            AppBrowser.this.webView.getSettings().setJavaScriptEnabled(false);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(AppBrowser.this);
            StringBuilder sb = new StringBuilder();
            sb.append("Error");
            sb.append(" ");
            sb.append(i);
            // The title carries the WebView error code, e.g. code -2 gives "Error -2".
            builder.title(sb.toString());
            builder.content(str);
            // Not cancelable, so the user must pick Retry or Cancel.
            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
            builder.positiveText("Retry");
            builder.onPositive(new ErrorRetryCallback(this));
            builder.negativeText("Cancel");
            builder.onNegative(new ErrorCancelCallback(this));
            builder.show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String str) {
            // Every request whose URL has a word starting with "ads", in the host, path or query,
            // is stubbed.
            if (str.matches(".*\\bads.*") || str.contains("adsense")) {
                // The contains check also catches "adsense" when a letter directly precedes it,
                // where the regex finds no word boundary. The stub is served as text/javascript
                // whatever the resource type, so blocked scripts run as an empty comment. UTF-8 is
                // always supported, so the catch exists only because getBytes declares the checked
                // exception.
                try {
                    if(MainActivity.DEBUG)
                        Log.e("Ads Blocked:",""+str);
                    return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream("// script blocked".getBytes("UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // The default returns null, which lets the WebView fetch the resource normally.
            return super.shouldInterceptRequest(webView, str);
        }


        /**
         * Returning false lets the WebView load the URL itself; returning true means the URL was
         * handled here and the WebView stays on its current page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(MainActivity.DEBUG)
                Log.e("OverRideUri:",""+url);
            String path="";
            // Any loading dialog is dismissed first, since many branches below hand the URL
            // elsewhere instead of loading it.
            if(progressDialog!=null)
                progressDialog.dismiss();
            String host = Uri.parse(url).getHost();
            // Branch order matters: substring checks run before host checks, so a URL from a
            // listed host that also matches an earlier substring is routed by that earlier branch.
            if(url.contains("youtube.com/watch") || url.contains("youtu.be/")){
                // Example: "youtu.be/abc123?t=5" yields "abc123"; the id stops at the first '?',
                // '&' or '#'.
                String vId = extractYouTubeId(url);
                if(MainActivity.DEBUG)
                    Log.e("vId-youtube:",vId);
                // extractYouTubeId signals no match with the literal string "null", not a null
                // reference.
                if("null".equals(vId))
                    UrlOpener.openUrl(AppBrowser.this,url,true);
                else {
                    // Builds a custom-scheme video deep link with the id, type 1, time 0 and a ref
                    // tag. resolveActivity checks that some app accepts it before starting it;
                    // otherwise the original URL goes to UrlOpener.
                    Uri.Builder b = new Uri.Builder();
                    b.scheme("philoid")
                            .authority("ncert")
                            .appendQueryParameter("video", "" + vId)
                            .appendQueryParameter("type", "1")
                            .appendQueryParameter("time", "0")
                            .appendQueryParameter("ref", "deepSearch");
                    if(MainActivity.DEBUG)
                        Log.e("Intent",""+b.build().toString());
                    Intent parsedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(b.build().toString()));
                    if (parsedIntent.resolveActivity(getPackageManager()) != null) {
                        view.getContext().startActivity(parsedIntent);
                    } else {
                        if(MainActivity.DEBUG)
                            Log.d("DeepSearch", "Cannot Handle this intent");
                        UrlOpener.openUrl(AppBrowser.this,url,true);
                    }
                }
                // Both outcomes return true, so the WebView never loads the video page itself.
                return true;
            }
            else if(url.contains("epathshala.nic.in/QR/?id=") || url.contains("studyportal.example/epub/ncert/qr") || url.contains("epathshala.ncert.org.in/topic.php?id=")){
                // These QR and topic pages are the only ones loaded inside the WebView without a
                // host check.
                return false;
            }
            else if(url.contains("&cx=0107") && url.contains("studyportal.example/paid")){
                // The original URL is appended as the ref of a search URL. When offline nothing
                // opens, but true is still returned, so the WebView stays put.
                if(isNetworkConnected())
                    UrlOpener.openUrl(AppBrowser.this,"https://www.studyportal.example/b?p=ncert&q=qrscan&gSite=qrscan&utm=com.melleza.appbrowser&ref="+url,true);
                return true;
            }
            else if ("www.studyportal.example".equals(host)) {
                // On the main site, only /epub/ncert/ paths become PDF deep links; "intent=0" in
                // the URL opts out and keeps the page in the WebView.
                if(url.contains("intent=0")||!Uri.parse(url).getPath().contains("/epub/ncert/"))
                    return false;
                path = url;
            }
            else if ("api.studyportal.example".equals(host)) {
                if(!Uri.parse(url).getPath().contains("/epub/ncert"))
                    return false;
                // replace removes every ".pdf" occurrence, e.g. a path ending "ch1.pdf" is passed
                // on ending "ch1".
                path = url.replace(".pdf","");
            }
            else if ("ncert.nic.in".equals(host) || "www.ncert.nic.in".equals(host)) {
                // On the textbook host, only the two listed path kinds become PDF deep links; any
                // other page leaves through UrlOpener.
                if(!url.contains("ncert.nic.in/ncerts/l/") && !url.contains("ncert.nic.in/textbook/pdf/")) {
                    if(MainActivity.DEBUG)
                        Log.d("DeepSearch", "Cannot Handle this intent");
                    UrlOpener.openUrl(AppBrowser.this,url,true);
                    return true;
                }
                path = url.replace(".pdf","");
            }
            else if ("nroer.gov.in".equals(host) || "www.nroer.gov.in".equals(host)) {
                if(MainActivity.DEBUG)
                    Log.d("FullScreen Nroer",""+url);
                UrlOpener.openUrl(AppBrowser.this,url,true);
                return true;
            }
            else{
                    // Any host not matched above is opened through UrlOpener and is never loaded
                    // in this WebView.
                    if(MainActivity.DEBUG)
                        Log.d("DeepSearch", "Cannot Handle this intent");
                    UrlOpener.openUrl(AppBrowser.this,url,true);

                return true;
            }

            // Reached only from the three host branches that set path. The path travels as the q
            // query parameter, which Uri.Builder encodes, alongside fixed type, class_id and ref
            // values.
            Uri.Builder b = new Uri.Builder();
            b.scheme("philoid").
                    authority("ncert_pdf").
                    appendPath("epub").
                    appendPath("ncert").
                    appendPath("pdf")
                    .appendQueryParameter("q",""+path)
                    .appendQueryParameter("type","1")
                    .appendQueryParameter("class_id","0")
                    .appendQueryParameter("ref","deepSearch");
            if(MainActivity.DEBUG)
                Log.e("Intent",""+b.build().toString());
            Intent parsedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(b.build().toString()));
            if (parsedIntent.resolveActivity(getPackageManager()) != null) {
                view.getContext().startActivity(parsedIntent);
            } else {
                // When no app accepts the PDF link, the activity closes rather than falling back
                // to UrlOpener as the video branch does.
                Log.d("DeepSearch", "Cannot Handle this intent");
                finish();
            }

            return true;
        }
    }

    private boolean isNetworkConnected() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Check network connection and load the url
     */
    final void checkConnectionAndLoad() {

        // First, check we have any sort of connectivity

        if (!isNetworkConnected()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title("No Internet");
            builder.content("Please make sure you have working Internet Connection.");
            // The dialog cannot be dismissed without choosing Retry or Exit; a toast repeats the
            // warning.
            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
            builder.positiveText("Retry");
            builder.onPositive(new RetryConnectionCallback(this));
            builder.negativeText("Exit");
            builder.onNegative(new ExitCallback(this));
            builder.show();
            Toast.makeText(this, "Check Data Connection!", Toast.LENGTH_SHORT).show();
        } else {
            getSupportActionBar().setSubtitle("Loading:"+ Uri.parse(url).getHost());
            // Re-enables the JavaScript that onReceivedError turns off, so each load here starts
            // with scripts on.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super finishes the activity first; the override then swaps in the slide-down exit
        // animation.
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_app_browser);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        url = getIntent().getStringExtra("uri");
        webView = (WebView) findViewById(R.id.qrBrowser);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        // Remote debugging is enabled only on API 19 and up, where the method exists, and only in
        // debug builds.
        if (Build.VERSION.SDK_INT >= 19 && MainActivity.DEBUG)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // File and content URLs are all disallowed, so pages can reach only network resources.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with clearCache(true) below, every page and resource comes fresh from the
        // network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(false);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setSupportMultipleWindows(false);
        if(MainActivity.DEBUG)
            Log.e("UserAgent:",settings.getUserAgentString());
        // The client is attached before the first load, so the loading dialog, ad stubbing and
        // link routing apply from the very first page.
        webView.setWebViewClient(new AppBrowserWebClient());
        webView.clearCache(true);
        webView.setLongClickable(false);
        if(MainActivity.DEBUG)
        Log.e("url",url);
        checkConnectionAndLoad();
        analytics =  FirebaseAnalytics.getInstance(this);
        // Starts a BackgroundTask tagged "QR_Scan" on every creation of this activity.
        startBackgroundTask("QR_Scan");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        WebView webView = this.webView;
        if (webView != null) {
            // The WebView is detached from its parent before teardown. A blank page, stopLoading
            // and a null client keep later page callbacks from reaching dialog code on a finishing
            // activity; the field is then nulled.
            ViewGroup viewGroup = (ViewGroup) webView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(this.webView);
            }
            this.webView.removeAllViews();
            this.webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            this.webView.stopLoading();
            this.webView.setWebViewClient(null);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Only back-key down events are handled here; all other keys and actions get the default
        // handling.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || i != KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(i, keyEvent);
        // Back walks the WebView history first and closes the activity only from the first page.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            // The toolbar Up button goes through onBackPressed, so it gets the slide-down
            // animation.
            onBackPressed();
            return true;
        } else if (itemId != R.id.action_chrome)
            return super.onOptionsItemSelected(menuItem);
        else {
            // The menu action offers sharing the link or opening it in another browser; both
            // callbacks receive the activity.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.title("Share / inChrome");
            builder.content("Share link with friends \n or\nOpen in another Browser");
            builder.positiveText("SHARE");
            builder.onPositive(new ShareLinkCallback(this));
            builder.negativeText("In Chrome");
            builder.onNegative(new OpenInChromeCallback(this));
            builder.show();
            return true;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarding pause and resume stops and restarts the WebView's own processing along with
        // the activity.
        this.webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
        // Form data is cleared on each resume, consistent with setSaveFormData(false) in onCreate.
        this.webView.clearFormData();
        this.webView.clearFocus();
    }

    private String extractYouTubeId(String url)
    {
        // The lookbehind requires one of four prefixes directly before the id. For example,
        // "watch?v=xyz&list=1" gives "xyz", but "watch?feature=a&v=xyz" has no "watch?v=" and so
        // gives no match.
        String pattern = "(?<=youtu.be/|watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);
        if(matcher.find()){
            return matcher.group();
        } else{
            // Callers compare against this literal "null" string to detect a missing id.
            return "null";
        }
    }

    /**
     * Starts the background task for the given type.
     * @param type
     */
    private void startBackgroundTask(String type) {
        // The activity is passed as context along with the type tag.
        BackgroundTask task = new BackgroundTask(AppBrowser.this, type);
        task.start();
    }

}
