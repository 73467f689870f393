package com.melleza.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melleza.MainActivity;
import com.melleza.R;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.UrlOpener;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import base.BaseActivity;

public class DeepSearchWebBrowser extends BaseActivity {
    private WebView browserView;
    private AdView adView;
    /**
     * The URL that loadPage loads. onCreate, the keyword dialog and the fallback paths in
     * BrowserClient replace it.
     */
    String currentUrl = "https://studyhub.example";
    String keywords = "none";
    /**
     * onCreate turns "0" into "". The value is sent as class_id and parsed as a number when the
     * book type is chosen.
     */
    String classId = "0";
    /**
     * Sent as the "lr" parameter; set in onCreate from AppConfig.selectedFilter.
     */
    String langParam = "";
    /**
     * Sent as the "hl" parameter. MainActivity.gSearchLang replaces it unless that setting is
     * "user".
     */
    String locale = "";
    /**
     * Used in three places: as the "site:" term in the query, as as_sitesearch, and as gSite in
     * the studyhub redirect URLs.
     */
    String siteHost = "studyhub.example/epub/ncert/";
    /**
     * Compared with "google" to choose the label and the target of the "Try" button in the Not
     * Found dialog.
     */
    String searchEngine = "0";
    String pathSeparator = "/";

    /**
     * A new dialog is put here at each page start. It is dismissed when the page finishes, fails
     * or is intercepted.
     */
    MaterialDialog progressDialog;


    public class BrowserClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The dialog is closed before JavaScript is switched, so it does not stay on screen
            // after a successful load.
            if (DeepSearchWebBrowser.this.progressDialog != null) {
                DeepSearchWebBrowser.this.progressDialog.dismiss();
            }
            if ("true".equals(MainActivity.searchUseScript)) {
                DeepSearchWebBrowser.getWebView(DeepSearchWebBrowser.this).getSettings().setJavaScriptEnabled(true);
            } else {
                DeepSearchWebBrowser.getWebView(DeepSearchWebBrowser.this).getSettings().setJavaScriptEnabled(false);
            }

