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

import com.melleza.library.DigestUtil;
import com.melleza.library.live.utils.AppPrefs;

import java.security.NoSuchAlgorithmException;

public class SendQuestion extends AppCompatActivity {
    com.koushikdutta.async.future.Future<String> postFuture;
    Handler handler;
    Spinner qType;
    EditText qTextM;
    CoordinatorLayout qBar1;
    private TextView qChNameText;
    private String bookId, downloadLink, firstChapterId, bookTitle, classId, totalChapters;
    private String bookType , currentPath;
    private String hashedDeviceId = "__app__";
    private Button btnLoginB;
    private String chTitle="Chapter";
    private ProgressDialog pDialog;
    final void dismissProgress() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
    final void cancelRequest() {
        postFuture.cancel();
        postFuture = null;
    }
    private void showProgress() {
        if (!pDialog.isShowing())
            pDialog.show();
    }
    String responseCode = "0";
    final  void showResponseError() {
        if (responseCode.equals("0")) {
            if (checkNetwork()) {
                b.a.a.l.a_2 d = new b.a.a.l.a_2(this);
                d.a("Unable to contact Server. \n\nPlease check connection or retry posting question");
                d.c("Okay");
                d.c();
            }
        }else if (responseCode.equals("301")) {
            b.a.a.l.a_2 d = new b.a.a.l.a_2(this);
            d.a("UPDATE AVAILABLE: This version is outdated. Please update the app to enjoy reading free books\n\nClear CACHE (not data) of play store app, if update isn't visible.");
            d.c("Update");
            d.b(new UpdateDialogCallback(this));
            d.c();
        }else if (responseCode.equals("401")) {
            b.a.a.l.a_2 d = new b.a.a.l.a_2(this);
            d.a("BLOCKED: This device is blocked from using our services due to malicious behaviour.\n\nFor further assistance reach us at contact@company.example");
            d.c("Close");
            d.b(new BlockedCloseCallback(this));
            d.b("Help");
            d.a(new BlockedHelpCallback(this));
            d.c();
        }else if (responseCode.equals("404") || responseCode.equals("500") || responseCode.equals("509")) {
            b.a.a.l.a_2 d = new b.a.a.l.a_2(this);
            d.a("SERVER DOWN: We're updating our servers for faster downloading speed.\nPlease try later..\n\nFor further assistance reach us at contact@company.example");
            d.c("Close");
            d.b(new ServerDownCloseCallback(this));
            d.b("Help");
            d.a(new ServerDownHelpCallback(this));
            d.c();
        }
    }
    public boolean checkNetwork() {
        ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork==null || !activeNetwork.isConnected())
            showDialog("No Internet","Please make sure you have working Internet Connection.","OKAY");
        return activeNetwork != null && activeNetwork.isConnected();
    }
    @Override
    public void onBackPressed() {
        if(postFuture!=null && !postFuture.isCancelled()) {
            b.a.a.l.a_2 d = new b.a.a.l.a_2(this);

            d.d("Sending..");
            d.a("We're trying to post your question.\n\nAre you sure you want to abort sending?");
            d.c("No");
            d.b("Yes");
            d.a(new AbortSendingCallback(this));
            d.c();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppPrefs.isDarkMode()) {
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

        qBar1= (CoordinatorLayout) findViewById(R.id.qBar1);
        qType = (Spinner) findViewById(R.id.qType);
        qTextM = (EditText) findViewById(R.id.qTextM);
        qChNameText = (TextView) findViewById(R.id.qChNameText);
        btnLoginB = (Button) findViewById(R.id.btnLogin);
        qChNameText.setText(
                MainActivity.fromHtml("Make sure Question is related to Ch: <b>\""+
                        chTitle+"\"</b> of <i>"+bookTitle+"</i> book.")
        );
        if (MainActivity.debugMode)
            b.e.a.v.b(this).b().a("ion-sample", 2);

        DigestUtil du25 = new DigestUtil();
        try {
            // The device id is only sent in hashed form
            hashedDeviceId = DigestUtil.encode(du25.hash(MainActivity.deviceId));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        handler = new Handler();
        btnLoginB.setOnClickListener(new PostQuestionClickListener(this));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.question, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_about) {
            b.a.a.l.a_2 d = new b.a.a.l.a_2(this);

            d.d("Add Ques.");
            d.a("Add missing Chapter's exercise question or post your doubt.");
            d.c("Okay");
            d.c();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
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
    private void showDialog(String title, String message, String pBtnText) {
        b.a.a.l.a_2 d = new b.a.a.l.a_2(this);

        d.d(title);
        d.a(message);
        d.c(pBtnText);
        d.c();
    }
    public void postQuestion(String q, String nr){
        pDialog.setMessage("Posting Ques..");
        showProgress();
        String url = "http://api.example/ncert/json?v="+ MainActivity.appVersion;
        // The request builder returns itself, so every setting is applied to the same object
        b.e.a.a.o er = b.e.a.v.c(this);
        er.load(url);
        ((b.e.a.a.r) er).a(true);
        ((b.e.a.a.r) er).a("NCERT Books A/v"+MainActivity.appVersion);
        ((b.e.a.a.r) er).c();
        ((b.e.a.a.s) er).a("b", bookId);
        ((b.e.a.a.s) er).a("c",firstChapterId);
        ((b.e.a.a.s) er).a("d", MainActivity.deviceId);
        ((b.e.a.a.s) er).a("e", MainActivity.userEmail);
        ((b.e.a.a.s) er).a("h", hashedDeviceId);
        ((b.e.a.a.s) er).a("n", bookTitle);
        ((b.e.a.a.s) er).a("k", MainActivity.userKey);
        ((b.e.a.a.s) er).a("q", q);
        ((b.e.a.a.s) er).a("s", classId);
        ((b.e.a.a.s) er).a("t", nr);
        ((b.e.a.a.s) er).a("u", downloadLink);
        ((b.e.a.a.s) er).a("v", MainActivity.appVersion);
        ((b.e.a.a.s) er).a("type", "POST");
        postFuture = ((b.e.a.a.i) er).b().a(new PostQuestionCallback(this));
    }
}
