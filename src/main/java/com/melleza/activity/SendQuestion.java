/*
 * Lets a user submit a question about one chapter of a book to a remote server. onCreate reads
 * book and chapter details from the launching Intent, hashes the device id and wires the submit
 * button, which checks the chosen type and the trimmed text before calling postQuestion.
 * postQuestion sends a form POST through Ion and keeps the pending Future in sendTask. Its
 * callback clears that Future and stores the response body in statusCode, which showStatusDialog
 * maps to a dialog. While sendTask is non-null, onBackPressed asks before aborting instead of
 * leaving.
 */
package com.melleza.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.melleza.MainActivity;
import com.melleza.R;

import java.security.NoSuchAlgorithmException;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.Hasher;

import base.BaseActivity;

import state.AppState;

public class SendQuestion extends BaseActivity {

    private Spinner typeSpinner;
    private EditText questionInput;
    private Button submitButton;
    private TextView chapterNameText;
    private ProgressDialog progressDialog;
    private Handler handler;
    /**
     * Holds the request in flight, or null when none is pending; onBackPressed uses that null
     * check to decide whether to ask before leaving.
     */
    Future sendTask;
    private CoordinatorLayout rootLayout;

    /**
     * Posted as field "h"; replaced in onCreate by the hex of the hashed device id when hashing
     * succeeds.
     */
    private String hashedDeviceId = "__app__";
    private String bookId;
    private String downloadLink;
    private String bookTitle;
    private String totalChapters;
    private String firstChapterId;
    private String chapterTitle = "Chapter";
    private String classId;
    /**
     * Starts as "0" until a response arrives, after which it holds the raw response body that
     * showStatusDialog compares against fixed codes.
     */
    private String statusCode = "0";
    private String bookType;
    private String thisPath;

    /**
     * Picks the HTML parser by SDK level: from Android N it passes FROM_HTML_MODE_LEGACY, and on
     * older releases it uses the one-argument form that those releases provide.
     */
    public static Spanned htmlToSpanned(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the shared flag is already true while the base activity
        // initialises.
        AppState.active = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);

        // These extras are only stored here; except for the two titles shown in the prompt, they
        // are sent back to the server as form fields in postQuestion.
        Intent j = getIntent();
        bookId = j.getStringExtra("book_id");
        bookTitle = j.getStringExtra("title");
        downloadLink = j.getStringExtra("downloadLink");
        totalChapters = j.getStringExtra("Total_Chapters");
        firstChapterId = j.getStringExtra("firstChapterId");
        chapterTitle = j.getStringExtra("currentChapterTitle");
        classId = j.getStringExtra("class_id");
        bookType = j.getStringExtra("bookType");
        thisPath = j.getStringExtra("thisPath");

