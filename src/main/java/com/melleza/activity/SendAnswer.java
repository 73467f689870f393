/*
 * Shows a bundled HTML page in a WebView and passes it the question, chapter, book and device
 * details from the launching intent as encoded query parameters. The device id is hashed into a
 * hex string before the page loads, and the activity itself is exposed to the page's JavaScript
 * under two names, offering load and print. Links the page navigates to are handed to external
 * apps, and Back must be pressed twice within two seconds to leave.
 */
package com.melleza.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.Hasher;

import com.melleza.MainActivity;
import com.melleza.R;

import java.security.NoSuchAlgorithmException;

import base.BaseActivity;

public class SendAnswer extends BaseActivity {
    private WebView sendanswer;
    private String title;
    private String classId;
    private String questionId;
    private String chapterId;
    private String bookId;
    private String downloadLink;
    /**
     * Armed by the first Back press and cleared two seconds later by a posted Runnable.
     */
    boolean backPressedOnce = false;

    /**
     * Keeps this default if hashing below throws, so the page still receives a value for h.
     */
    private String userHash = "__app__";

    /**
     * Callable from the page's JavaScript and returns a fixed string.
     */
    @JavascriptInterface
    public String load() {
        if(AppConfig.DEBUG){
            Log.e("4mJava","--");
        }
        return "hmm";
    }

    @Override
    public void onBackPressed() {

        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }

        backPressedOnce = true;
        Toast.makeText(this, "click BACK again to Exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_answer);

        Intent intent = getIntent();
        // A missing extra is null; Uri.encode returns null for it, and the concatenation below
        // then writes the text "null".
        questionId = intent.getStringExtra("questionID");
        chapterId = intent.getStringExtra("chapterID");
        title = intent.getStringExtra("title");
        classId = intent.getStringExtra("class_id");
        bookId = intent.getStringExtra("book_id");
        downloadLink = intent.getStringExtra("downloadLink");


        Hasher hashGenerator = new Hasher();

        // The static device id is hashed and the resulting bytes are hex-encoded into userHash.
        String password = MainActivity.deviceId;
        try {
            byte[] hash = hashGenerator.hash(password);
            userHash = Hasher.toHex(hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        sendanswer = findViewById(R.id.web_answer);
        sendanswer.setBackgroundColor(0x00000000);
        WebSettings webSettings = sendanswer.getSettings();
        webSettings.setUserAgentString("NCERT Books A/v" + AppInfo.getVersionName(this));
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        sendanswer.setWebViewClient(new SendAnswer.ExternalLinkClient());
        // Passing true also drops disk-cached files, so each visit loads the page content fresh.
        sendanswer.clearCache(true);
        // The same object is registered under both webCon and toast, so the page can reach load
        // and print through either name.
        sendanswer.addJavascriptInterface(this, "webCon");
        sendanswer.addJavascriptInterface(this, "toast");
        sendanswer.setLongClickable(false);

        // The page reads its inputs from this query string; each value is encoded so that spaces
        // or ampersands in a title cannot split a parameter.
        String url = "file:///android_asset" +
                "/info.html" +
                "?c=" + Uri.encode(chapterId) +
                "&qI=" + Uri.encode(questionId) +
                "&h=" + Uri.encode(userHash) +
                "&d=" + Uri.encode(MainActivity.deviceId) +
                "&v=" + Uri.encode(AppInfo.getVersionName(this)) +
                "&e=" + Uri.encode(MainActivity.userEmail) +
                "&k=" + Uri.encode(AppConfig.key) +
                "&s=" + Uri.encode(classId) +
                "&n=" + Uri.encode(title) +
                "&b=" + Uri.encode(bookId) +
                "&u=" + Uri.encode(downloadLink) +
                "&bug=" + AppConfig.DEBUG;

        if(AppConfig.DEBUG){
            Log.e("url",url);
        }

        sendanswer.loadUrl(url);


    }

    /**
     * Called from the page's JavaScript; shows text as a short toast.
     */
    @JavascriptInterface
    public void print(String text, String url) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    // Opens every navigated link in an external app instead of the WebView.
    public class ExternalLinkClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Every navigation is sent as ACTION_VIEW to whichever app handles the URL, and
            // returning true keeps the WebView on its current page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app opens this link: the page stays as it is
            }
            return true;
        }
    }

}