            // On a "/sorry/index" page the URL is rebuilt and reloaded. buildSearchUrl ignores the
            // engine name, so this reloads the same DuckDuckGo search.
            if (url.contains("/sorry/index")) {
                DeepSearchWebBrowser deepSearchWebBrowser = DeepSearchWebBrowser.this;
                deepSearchWebBrowser.currentUrl = DeepSearchWebBrowser.buildSearchUrlFor(deepSearchWebBrowser, "philoid");
                DeepSearchWebBrowser.reloadSearch(DeepSearchWebBrowser.this);
            } else if (("studyhub.example".equals(Uri.parse(url).getHost()) && !url.contains("rdr=")) || (!url.contains("as_q=") && ("www.google.co.in".equals(Uri.parse(url).getHost()) || "www.google.com".equals(Uri.parse(url).getHost())))) {
                DeepSearchWebBrowser.this.updateJavaScriptSetting();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Debug logging in this class is switched on by AppConfig.adsEnabled.
            if (AppConfig.adsEnabled) {
                Log.e("Script", "" + DeepSearchWebBrowser.getWebView(DeepSearchWebBrowser.this).getSettings().getJavaScriptEnabled());
            }
            DeepSearchWebBrowser deepSearchWebBrowser = DeepSearchWebBrowser.this;
            // Each page start creates its own dialog. Pressing its Cancel button closes the whole
            // activity, not just the load.
            deepSearchWebBrowser.progressDialog = new MaterialDialog.Builder(deepSearchWebBrowser).title("Searching...").content("FullText in 3500+ files..").cancelable(true).canceledOnTouchOutside(false).progress(true, 0).progressIndeterminateStyle(true).positiveText("Cancel").onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    if (materialDialog != null) {
                        materialDialog.dismiss();
                    }
                    DeepSearchWebBrowser.this.finish();
                }
            }).show();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Unlike the other callbacks this one does not check progressDialog for null, so it
            // expects onPageStarted to have run first.
            DeepSearchWebBrowser.this.progressDialog.dismiss();
            if ("true".equals(MainActivity.searchUseScript)) {
                DeepSearchWebBrowser.getWebView(DeepSearchWebBrowser.this).getSettings().setJavaScriptEnabled(true);
            } else {
                DeepSearchWebBrowser.getWebView(DeepSearchWebBrowser.this).getSettings().setJavaScriptEnabled(false);
            }
            // Retry calls loadPage again with the same currentUrl. Cancel closes the activity.
            new MaterialDialog.Builder(DeepSearchWebBrowser.this).title("Error " + errorCode).content(description).cancelable(false).canceledOnTouchOutside(false).positiveText("Retry").onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    materialDialog.dismiss();
                    DeepSearchWebBrowser.reloadSearch(DeepSearchWebBrowser.this);
                }
            }).negativeText("Cancel").onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    materialDialog.dismiss();
                    DeepSearchWebBrowser.this.finish();
                }
            }).show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String urlRequest) {

            // Any request whose URL has a word starting with "ads" (host, path or query) gets a stub
            // script body instead of going to the network. UTF-8 always exists, so the catch is
            // not expected to run.
            if (urlRequest.matches(".*\\bads.*") || urlRequest.contains("adsense")) {
                try {
                    if (AppConfig.adsEnabled) {
                        Log.e("Ads Blocked:", urlRequest);
                    }
                    // The stub body is a single JavaScript comment, whatever type of resource was
                    // asked for.
                    return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(("// script blocked").getBytes("UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Any other request goes to the network through the default handling.
            return super.shouldInterceptRequest(view, urlRequest);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (AppConfig.adsEnabled) {
                Log.e("OverRideUri:", url);
            }
            if (DeepSearchWebBrowser.this.progressDialog != null) {
                DeepSearchWebBrowser.this.progressDialog.dismiss();
            }
            String host = Uri.parse(url).getHost();
            int linkFound = 0;
            if ("true".equals(MainActivity.searchUseScript)) {
                DeepSearchWebBrowser.getWebView(DeepSearchWebBrowser.this).getSettings().setJavaScriptEnabled(true);
            } else {
                DeepSearchWebBrowser.getWebView(DeepSearchWebBrowser.this).getSettings().setJavaScriptEnabled(false);
            }
            // Page HTML handed back as a source:// URL; show search tips when nothing was found
            if (url.startsWith("source://")) {
                try {
                    String html = URLDecoder.decode(url, "UTF-8").substring(9);
                    // The tips dialog appears only for HTML shorter than 100 characters or for a
                    // page holding both parts of the English or Hindi no-results phrase. Any other
                    // source URL is consumed and nothing is shown.
                    if (html.length() < 100
                            || (html.contains("did not match any")
                            && html.contains("Your search"))
                            || (html.contains("से नहीं मिली")
                            && html.contains("आपकी खोज"))) {
                        String dailogTitle = "Not Found";
                        String dialogSugg  = "TIPS:\n" +
                                " • Make sure that all words are spelled correctly\n" +
                                " • Try different keywords\n" +
                                " • Try fewer keywords\n" +
                                " • Try more general keywords\n";
                        // The Hindi title and tips are used only when the filter is exactly
                        // "Hindi".
                        if (AppConfig.selectedFilter.equals("Hindi")) {
                            dailogTitle = "नहीं मिला";
                            dialogSugg = "सुझाव:\n" +
                                         " • जाँच लें कि सभी शब्दों की वर्तनी ठीक है\n" +
                                         " • दूसरे कीवर्ड डालकर देखें\n" +
                                         " • कम कीवर्ड डालकर देखें\n" +
                                         " \u2022 \u091c\u093c\u094d\u092f\u093e\u0926\u093e \u0938\u093e\u092e\u093e\u0928\u094d\u092f \u0915\u0940\u0935\u0930\u094d\u0921 \u0921\u093e\u0932\u0915\u0930 \u0926\u0947\u0916\u0947\u0902\n";
                        }
                        // The button names the other engine: "StudyHub" when searchEngine is
                        // "google", otherwise "google". This local hides the field of the same
                        // name.
                        String searchEngine = "google".equals(DeepSearchWebBrowser.this.searchEngine) ? "StudyHub" : "google";
                        new MaterialDialog.Builder(DeepSearchWebBrowser.this).title(dailogTitle).content(dialogSugg).cancelable(false).canceledOnTouchOutside(false).positiveText("Edit").onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                                DeepSearchWebBrowser.reopenKeywordDialog(DeepSearchWebBrowser.this);
                            }
                        }).negativeText("Try " + searchEngine).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                                // Both branches call buildSearchUrlFor, and it returns the same
                                // DuckDuckGo URL for any engine name, so the search is reloaded
                                // unchanged.
                                if ("google".equals(DeepSearchWebBrowser.this.searchEngine)) {
                                    DeepSearchWebBrowser deepSearchWebBrowser = DeepSearchWebBrowser.this;
                                    deepSearchWebBrowser.currentUrl = DeepSearchWebBrowser.buildSearchUrlFor(deepSearchWebBrowser, "philoid");
                                } else {
                                    DeepSearchWebBrowser deepSearchWebBrowser2 = DeepSearchWebBrowser.this;
                                    deepSearchWebBrowser2.currentUrl = DeepSearchWebBrowser.buildSearchUrlFor(deepSearchWebBrowser2, "google");
                                }
                                DeepSearchWebBrowser.reloadSearch(DeepSearchWebBrowser.this);
                            }
                        }).show();
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e("ViewSource", "Failed to decode source", e);
                }
                return true;
            }
            if(host != null && host.contains("duckduckgo")){

                if(url.contains("studyhub.") && AppInfo.isConnected(DeepSearchWebBrowser.this)){
                    UrlOpener.openUrl(DeepSearchWebBrowser.this, url, true);
                    return true;
                }
                return !url.matches("https?://html\\.duckduckgo\\.com/html/?");
            }
            // Google custom-search links go to the studyhub search page with the current keywords
            // and siteHost. When offline they are consumed and nothing opens.
            if (url.contains("&cx=0107") && url.contains("google.com/search?client")) {
                if (AppInfo.isConnected(DeepSearchWebBrowser.this)) {
                    UrlOpener.openUrl(
                            DeepSearchWebBrowser.this,
                            "https://studyhub.example/b?p=ncert&q=" + Uri.encode(DeepSearchWebBrowser.this.keywords) + "&gSite=" + DeepSearchWebBrowser.this.siteHost + "&utm=com.melleza.deepSearch&ref=moreGoogleSearch",
                            true
                    );
                }
                return true;
            }
            // Same redirect as above, but the whole tapped URL is appended as ref without
            // encoding.
            if (url.contains("&cx=0107") && url.contains("studyhub.example/paid")) {
                if (AppInfo.isConnected(DeepSearchWebBrowser.this)) {
                    UrlOpener.openUrl(
                            DeepSearchWebBrowser.this,
                            "https://studyhub.example/b?p=ncert&q=" + Uri.encode(DeepSearchWebBrowser.this.keywords) + "&gSite=" + DeepSearchWebBrowser.this.siteHost + "&utm=com.melleza.deepSearch&ref=" + url,
                            true
                    );
                }
                return true;
            }
            String filename;
            // Exercise pages open through UrlOpener. Links with "intent=0", or whose path is not
            // an epub, chapter or book path, load inside the WebView. Anything else is kept as a
            // book link.
            if ("studyhub.example".equals(host) || "www.studyhub.example".equals(host)) {
                if (Uri.parse(url).getPath().contains("/ncert/exercise/")) {
                    if (AppInfo.isConnected(DeepSearchWebBrowser.this)) {
                        UrlOpener.openUrl(DeepSearchWebBrowser.this, url, true);
                    }
                    return true;
                }
                if (url.contains("intent=0") || (!Uri.parse(url).getPath().contains("/epub/ncert/") && !Uri.parse(url).getPath().contains("/ncert/chapter/") && !Uri.parse(url).getPath().contains("/ncert/book/"))) {
                    return false;
                }
                filename = url;
                linkFound = 1;
            } else if ("api.studyhub.example".equals(host)) {
                if (!Uri.parse(url).getPath().contains("/epub/ncert")) {
                    return false;
                }
                filename = url.replace(".pdf", "");
                linkFound = 1;
            } else if ("ncert.nic.in".equals(host) || "www.ncert.nic.in".equals(host)) {
                filename = url.replace(".pdf", "");
                linkFound = 1;
            } else if ("www.google.co.in".equals(host) || "www.google.com".equals(host)) {
                if ("true".equals(MainActivity.searchUseScript)) {
                    DeepSearchWebBrowser.getWebView(DeepSearchWebBrowser.this).getSettings().setJavaScriptEnabled(true);
                } else {
                    DeepSearchWebBrowser.getWebView(DeepSearchWebBrowser.this).getSettings().setJavaScriptEnabled(false);
                }
                // A Google /url redirect whose q target points to ncert.nic.in or studyhub.example
                // is unwrapped to that target.
                if (Uri.parse(url).getPath().contains("/url") && (url.contains("?q=") || url.contains("&q="))
                        && (Uri.parse(url).getQueryParameter("q").contains("ncert.nic.in") || Uri.parse(url).getQueryParameter("q").contains("studyhub.example"))) {
                    filename = Uri.parse(url).getQueryParameter("q").replace(".pdf", "");
                    linkFound = 1;
                } else {
                    // Search and result pages load inside the WebView, but image searches
                    // ("&tbm=isch") do not. Other Google links go on with an empty filename and
                    // linkFound 0.
                    if (!url.contains("&tbm=isch") && ((!url.contains("nomo=1") && url.contains("search")) || (url.contains("search") && (url.contains("?start=") || url.contains("&start="))))) {
                        return false;
                    }
                    filename = "";
                }
            } else {
                // Links to any host not listed above are consumed and nothing is opened.
                return true;
            }

            // Without a book link the URL opens through UrlOpener when online. When offline,
            // control reaches the next branch, which returns true because linkFound is 0.
            if (linkFound == 0 && AppInfo.isConnected(DeepSearchWebBrowser.this)) {
                UrlOpener.openUrl(DeepSearchWebBrowser.this, url, true);
            } else {
                // Chapter links and unresolved links open as web pages instead of as PDFs.
                if (filename.contains("studyhub.example/ncert/chapter") || linkFound == 0) {
                    if (AppInfo.isConnected(DeepSearchWebBrowser.this)) {
                        UrlOpener.openUrl(DeepSearchWebBrowser.this, url, true);
                    }
                    return true;
                }
                // The book list shows the type-1 books of classes above 7 in edition "2" (BookDatabase.searchBooks).
                String bookType = "2".equals(AppConfig.selectedStandard) && !"".equals(DeepSearchWebBrowser.this.classId)
                        && Integer.parseInt(DeepSearchWebBrowser.this.classId) > 7 ? "1" : "" + AppConfig.selectedStandard;
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("philoid")
                        .authority("ncert_pdf")
                        .appendPath("epub")
                        .appendPath("ncert")
                        .appendPath("pdf")
                        .appendQueryParameter("q", filename)
                        .appendQueryParameter("type", bookType)
                        .appendQueryParameter("class_id", DeepSearchWebBrowser.this.classId)
                        .appendQueryParameter("ref", "deepSearch");
                if (AppConfig.adsEnabled) {
                    Log.e("Intent", "" + builder.build().toString());
                }
                Intent showIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.build().toString()));
                // If no installed activity can handle the philoid URL, this activity closes.
                if (showIntent.resolveActivity(DeepSearchWebBrowser.this.getPackageManager()) != null) {
                    view.getContext().startActivity(showIntent);
                } else {
                    Log.d("DeepSearch", "Cannot Handle this intent");
                    DeepSearchWebBrowser.this.finish();
                }
            }
            return true;
        }
    }

    private void loadPage() {
        // When offline nothing loads. A dialog offers Retry, which runs loadPage again, or Exit,
        // and a toast is shown as well.
        if (!AppInfo.isConnected(this)) {
            new MaterialDialog.Builder(this).title("No Internet").content("Please make sure you have working Internet Connection.").cancelable(false).canceledOnTouchOutside(false).positiveText("Retry").onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    materialDialog.dismiss();
                    DeepSearchWebBrowser.reloadSearch(DeepSearchWebBrowser.this);
                }
            }).negativeText("Exit").onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                    materialDialog.dismiss();
                    DeepSearchWebBrowser.this.finish();
                }
            }).show();
            Toast.makeText(DeepSearchWebBrowser.this, "Check Data Connection!", Toast.LENGTH_SHORT).show();
            return;
        }
        // JavaScript is turned on for studyhub and DuckDuckGo hosts and off for Google. For any
        // other host it is turned off and the page is not loaded at all.
        if (Uri.parse(this.currentUrl).getHost().contains("studyhub.example")) {
            this.browserView.getSettings().setJavaScriptEnabled(true);
        } else if ("www.google.co.in".equals(Uri.parse(this.currentUrl).getHost()) || "www.google.com".equals(Uri.parse(this.currentUrl).getHost())) {
            this.browserView.getSettings().setJavaScriptEnabled(false);
        }else if(!Uri.parse(this.currentUrl).getHost().contains("duckduckgo")){
            this.browserView.getSettings().setJavaScriptEnabled(false);
            return;
        }else{
            this.browserView.getSettings().setJavaScriptEnabled(true);
        }
        this.browserView.loadUrl(this.currentUrl);
    }

    private void showKeywordDialog() {
        // The input starts with the current keywords, and the dialog applies a 5 to 500 character
        // range with red as its out-of-range colour. Cancel only dismisses the dialog.
        new MaterialDialog.Builder(this).title("Edit Keywords").cancelable(false).canceledOnTouchOutside(false).inputRangeRes(5, 500, R.color.red_400).inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES).input("What to search? - (Keywords)", keywords, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog materialDialog, CharSequence str) {
                // The new keywords are stored before the URL is rebuilt, because buildSearchUri
                // reads the field.
                DeepSearchWebBrowser.this.keywords = "" + str;
                DeepSearchWebBrowser deepSearchWebBrowser = DeepSearchWebBrowser.this;
                deepSearchWebBrowser.currentUrl = DeepSearchWebBrowser.buildSearchUrlFor(deepSearchWebBrowser, deepSearchWebBrowser.searchEngine);
                DeepSearchWebBrowser.reloadSearch(DeepSearchWebBrowser.this);
                materialDialog.dismiss();
            }
        }).positiveText("search").negativeText("Cancel").onNegative((materialDialog, dialogAction) -> materialDialog.dismiss()).show();
    }

    /**
     * Static entry points that let the inner client and the dialog callbacks reach private
     * members.
     */
    static void reloadSearch(DeepSearchWebBrowser browser) {
        browser.loadPage();
    }

    static WebView getWebView(DeepSearchWebBrowser browser) {
        return browser.browserView;
    }

    static void reopenKeywordDialog(DeepSearchWebBrowser browser) {
        browser.showKeywordDialog();
    }

    private void trackSearch(String eventName) {
    }

    private Uri.Builder buildSearchUri() {
        Uri.Builder builder = new Uri.Builder();
        // For example, keywords "photosynthesis" with siteHost "ncert.nic.in/textbook/pdf/" give
        // q="photosynthesis site:ncert.nic.in/textbook/pdf/". Empty lr and hl values are still
        // added as empty parameters.
        builder.scheme("https")
                .authority("html.duckduckgo.com")
                .appendPath("html")
                .appendQueryParameter("q", keywords + " site:" + siteHost)
                .appendQueryParameter("lr", langParam)
                .appendQueryParameter("as_qdr", "all")
                .appendQueryParameter("as_sitesearch", siteHost)
                .appendQueryParameter("nomo", "0")
                .appendQueryParameter("hl", locale);
        return builder;
    }

    // Every engine name leads to the DuckDuckGo HTML search
    private String buildSearchUrl(String engine) {
        return buildSearchUri().build().toString();
    }

    /**
     * Used by BrowserClient and the keyword dialog. The engine argument is passed on but does not
     * affect the result.
     */
    static String buildSearchUrlFor(DeepSearchWebBrowser browser, String searchEngine) {
        return browser.buildSearchUrl(searchEngine);
    }


    private void onEditKeyClick(View v) {
        showKeywordDialog();
    }

    /**
     * BrowserClient calls this after certain pages finish. It applies the same rule as the
     * client's own switches.
     */
    public void updateJavaScriptSetting() {
        if ("true".equals(MainActivity.searchUseScript)) {
            this.browserView.getSettings().setJavaScriptEnabled(true);
        } else {
            this.browserView.getSettings().setJavaScriptEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_web_browser);
        Intent intent = getIntent();
        // A missing "keywords" extra leaves keywords as null.
        this.keywords = intent.getStringExtra("keywords");
        // The "class_id" extra must be present; its value is turned into a string with toString().
        this.classId = intent.getExtras().get("class_id").toString();
        if ("English".equals(AppConfig.selectedFilter)) {
            this.langParam = "lang_en";
            this.locale = "en-IN";
        } else if ("Hindi".equals(AppConfig.selectedFilter)) {
            this.langParam = "lang_hi";
            this.locale = "hi-IN";
        } else {
            this.langParam = "";
            this.locale = "";
        }
        // Any gSearchLang value other than "user" overrides the locale taken from the language
        // filter.
        if (!"user".equals(MainActivity.gSearchLang)) {
            this.locale = MainActivity.gSearchLang;
        }
        // Class "0" means no particular class, so classId and pathSeparator are cleared.
        if ("0".equals(this.classId)) {
            this.classId = "";
            this.pathSeparator = "";
        }
        // The gSearchSite setting "philoid" takes priority. Otherwise standard "1" searches
        // ncert.nic.in/ncerts/l/ and any other standard searches ncert.nic.in/textbook/pdf/.
        if ("philoid".equals(MainActivity.gSearchSite)) {
            this.siteHost = "studyhub.example/ncert/";
        } else if ("1".equals(AppConfig.selectedStandard)) {
            this.siteHost = "ncert.nic.in/ncerts/l/";
        } else {
            this.siteHost = "ncert.nic.in/textbook/pdf/";
        }
        this.browserView = (WebView) findViewById(R.id.appBrowser);
        this.browserView.clearCache(true);
        this.browserView.setLongClickable(false);
        this.browserView.setVerticalScrollBarEnabled(false);
        this.browserView.setHorizontalScrollBarEnabled(false);
        WebSettings browserSettings = this.browserView.getSettings();
        if (AppConfig.adsEnabled) {
            Log.e("UserAgent:", browserSettings.getUserAgentString());
        }
        // File and content access are switched off and pages are always loaded from the network,
        // not the cache. DOM storage stays on.
        browserSettings.setAllowUniversalAccessFromFileURLs(false);
        browserSettings.setAllowFileAccessFromFileURLs(false);
        browserSettings.setAllowContentAccess(false);
        browserSettings.setAllowFileAccess(false);
        browserSettings.setDomStorageEnabled(true);
        browserSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        browserSettings.setSaveFormData(false);
        browserSettings.setBlockNetworkImage(false);
        browserSettings.setBlockNetworkLoads(false);
        if (Build.VERSION.SDK_INT >= 24) {
            // A value of 0 hides none of the text-selection menu items; this call is made only on
            // API level 24 and above.
            browserSettings.setDisabledActionModeMenuItems(0);
        }
        browserSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        browserSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        browserSettings.setSupportMultipleWindows(false);
        // JavaScript starts enabled, and loadPage then sets it for the host of currentUrl.
        browserSettings.setJavaScriptEnabled(true);
        this.browserView.setWebViewClient(new BrowserClient());
        // The first search is the DuckDuckGo URL, because MainActivity.searchFirst is ignored by
        // buildSearchUrl.
        this.currentUrl = buildSearchUrl(MainActivity.searchFirst);
        if (AppConfig.adsEnabled) {
            Log.e("url", this.currentUrl);
            // Remote debugging of WebView contents is tied to the same flag as the debug logs.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        loadPage();
        DeepSearchWebBrowser browser = this;
        ((FloatingActionButton) findViewById(R.id.editKey)).setOnClickListener(view -> browser.onEditKeyClick(view));
        this.adView = (AdView) findViewById(R.id.adViewWB);
        // The banner loads only for users who are not ad-free. It is also hidden for premium users
        // when AppConfig.adsEnabled is set.
        boolean adsDisabled = AdEligibility.isAdFree();
        if (!adsDisabled) {
            loadAdBanner();
        }
        if ((AppConfig.adsEnabled && AppConfig.premiumUser) || adsDisabled) {
            this.adView.setVisibility(View.GONE);
        }

        FirebaseAnalytics.getInstance(DeepSearchWebBrowser.this);
        trackSearch("DeepSearch/" + this.classId + "/");
    }

    private void loadAdBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
    }


    @Override
    protected void onDestroy() {
        WebView webView = this.browserView;
        if (webView != null) {
            // The WebView is taken out of the layout and blanked before it is destroyed. Removing
            // its client first stops callbacks from reaching this closing activity.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(this.browserView);
            }
            this.browserView.removeAllViews();
            this.browserView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            this.browserView.stopLoading();
            this.browserView.setWebViewClient(null);
            this.browserView.destroy();
            this.browserView = null;
        }
        AdView adView2 = this.adView;
        if (adView2 != null) {
            adView2.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // browserView is used without a null check because onCreate always assigns it before the
        // first pause.
        this.browserView.onPause();
        AdView adView2 = this.adView;
        if (adView2 != null) {
            adView2.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.browserView.onResume();
        // Form data and focus are cleared on every resume, as well as resuming the banner.
        this.browserView.clearFormData();
        this.browserView.clearFocus();
        AdView adView2 = this.adView;
        if (adView2 != null) {
            adView2.resume();
        }
    }

}