        Toolbar toolbar = (Toolbar) findViewById(R.id.qToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rootLayout = (CoordinatorLayout) findViewById(R.id.root_layout);
        typeSpinner = (Spinner) findViewById(R.id.qType);
        questionInput = (EditText) findViewById(R.id.qTextM);
        chapterNameText = (TextView) findViewById(R.id.qChNameText);
        submitButton = (Button) findViewById(R.id.btnLogin);

        chapterNameText.setText(htmlToSpanned("Make sure Question is related to Ch: <b>\"" + chapterTitle + "\"</b> of <i>" + bookTitle + "</i> book."));

        // Verbose Ion request logging under the tag "ion-sample" is switched on only when the ads
        // flag in AppConfig is set.
        if (AppConfig.adsEnabled) {
            Ion.getDefault(this).configure().setLogging("ion-sample", Log.VERBOSE);
        }

        Hasher h = new Hasher();
        try {
            // If hashing throws, hashedDeviceId keeps "__app__", and that value is still posted as field
            // "h".
            hashedDeviceId = Hasher.toHex(h.hash(MainActivity.deviceId));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so runnables posted to it later run on the UI thread.
        handler = new Handler();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard first so the Snackbar or Toast that follows is not
                // covered by it.
                View viewF = SendQuestion.this.getCurrentFocus(); //disabling the keyboard
                if (viewF != null) {
                    InputMethodManager imm = (InputMethodManager) SendQuestion.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(viewF.getWindowToken(), 0);
                }

                String question = questionInput.getText().toString().trim();
                String type = typeSpinner.getSelectedItem().toString().trim();

                // The text must match the spinner's placeholder item exactly; if the placeholder
                // is still selected, the user sees a hint and the method returns before any length
                // check.
                if (type.equals("Select Question Type")) {
                    Snackbar.make(rootLayout, "Select Ques. Type", Snackbar.LENGTH_LONG).show();
                    // The worker thread only posts to the main-thread handler, so performClick
                    // still runs on the UI thread, opening the spinner about 500 ms after the
                    // Snackbar appears.
                    new Thread(new Runnable() {
                        public void run() {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    typeSpinner.performClick();
                                }
                            }, 500);
                        }
                    }).start();
                    return;
                }

                // Length is measured after trim, so accepted questions are 10 to 500 characters;
                // for example "What is x?" is exactly 10 and passes, while "   Why?   " trims to 4
                // and is rejected.
                if (question.equals(" ") || question.isEmpty() || question.length() < 10) {
                    Toast.makeText(SendQuestion.this, "Question too short", Toast.LENGTH_SHORT).show();
                } else if (question.length() > 500) {
                    Toast.makeText(SendQuestion.this, "Question too Long.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SendQuestion.this, "Sending Question for Review", Toast.LENGTH_LONG).show();
                    // Only "Chapter Exercise" maps to "1"; every other non-placeholder type is
                    // sent as "2".
                    String t = (type.equals("Chapter Exercise") ? "1" : "2");
                    postQuestion(question, t);
                }
            }
        });
    }

    /**
     * Guarded by isShowing so it can be called whether or not the dialog is up.
     */
    private void hideProgressDialog() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void showMessageDialog(String title, String message, String okay) {
        new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .positiveText(okay)
                .show();
    }

    /**
     * Cancels the pending request and clears the field, which is what lets a later back press
     * leave the screen without a prompt.
     */
    private void cancelSendTask() {
        if (sendTask != null) {
            sendTask.cancel();
            sendTask = null;
        }
    }

    /**
     * Guarded by isShowing so repeated sends do not try to show the same dialog twice.
     */
    private void showProgressDialog() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Chooses a dialog from the response body held in statusCode; any value other than "0", "301",
     * "401", "404", "500" or "509" shows no dialog at all.
     */
    private void showStatusDialog() {
        if (statusCode.equals("0")) {
            // isNetworkAvailable shows its own "No Internet" dialog when offline, so the
            // server-contact message appears only when a connection exists.
            if (isNetworkAvailable())
                new MaterialDialog.Builder(this)
                        .content("Unable to contact Server. \n\nPlease check connection or retry posting question")
                        .positiveText("Okay")
                        .show();
        } else if (statusCode.equals("301")) { // upgrade
            new MaterialDialog.Builder(this)
                    .content("UPDATE AVAILABLE: This version is outdated. Please update the app to enjoy reading free books\n\nClear CACHE (not data) of play store app, if update isn't visible.")
                    .positiveText("Update")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Opens the store listing for this package so the user can update.
                            openPlayStore("com.melleza");
                        }
                    })
                    .show();
        } else if (statusCode.equals("401")) { // device blocked
            new MaterialDialog.Builder(this)
                    .content("BLOCKED: This device is blocked from using our services due to malicious behaviour.\n\nFor further assistance reach us at support@bookserver.example")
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
                            // ACTION_SENDTO with a mailto URI limits the chooser to email apps;
                            // the subject carries the app version name for the blocked-device
                            // case.
                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", "developer@bookserver.example", null));
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[NCERT App]: Blocked Account (v" + AppInfo.getVersionName(SendQuestion.this) + ")");
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@bookserver.example", "support@bookserver.example"});
                            startActivity(Intent.createChooser(sendIntent, "Send email..."));
                        }
                    })
                    .show();
        } else if (statusCode.equals("404") || statusCode.equals("500") || statusCode.equals("509")) { // SERVER DOWN..
            new MaterialDialog.Builder(this)
                    .content("SERVER DOWN: We're updating our servers for faster downloading speed.\nPlease try later..\n\nFor further assistance reach us at support@bookserver.example")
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
                            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", "developer@bookserver.example", null));
                            // Unlike the blocked case, this subject carries the status code
                            // received, for example "Server Down #509".
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[NCERT App]: Server Down #" + statusCode);
                            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@bookserver.example", "support@bookserver.example"});
                            startActivity(Intent.createChooser(sendIntent, "Send email..."));
                        }
                    })
                    .show();
        }
    }

    /**
     * Has a side effect besides the check: when there is no active network, or it is not
     * connected, it also shows a "No Internet" dialog. It returns true only when an active network
     * reports connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected())
            showMessageDialog("No Internet", "Please make sure you have working Internet Connection.", "OKAY");
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void openPlayStore(String appPackageName) {
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it in a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Sends the question as a form-encoded POST; the version name is sent three times, in the
     * query string, the user agent and field "v". noCache keeps a cached response from standing in
     * for a fresh send. The Future is assigned to sendTask before the callback is attached, so it
     * is set for the whole time the request is pending.
     */
    public void postQuestion(String question, String type) {
        progressDialog.setMessage("Posting Ques..");
        showProgressDialog();
        (sendTask = Ion.with(this)
                .load("https://api.bookserver.example/ncert/json?v=" + AppInfo.getVersionName(this))
                .followRedirect(true)
                .userAgent("NCERT Books A/v" + AppInfo.getVersionName(this))
                .noCache()
                .setBodyParameter("b", bookId)
                .setBodyParameter("c", firstChapterId)
                .setBodyParameter("d", MainActivity.deviceId)
                .setBodyParameter("e", MainActivity.userEmail)
                .setBodyParameter("h", hashedDeviceId)
                .setBodyParameter("n", bookTitle)
                .setBodyParameter("k", AppConfig.key)
                .setBodyParameter("q", question)
                .setBodyParameter("s", classId)
                .setBodyParameter("t", type)
                .setBodyParameter("u", downloadLink)
                .setBodyParameter("v", AppInfo.getVersionName(this))
                .setBodyParameter("type", "POST")
                .asString())
                .setCallback(new FutureCallback() {
                    @Override
                    public void onCompleted(Exception e, Object result) {
                        handleResult(e, (String) result);
                    }

                    public void handleResult(Exception e, String result) {
                        // The progress dialog is hidden and sendTask is cleared before the outcome
                        // is examined, so after any completion the back button leaves without a
                        // prompt.
                        hideProgressDialog();
                        cancelSendTask();
                        // Logs both the exception and the body on every completion, with the
                        // exception text built into the tag.
                        Log.e("Error " + e, "" + result);

                        if (e != null) {
                            Snackbar.make(rootLayout, "Sending Failed!", Snackbar.LENGTH_LONG).show();
                        } else {
                            // The trimmed-free raw body becomes statusCode, so the server must
                            // reply with the bare code string, such as "301", for showStatusDialog
                            // to match it.
                            statusCode = result;
                            showStatusDialog();
                            Snackbar.make(rootLayout, "SUCCESS: Ques sent for review", Snackbar.LENGTH_INDEFINITE).show();
                            questionInput.setText("");
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // A task that has already been cancelled counts the same as no task, so the normal back
        // action runs.
        if (sendTask == null || sendTask.isCancelled())
            super.onBackPressed();
        else {
            // The positive "No" button has no callback and only closes the dialog, leaving the
            // send running.
            new MaterialDialog.Builder(this)
                    .title("Sending..")
                    .content("We're trying to post your question.\n\nAre you sure you want to abort sending?")
                    .positiveText("No")
                    .negativeText("Yes")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Aborting only cancels the request and stays on the screen; the next
                            // back press finds sendTask null and leaves.
                            cancelSendTask();
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Routes the toolbar up arrow through onBackPressed so it gets the same abort prompt
            // while a send is pending.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items of its own.
        return true;
    }

}
