/*
 * Hosts a WebView that shows a book's question-and-answer page from a bundled HTML asset. onCreate
 * reads the book details from the launching Intent and records the signed-in user in
 * MainActivity's static fields. It builds the page URL from those values and also starts
 * LoadChaptersTask, which turns the book's chapter rows into an HTML list held in html. The page
 * reads that list back through load(), reports the chosen chapter through print(), and opens
 * native screens through the other @JavascriptInterface methods. Sign-in, ad and access-status
 * checks decide which dialogs and screens appear.
 */
package com.melleza.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.activity.chat.FirebaseUIActivity;
import com.melleza.activity.chat.ProfileActivity;

import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import base.BaseActivity;
import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.BookDatabase;
import app.ads.Hasher;

public class Discuss extends BaseActivity {
    private BookDatabase bookDb;
    private String currentChapterTitle = "Chapter";
    public FirebaseUser user;
    private FirebaseAuth auth;
    private com.google.firebase.analytics.FirebaseAnalytics Analytics;

    private String userId;
    private String hsId = "__app__";
    private WebView web_pdf;
    /**
     * Chapter state shared between the page and the native screens: fCId and currentChapterTitle
     * start from the Intent or the first chapter row, are overwritten by print(), and are
     * forwarded by openSendQuestion.
     */
    private String dl, book_id, classId, title, total_ch, html = "", fCId, fCName2, bookType, thisPath;
    private Boolean adFree = false;
    private Cursor cursor = null;
    private AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discuss);
        Intent intent = getIntent();
        book_id = intent.getStringExtra("book_id");
        title = intent.getStringExtra("title");
        dl = intent.getStringExtra("downloadLink");
        total_ch = intent.getStringExtra("Total_Chapters");
        fCId = intent.getStringExtra("firstChapterId");
        fCName2 = intent.getStringExtra("firstChapterName");
        classId = intent.getStringExtra("class_id");
        bookType = intent.getStringExtra("bookType");
        thisPath = intent.getStringExtra("thisPath");

        auth = FirebaseAuth.getInstance();
        user = auth.getCurrentUser();
        if(user == null){
            MainActivity.isSignedIn =false;
        }
        if (user != null) {
            userId = user.getUid();
            MainActivity.userEmail = Objects.requireNonNull(user.getEmail());
            MainActivity.userId = userId;
            MainActivity.isSignedIn = true;
        }
        // Prefixes the chapter id with the download link, so a link "X/" and an id "3" give "X/3";
        // the same prefix is applied to every chapter link built in renderCursor.
        fCId = dl + fCId;
        bookDb = BookDatabase.getInstance(getApplicationContext());
        new LoadChaptersTask().execute((Void) null);
        Hasher hasher = new Hasher();
        try {
            // Hashes the MainActivity.userId set just above. If hashing throws, hsId keeps its
            // "__app__" default and that value goes into the h parameter.
            hsId = Hasher.toHex(hasher.hash(MainActivity.userId));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        web_pdf = findViewById(R.id.web_discuss);
        web_pdf.setBackgroundColor(Color.TRANSPARENT);
        Analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        android.webkit.WebSettings webSettings = web_pdf.getSettings();
        webSettings.setUserAgentString("NCERT Books A/v" + AppInfo.getVersionName(this));
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        web_pdf.setWebViewClient(new ExternalLinkWebViewClient());
        web_pdf.clearCache(true);
        //JavaScript interface for communication with JavaScript in HTML

        web_pdf.addJavascriptInterface(this, "doOCR");
        web_pdf.addJavascriptInterface(this, "webConnector");
        web_pdf.addJavascriptInterface(this, "toaster");
        web_pdf.addJavascriptInterface(this, "droid");
        // Each value is passed through Uri.encode, so an '&' or '=' in a title or email cannot
        // split or add query parameters. Only the bug flag is appended raw, as "true" or "false".
        String url = "file:///android_asset/index.html?b=" + Uri.encode(book_id) + "&s=" + Uri.encode(classId) + "&u=" + Uri.encode(dl) + "&c=" + Uri.encode(fCId) + "&h=" + Uri.encode(hsId) + "&d=" + Uri.encode(MainActivity.userId) + "&v=" + Uri.encode(AppInfo.getVersionName(this)) + "&e=" + Uri.encode(MainActivity.userEmail) + "&k=" + Uri.encode(AppConfig.key) + "&n=" + Uri.encode(title) + "&fN=" + Uri.encode(fCName2) + "&bug=" + AppConfig.debug;


        if (AppConfig.debug) {
            Log.e("url", url);
            WebView.setWebContentsDebuggingEnabled(true);
        }
        web_pdf.loadUrl(url);

        checkInternet();

        FloatingActionButton addQuestion = findViewById(R.id.addQuestion);
        addQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.isSignedIn) {
                    openSendQuestion();
                } else {
                    Intent intent = new Intent(Discuss.this, FirebaseUIActivity.class);
                    startActivityForResult(intent, 2);
                }
            }
        });
        adFree = AdEligibility.isAdFree();
        adView = findViewById(R.id.adViewQa);
        if (!adFree) {
            loadAd();
        }
        // The ad views are hidden when the user is ad-free, and also in debug builds with noAds.
        // In that debug case an ad request has already been sent above, but the view is hidden.
        if ((AppConfig.debug && AppConfig.noAds) || adFree) {
            TextView txt = findViewById(R.id.AdsInfoTxt);
            txt.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);
        }
        startBackgroundTask("QA/" + classId + "/" + title);
    }

    /**
     * Encodes a value for HTML text or attribute content; String.valueOf turns a null into the
     * text "null" rather than throwing.
     */
    private static String escapeHtml(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    /**
     * Escapes for a single-quoted JavaScript string that sits inside a double-quoted onclick
     * attribute. Backslashes are doubled first so that the backslashes added by the later
     * replacements are not doubled again. The final HTML encoding protects the attribute itself:
     * "it's" becomes it\'s and then it\&#39;s, and the browser decodes that back to it\'s before
     * running the script.
     */
    private static String escapeJsArg(String s) {
        String v = String.valueOf(s)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("<", "\\u003c");
        return TextUtils.htmlEncode(v);
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    private void showDialog(String title, String message, String positiveText) {
        new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .positiveText(positiveText)
                .show();
    }

    private void startBackgroundTask(String title) {
        Thread t = new Thread() {
            public void run() {
            }
        };
        t.start();
    }

    /**
     * Closes the activity's cursor field if it was set and releases the ad view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(cursor!= null){
            cursor.close();
        }
        if (adView != null) {
            adView.destroy();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        checkAccessStatus();
    }

    /**
     * Runs from onResume, so the check is repeated each time the activity returns to the
     * foreground. Status 402 shows a dialog that opens the store listing, and 401 shows one that
     * closes the activity or starts an email chooser. Any other value shows nothing.
     */
    private void checkAccessStatus() {
        int statusCode = AppConfig.accessStatus;
        if (statusCode == 402) {
            new MaterialDialog.Builder(this)
                    .content("UPDATE AVAILABLE: This version is outdated. Please update the app to enjoy reading free books\n\nClear CACHE (not data) of play store app, if update isn't visible.")
                    .positiveText("Update")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            openPlayStore("com.melleza");
                        }
                    }).show();
        } else if (statusCode == 401) {
            new MaterialDialog.Builder(this)
                    .content("BLOCKED: This device is blocked from using our services due to malicious behaviour.\n\nFor further assistance reach us at contact@company.example")
                    .positiveText("Close")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            finish();
                        }
                    })
                    .negativeText("Help")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto", "developer@mail.example", null));
                            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[NCERT App]: Blocked Account (v" + AppInfo.getVersionName(Discuss.this) + ")");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example", "contact@company.example"});
                            startActivity(Intent.createChooser(intent, "Send email..."));
                        }
                    }).show();
        }
    }

    /**
     * Runs the chapter query off the main thread; onPostExecute then renders the result on the
     * main thread, which is where html is built.
     */
    private class LoadChaptersTask extends AsyncTask {
        @Override
        protected Cursor doInBackground(Object... params) {
            return Discuss.this.getChapterCursor();
        }

        /**
         * Assumes the cursor already sits on its first row, because that row is read before the
         * first moveToNext. Column 4 is used as the chapter id and column 0 as the chapter name.
         * Each row adds one link whose onclick calls the page's load() with the download link plus
         * the id and an element id of "cID" plus the id. Only the first row sets
         * currentChapterTitle.
         */
        protected void renderCursor(Cursor cursor) {
            try {
                html += "<div class=\"collection-item\" style=\"padding:0px;width:100%;overflow:hidden\"><a id=\"cID" + escapeHtml(cursor.getString(4)) + "\" href=\"#\" onclick=\"javascript:load('" + escapeJsArg(dl + cursor.getString(4)) + "', '" + escapeJsArg("cID" + cursor.getString(4)) + "')\">" + escapeHtml(cursor.getString(4)) + " " + escapeHtml(cursor.getString(0)) + "</a></div>";
                currentChapterTitle = cursor.getString(4) + " " + cursor.getString(0);
                while (cursor.moveToNext()) {
                    html += "<div class=\"collection-item\" style=\"padding:0px;width:100%;overflow:hidden\"><a id=\"cID" + escapeHtml(cursor.getString(4)) + "\" href=\"#\" onclick=\"javascript:load('" + escapeJsArg(dl + cursor.getString(4)) + "', '" + escapeJsArg("cID" + cursor.getString(4)) + "')\">" + escapeHtml(cursor.getString(4)) + " " + escapeHtml(cursor.getString(0)) + "</a></div>";
                }
            } finally {
                // Rewinds the cursor even if building a row throws, leaving it on the first row
                // for later readers.
                cursor.moveToFirst();
            }

        }


        @Override
        protected void onPostExecute(Object result) {
            renderCursor((Cursor) result);
        }
    }

    /**
     * Delegates to the book database with the book id and chapter count taken from the launching
     * Intent.
     */
    public Cursor getChapterCursor() {
        return bookDb.queryChapters(book_id, total_ch);
    }

    /**
     * Forwards fCId and currentChapterTitle as they stand when called, so after the page calls
     * print() the new question goes to the chapter last reported there.
     */
    public void openSendQuestion() {
        Intent intent = new Intent();
        intent.setClass(this, SendQuestion.class);
        intent.putExtra("book_id", book_id);
        intent.putExtra("title", title);
        intent.putExtra("downloadLink", dl);
        intent.putExtra("total_ch",total_ch);
        intent.putExtra("class_id", classId);
        intent.putExtra("firstChapterId",fCId);
        intent.putExtra("currentChapterTitle", currentChapterTitle);
        intent.putExtra("bookType", bookType);
        intent.putExtra("thisPath", thisPath);
        startActivity(intent);
    }
    /**
     * Shows a dialog when there is no active network or it is not connected, and returns whether a
     * connected network exists.
     */
    public boolean checkInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) {
            showDialog("No Internet", "Please make sure you have working Internet Connection.", "OKAY");
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Pages on the listed domain, or on any host ending in that domain after a dot, stay inside
     * the WebView because false lets it load them. The dot means a host that only ends with the
     * same letters without that boundary does not match. Every other URL, including any with no
     * host, goes to an external viewer. True is returned either way, so the WebView never loads it
     * itself, even when no app can handle it.
     */
    public class ExternalLinkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String host=uri.getHost();
            if(host != null && (host.equals("company.example") || host.endsWith(".company.example"))){
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                view.getContext().startActivity(intent);
            } else {
                // Could not launch intent
                Log.d("Discuss", "Cannot Handle this intent");
            }
            return true;
        }
    }
    /**
     * Tries the market: scheme first and falls back to the web listing when no app handles it.
     */
    public void openPlayStore(String addr) {

        Uri uri = Uri.parse("market://details?id=" + addr);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + addr)));
        }

    }

    /**
     * Called by the page to get the chapter list. It returns an empty string if the page asks
     * before LoadChaptersTask has finished.
     */
    @JavascriptInterface

    public String load() {
        if (AppConfig.debug) {
            Log.e("4mJava", html);
        }
        return html;
    }

    /**
     * Opens the profile only for a signed-in user. Otherwise it starts sign-in with request code
     * 2, the same code onActivityResult checks.
     */
    @JavascriptInterface
    public void loadProf(String visitUserId, String userName) {
        if (MainActivity.isSignedIn) {
            Intent intent = new Intent();
            intent.setClass(this, ProfileActivity.class);
            intent.putExtra("visitUserId", visitUserId);
            intent.putExtra("userName", userName);
            intent.putExtra("isDeep", "1");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, FirebaseUIActivity.class);
            startActivityForResult(intent, 2);

        }
    }

    @JavascriptInterface
    public void ocrQues(String cl) {

            Intent intent = new Intent();
            intent.setClass(this, CameraAlt.class);
            intent.putExtra("class_id", cl);
            startActivity(intent);
    }

      /**
       * Lets the page report the chapter now shown; both values are later forwarded by
       * openSendQuestion.
       */
      @JavascriptInterface
      public void print(String chId, String chName){
        fCId = chId;
        currentChapterTitle = chName;
      }

    /**
     * Sends the question and chapter ids from the page along with this book's details to the
     * answer screen. Users who are not signed in are sent to sign-in instead.
     */
    @JavascriptInterface
    public void qdAnswer(String questionId, String chapterId) {
        if (MainActivity.isSignedIn) {
            Intent intent = new Intent();
            intent.setClass(this, SendAnswer.class);
            intent.putExtra("questionID", questionId);
            intent.putExtra("chapterID", chapterId);
            intent.putExtra("class_id", classId);
            intent.putExtra("book_id", book_id);
            intent.putExtra("downloadLink", dl);
            intent.putExtra("title", title);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, FirebaseUIActivity.class);
            startActivityForResult(intent, 2);

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is used by every sign-in launch in this class. The "continue" toast
        // appears only when the result code is 2 and MainActivity reports a signed-in user, and
        // result code 401 shows the blocked message.
        if (requestCode == 2) {
            if (MainActivity.isSignedIn && resultCode == 2) {
                Toast.makeText(this, "Continue Now.", Toast.LENGTH_SHORT).show();
            } else if (resultCode == 401) {
                Toast.makeText(this, "You are blocked.", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
