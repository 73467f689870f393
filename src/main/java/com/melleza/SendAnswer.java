/*
 * Shows the answer to one question as a local HTML page in a WebView. onCreate reads the question,
 * chapter, class, book and link values from the launching Intent, hashes the device id, and packs
 * them with app settings into the page's query string. The page can call back into the activity
 * through load and print. Links the page opens are handed to other apps by ExternalLinkClient, and
 * back must be pressed twice to leave.
 */
package com.melleza;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.Hasher;

import java.security.NoSuchAlgorithmException;

public class SendAnswer extends AppCompatActivity {
    private WebView webView;
    private String questionId,chapterId,title,classId,downloadLink,bookId;
    boolean backPressedOnce =false;
    /**
     * Sent as the h parameter; it keeps this placeholder if hashing throws.
     */
    private String hashedDeviceId = "__app__";
    /**
     * Page script can call this under both names bound in onCreate; it returns a fixed string and
     * logs only when AppConfig.debug is set.
     */
    @JavascriptInterface
    public String load(){
        if (AppConfig.debug)
            Log.e("4mJava", "--");
        return  "hmm";
    }
    @Override
    public void onBackPressed() {
        // A second press while the flag is still true finishes the activity with the slide-down
        // exit animation.
        if(backPressedOnce) {
            super.onBackPressed();
            overridePendingTransition(R.anim.stay, R.anim.slide_down);
            return;
        }
        this.backPressedOnce = true;
        Toast.makeText(this, "click BACK again to Exit", Toast.LENGTH_SHORT).show();

        // The runnable is given this activity and runs 2000 ms later on the looper of the thread
        // handling back presses.
        new Handler().postDelayed(new SendAnswerBackReset(this), 2000);
    }

    /**
     * Every navigation the page starts is offered to other apps via ACTION_VIEW. Returning true
     * keeps the WebView on the current page whether or not an app was found.
     */
    public class ExternalLinkClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(install);
            } catch (ActivityNotFoundException e) {
                // No app opens this link: the page stays as it is
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The theme is chosen before super.onCreate and setContentView so the inflated layout uses
        // it.
        if (AdEligibility.isDarkMode()) {
            setTheme(R.style.DarkTheme_NoActionBar);
        }else {
            setTheme(R.style.LightTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_answer);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Drawing system bar backgrounds and clearing translucency let setStatusBarColor take
            // effect; those calls exist only from API 21, hence the check.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        Intent questionIntent = getIntent();
        // Selects the page asset: info4old.html below API 21, info.html otherwise.
        String exp = Build.VERSION.SDK_INT < 21 ? "info4old":"info";
        questionId = questionIntent.getStringExtra("questionID");
        chapterId = questionIntent.getStringExtra("chapterID");
        title= questionIntent.getStringExtra("title");
        classId= questionIntent.getStringExtra("class_id");
        bookId= questionIntent.getStringExtra("book_id");
        downloadLink= questionIntent.getStringExtra("downloadLink");

        Hasher hasher = new Hasher();
        try {
            // The device id is only passed on in hashed form
            hashedDeviceId = Hasher.toHex(hasher.hash(MainActivity.deviceId));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView = (WebView) findViewById(R.id.web_answer);
        // Color 0 is fully transparent, so the themed window background shows behind the page.
        webView.setBackgroundColor(0);
        WebSettings wbSett = webView.getSettings();

        wbSett.setUserAgentString("NCERT Books A/v" + AppConfig.appVersion);
        // Pages loaded from file URLs may neither reach other origins nor read other file URLs;
        // the first setter needs API 16.
        if (Build.VERSION.SDK_INT >= 16) {
            wbSett.setAllowUniversalAccessFromFileURLs(false);
        }
        wbSett.setAllowFileAccessFromFileURLs(false);

        // Script and DOM storage must be on for the asset page to run and to call the interfaces
        // bound below.
        wbSett.setJavaScriptEnabled(true);
        wbSett.setDomStorageEnabled(true);

        webView.setWebViewClient(new ExternalLinkClient());
        // Passing true also clears disk-cached files, so resources are fetched again.
        webView.clearCache(true);
        // The same activity is exposed under both names, so load and print are reachable through
        // either.
        webView.addJavascriptInterface(this, "webCon");
        webView.addJavascriptInterface(this, "toast");
        webView.setLongClickable(false);

        // Each value passes through encodeParam, while bug is appended unencoded as true or false.
        String url = "file:///android_asset/"+ exp +".html?c="+encodeParam(chapterId)+"&"+
                "qI="+encodeParam(questionId)+"&h="+encodeParam(hashedDeviceId)+"&d="+ encodeParam(MainActivity.deviceId)+
                "&v="+ encodeParam(AppConfig.appVersion)+"&e="+encodeParam(MainActivity.userEmail)+"&k="+
                encodeParam(AppConfig.key)+"&s="+encodeParam(classId)+"&n="+encodeParam(title)+"&b="+encodeParam(bookId)+
                "&u="+encodeParam(downloadLink)+"&bug="+AppConfig.debug;
        if (AppConfig.debug)
            Log.e("url", url);
        webView.loadUrl(url);
    }

    /**
     * String.valueOf turns null into the text null, so a missing extra arrives as null instead of
     * failing. Uri.encode then escapes reserved characters; for example, Ch 1 & 2 becomes
     * Ch%201%20%26%202.
     */
    private static String encodeParam(Object value) {
        return Uri.encode(String.valueOf(value));
    }

    /**
     * Shows message as a short toast; extra is not used.
     */
    @JavascriptInterface
    public void print(String message,String extra){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


}
