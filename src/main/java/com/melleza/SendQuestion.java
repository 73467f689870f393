/*
 * Lets the user post a question about the current chapter of a book to a web service. onCreate
 * reads the book and chapter details from the launching Intent, shows which chapter the question
 * belongs to, hashes the device id, and hands the post button to PostQuestionClickListener.
 * postQuestion shows the progress dialog and sends a form POST through Ion, keeping its future in
 * postFuture. onBackPressed checks that future so a pending post asks for confirmation before
 * leaving, and cancelRequest ends it. showResponseError turns responseCode into a dialog, with
 * checkNetwork and showDialog supporting it.
 */
package com.melleza;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.Hasher;

import java.security.NoSuchAlgorithmException;

public class SendQuestion extends AppCompatActivity {
    /**
     * Non-null and not cancelled while a post is pending; onBackPressed reads it and cancelRequest
     * clears it.
     */
    com.koushikdutta.async.future.Future<String> postFuture;
    Handler handler;
    Spinner qType;
    EditText qTextM;
    CoordinatorLayout rootLayout;
    private TextView qChNameText;
    private String bookId, downloadLink, firstChapterId, bookTitle, classId, totalChapters;
    private String bookType , currentPath;
    /**
     * Sent as the h body field; it stays at this placeholder if hashing throws.
     */
    private String hashedDeviceId = "__app__";
    private Button postButton;
    /**
     * onCreate replaces this default with the currentChapterTitle extra, which is null when that
     * extra is absent.
     */
    private String chTitle="Chapter";
    private ProgressDialog pDialog;
    final void dismissProgress() {
        // The isShowing guards make dismiss and show safe to repeat, so callers need not track the
        // dialog state.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    final void cancelRequest() {
        // Requires a pending post, since a null postFuture throws NullPointerException. Clearing
        // the field lets the next back press leave without the abort dialog.
        postFuture.cancel();
        postFuture = null;
    }
    private void showProgress() {
        if (!pDialog.isShowing())
            pDialog.show();
    }
    /**
     * Defaults to 0, which showResponseError treats as no contact with the server.
     */
    String responseCode = "0";
    final  void showResponseError() {
        // For 0 the error dialog appears only when online, because checkNetwork already shows its
        // own No Internet dialog otherwise. Codes not listed here show nothing.
        if (responseCode.equals("0")) {
            if (checkNetwork()) {
                MaterialDialog.Builder d = new MaterialDialog.Builder(this);
                d.content("Unable to contact Server. \n\nPlease check connection or retry posting question");
                d.positiveText("Okay");
                d.show();
            }
        }else if (responseCode.equals("301")) {
            MaterialDialog.Builder d = new MaterialDialog.Builder(this);
            d.content("UPDATE AVAILABLE: This version is outdated. Please update the app to enjoy reading free books\n\nClear CACHE (not data) of play store app, if update isn't visible.");
            d.positiveText("Update");
            // What each button does lives in the callback objects, each given this activity.
            d.onPositive(new UpdateDialogCallback(this));
            d.show();
        }else if (responseCode.equals("401")) {
            MaterialDialog.Builder d = new MaterialDialog.Builder(this);
            d.content("BLOCKED: This device is blocked from using our services due to malicious behaviour.\n\nFor further assistance reach us at contact@company.example");
            d.positiveText("Close");
            d.onPositive(new BlockedCloseCallback(this));
            d.negativeText("Help");
            d.onNegative(new BlockedHelpCallback(this));
            d.show();
        }else if (responseCode.equals("404") || responseCode.equals("500") || responseCode.equals("509")) {
            MaterialDialog.Builder d = new MaterialDialog.Builder(this);
            d.content("SERVER DOWN: We're updating our servers for faster downloading speed.\nPlease try later..\n\nFor further assistance reach us at contact@company.example");
            d.positiveText("Close");
            d.onPositive(new ServerDownCloseCallback(this));
            d.negativeText("Help");
            d.onNegative(new ServerDownHelpCallback(this));
            d.show();
        }
    }
    public boolean checkNetwork() {
        ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network. Both null and
        // disconnected count as offline: they trigger the dialog, and the method then returns
        // false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork==null || !activeNetwork.isConnected())
            showDialog("No Internet","Please make sure you have working Internet Connection.","OKAY");
        return activeNetwork != null && activeNetwork.isConnected();
    }
    @Override
    public void onBackPressed() {
        // A pending post turns back into a confirmation. No (the positive button) only dismisses
        // the dialog, and Yes (the negative button) runs AbortSendingCallback.
        if(postFuture!=null && !postFuture.isCancelled()) {
            MaterialDialog.Builder d = new MaterialDialog.Builder(this);

            d.title("Sending..");
            d.content("We're trying to post your question.\n\nAre you sure you want to abort sending?");
            d.positiveText("No");
            d.negativeText("Yes");
            d.onNegative(new AbortSendingCallback(this));
            d.show();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the layout inflates with
        // it.
        if (AdEligibility.isDarkMode()) {
            setTheme(R.style.DarkTheme_NoActionBar);
        }else {
            setTheme(R.style.LightTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        Intent questionIntent = getIntent();

        bookId = questionIntent.getStringExtra("book_id");
        bookTitle= questionIntent.getStringExtra("title");
        downloadLink = questionIntent.getStringExtra("downloadLink");
        // Every extra is read as a string; absent ones are null.
        totalChapters = questionIntent.getStringExtra("Total_Chapters");
        firstChapterId = questionIntent.getStringExtra("firstChapterId");
        chTitle= questionIntent.getStringExtra("currentChapterTitle");
        classId= questionIntent.getStringExtra("class_id");
        bookType= questionIntent.getStringExtra("bookType");
        currentPath= questionIntent.getStringExtra("thisPath");

        Toolbar qToolbar = (Toolbar) findViewById(R.id.qToolbar);
        setSupportActionBar(qToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        rootLayout= (CoordinatorLayout) findViewById(R.id.root_layout);
        qType = (Spinner) findViewById(R.id.qType);
        qTextM = (EditText) findViewById(R.id.qTextM);
        qChNameText = (TextView) findViewById(R.id.qChNameText);
        postButton = (Button) findViewById(R.id.btnLogin);
        // The chapter title in bold quotes and the book title in italics are written as HTML and
        // turned into styled text. For example, chTitle Sets and bookTitle Maths give: Make sure
        // Question is related to Ch: "Sets" of Maths book.
        qChNameText.setText(
                com.melleza.activity.SendQuestion.htmlToSpanned("Make sure Question is related to Ch: <b>\""+
                        chTitle+"\"</b> of <i>"+bookTitle+"</i> book.")
        );
        // Verbose logging on the default Ion instance is switched on only when AppConfig.debug is
        // set.
        if (AppConfig.debug)
            Ion.getDefault(this).configure().setLogging("ion-sample", Log.VERBOSE);

        Hasher hasher = new Hasher();
        try {
            // The device id is only sent in hashed form
            hashedDeviceId = Hasher.toHex(hasher.hash(MainActivity.deviceId));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pDialog = new ProgressDialog(this);
        // Non-cancelable, so neither back nor an outside tap can hide the progress; only
        // dismissProgress closes it. This must run before any show or dismiss helper is called.
        pDialog.setCancelable(false);
        handler = new Handler();
        postButton.setOnClickListener(new PostQuestionClickListener(this));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.question, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through onBackPressed, so it gets the same abort check as the back
        // key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_about) {
            MaterialDialog.Builder d = new MaterialDialog.Builder(this);

            d.title("Add Ques.");
            d.content("Add missing Chapter's exercise question or post your doubt.");
            d.positiveText("Okay");
            d.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Tries the market: URI first. If no app handles it, ActivityNotFoundException falls back to
     * the store's web page. NO_HISTORY keeps the store out of the back stack, and NEW_DOCUMENT
     * with MULTIPLE_TASK opens it as its own task.
     */
    public void openPlayStore(String appPackageName){
        Uri uri = Uri.parse("market://details?id="+appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
    /**
     * One-button dialog used by checkNetwork; its positive button only dismisses it.
     */
    private void showDialog(String title, String message, String pBtnText) {
        MaterialDialog.Builder d = new MaterialDialog.Builder(this);

        d.title(title);
        d.content(message);
        d.positiveText(pBtnText);
        d.show();
    }
    /**
     * The chapter is sent as firstChapterId. postFuture is assigned before the callback is
     * attached, so onBackPressed already sees the post as pending. PostQuestionCallback is given
     * this activity.
     */
    public void postQuestion(String question, String type){
        pDialog.setMessage("Posting Ques..");
        showProgress();
        // The app version goes both in the query string and in the v body field.
        String url = "https://api.example/ncert/json?v="+ AppConfig.appVersion;
        // The request builder returns itself, so every setting is applied to the same object
        Builders.Any.B request = Ion.with(this).load(url);
        // Redirects are followed and Ion's cache is bypassed, so each post reaches the server.
        request.followRedirect(true);
        request.userAgent("NCERT Books A/v"+AppConfig.appVersion);
        request.noCache();
        // Setting body parameters makes Ion send a URL-encoded form body. Keys b, c, d, e, h, n,
        // k, s, u and v match those in the answer page's query string, and q and t carry the
        // question and its type.
        request.setBodyParameter("b", bookId);
        request.setBodyParameter("c",firstChapterId);
        request.setBodyParameter("d", MainActivity.deviceId);
        request.setBodyParameter("e", MainActivity.userEmail);
        request.setBodyParameter("h", hashedDeviceId);
        request.setBodyParameter("n", bookTitle);
        request.setBodyParameter("k", AppConfig.key);
        request.setBodyParameter("q", question);
        request.setBodyParameter("s", classId);
        request.setBodyParameter("t", type);
        request.setBodyParameter("u", downloadLink);
        request.setBodyParameter("v", AppConfig.appVersion);
        request.setBodyParameter("type", "POST");
        (postFuture = request.asString()).setCallback(new PostQuestionCallback(this));
    }
}
