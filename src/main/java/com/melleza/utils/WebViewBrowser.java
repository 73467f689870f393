/*
 * In-app browser screen that loads the "url" extra into a WebView with JavaScript and DOM storage
 * enabled, and can show an adaptive banner when asked. ProgressChromeClient and
 * BrowserWebViewClient drive the progress bar. BrowserWebViewClient also decides, per navigation,
 * whether to stay in the WebView or hand off to an external app, a custom tab or YtActivity, and
 * replaces failed loads with a local error page. Two JavaScript bridges let pages finish the
 * activity and, only in aiMode, open the share sheet through a navigator.share polyfill injected
 * after each page load. Back steps through WebView history before leaving.
 */
package com.melleza.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.melleza.R;
import com.melleza.activity.YtActivity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.UrlOpener;

import base.BaseActivity;

public class WebViewBrowser extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private AdView adView;
    /**
     * Set once in onCreate from the start URL; read by ShareInterface.share and by onPageFinished
     * on every later page.
     */
    private boolean aiMode = false;
    private FrameLayout adContainer;


    public class CloseInterface {
        private Activity activity;

        public CloseInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void closeActivity() {
            // Close the activity
            activity.finish();
        }
    }

    /**
     * Exposed as "AndroidShare"; besides sharing it offers the same closeActivity call as
     * CloseInterface.
     */
    public class ShareInterface {
        private Activity activity;

        public ShareInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void closeActivity() {
            // Close the activity
            activity.finish();
        }

        @JavascriptInterface
        public void share(String title, String text, String url) {
            // Outside aiMode, share calls from any page do nothing.
            if(!aiMode) return;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            if (title != null) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            // Text and URL are joined by a newline, e.g. text "Read" and url "u" give "Read\nu";
            // with both null, no EXTRA_TEXT is set.
            if (text != null && url != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
            } else if (text != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else if (url != null) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            }
            activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first and leaves the activity only when none remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_browser);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Banner is off unless the caller passes showAd=true.
        boolean adEnabled = getIntent().getBooleanExtra("showAd",false);

        // Block screenshots for protected content
        if (url.contains("acme.example/audio/") || url.contains("acme.example/exams/"))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        webView = findViewById(R.id.webViewBrowser);
        progressBar = findViewById(R.id.progressBar);

        webView.setBackgroundColor(Color.BLACK);

        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are accepted for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        WebViewClient webViewClient = new BrowserWebViewClient(this);
        WebChromeClient webChromeClient = new ProgressChromeClient(this.progressBar);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("NCERT Books A/v" + AppInfo.getVersionName(WebViewBrowser.this));
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every load fetch from the network instead of the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Remote debugging of the WebView is turned on only in debuggable builds.
        int flags = getApplicationInfo().flags;
        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // Bridges are added before loadUrl because an added interface only becomes visible to
        // script from the next page load.
        webView.addJavascriptInterface(new ShareInterface(this), "AndroidShare");
        webView.addJavascriptInterface(new CloseInterface(this), "AndroidInterface");
        // The AI page is detected by substring, so any URL containing that text also enables
        // sharing.
        if (url.contains("acme-app.example/ai"))
            this.aiMode = true;

        if (AppConfig.adsEnabled)
            Log.e("loading..", url);
        webView.loadUrl(url);

        adContainer = findViewById(R.id.adViewWeb);


        // Banner ad
        if (adEnabled && !AdEligibility.isAdFree()) {
            // Posting defers the load until after layout, when adContainer has a measured width
            // for getAdSize.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    loadBannerAd();
                }
            });

        } else adContainer.setVisibility(View.GONE);


    }

    /**
     * Width falls back from the measured container, to window bounds (API 30+), to display
     * metrics; e.g. 1080 px at density 2.625 gives 411 dp.
     */
    private AdSize getAdSize() {
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        float density = outMetrics.density;
        float adWidthPixels =
                adContainer.getWidth() > 0
                        ? adContainer.getWidth()
                        : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        ? getWindowManager().getCurrentWindowMetrics().getBounds().width()
                        : outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

    }

    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // Clearing first keeps only one AdView in the container if loading runs again.
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        // Request ad
        Bundle extras = new Bundle();
        // The "collapsible" extra with value "top" requests AdMob's collapsible banner format.
        extras.putString("collapsible", "top");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        adView.loadAd(adRequest);
    }


    @Override
    public void onDestroy() {
        // AdView lifecycle follows the activity: destroy and pause before super, resume after it.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Call the superclass method first
        super.onResume();
        if (adView != null)
            adView.resume();
    }


    private class ProgressChromeClient extends WebChromeClient {
        private ProgressBar progressBar;

        public ProgressChromeClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Update the progress bar with newProgress (0-100)
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                // If the progress bar is hidden, make it visible
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
        }
    }

    private class BrowserWebViewClient extends WebViewClient {

        private Context context;

        public BrowserWebViewClient(Context context) {

            this.context = context;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hide the progress bar when the page is loaded
            applyProgressVisibility(View.GONE);

            // The polyfill is only added when the page lacks navigator.share. It forwards the call
            // to AndroidShare.share and resolves immediately, without waiting for the chooser. It
            // is injected after each page because script state resets on navigation.
            if (aiMode) {
                String js = "if (!navigator.share) { navigator.share = function(data) { AndroidShare.share(data.title, data.text, data.url); return Promise.resolve(); }; console.log('navigator.share polyfill injected'); }";
                view.evaluateJavascript(js, result -> Log.e("Polyfill", "Injection result: " + result));
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Show the progress bar when the page starts loading

            applyProgressVisibility(View.VISIBLE);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            applyProgressVisibility(View.GONE);

            // Stays empty only if encoding throws, and UTF-8 is a charset every Java platform must
            // support.
            String u = "";
            try {
                u = URLEncoder.encode(failingUrl, "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            // The failing URL is percent-encoded, e.g. "a b/c" becomes "a+b%2Fc", but the
            // description is inserted as given.
            view.loadUrl("file:///android_asset/void.html?&" + "d=" + description + "&" + "u=" + u + "&" + "e=" + errorCode);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            if (AppConfig.adsEnabled) {
                Log.e("loading..", url);
                Log.e("Agent..", webView.getSettings().getUserAgentString());
            }

            // Only file URLs and URLs with a host are routed below; hostless URLs such as
            // "mailto:a" fall through and are blocked.
            if ((url.startsWith("file://") || request.getUrl().getHost() != null)) {

                // Checks run in order and the first match wins; payment links and the
                // "browser=chrome" or "inapp=0" markers open in an external app.
                if (url.contains("instamojo.com/") || url.contains("imjo.in/") || url.contains("razorpay.com/") || url.contains("rzp.io/") || url.contains("browser=chrome") || url.contains("inapp=0")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    return true;
                } else if (url.contains("browser=custom_tab")) {
                    UrlOpener.openUrl(WebViewBrowser.this, url, true);
                    return true;
                } else if (request.getUrl().toString().contains("acme://ncert?video=")) {
                    Intent i = new Intent(WebViewBrowser.this, YtActivity.class);
                    i.putExtra("v", extractVideoId(request.getUrl().toString()));
                    startActivity(i);
                    return true;
                } else if (url.contains("play.google.com/")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(WebViewBrowser.this, "Failed to load URL with scheme:" + request.getUrl().getScheme(), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if (request.getUrl().getScheme().equals("http") || request.getUrl().getScheme().equals("https")) {
                    return super.shouldOverrideUrlLoading(view, request);
                } else {
                    // Any other scheme with a host goes to an external handler, with the same
                    // toast if none exists.
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(WebViewBrowser.this, "Failed to load URL with scheme:" + request.getUrl().getScheme(), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            }

            // Returning true cancels the navigation in the WebView.
            return true;
        }
    }

    /**
     * Null check guards callbacks that might arrive before onCreate has set progressBar.
     */
    private void applyProgressVisibility(int visibility) {
        if (progressBar != null) progressBar.setVisibility(visibility);
    }

    // Helper method to extract the video ID from the URL
    public static String extractVideoId(String urlString) {
        try {
            URI uri = new URI(urlString);
            String[] segments = uri.getQuery().split("&");

            for (String seg : segments) {
                if (seg.startsWith("video=")) {
                    // Six characters skip the "video=" prefix.
                    return seg.substring(6);  // Extract the video ID from the 'video=' parameter
                }
            }
        } catch (URISyntaxException e) {
            System.out.println("Invalid URL format.");
        }
        return "INVALID";  // If 'video' parameter is not found or an error occurs
    }
}
