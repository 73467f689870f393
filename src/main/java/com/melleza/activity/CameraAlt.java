/*
 * An activity with no layout of its own that asks the user to type a question in a dialog the user
 * cannot dismiss, then searches for it. onCreate reads an optional "class_id" extra into classId
 * and then shows the dialog. Submit builds a query URL from the question, classId and the device
 * id, and opens it in WebViewBrowser. Either button finishes the activity, so it never stays on
 * screen after the dialog closes.
 */
package com.melleza.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import app.ads.AppUtil;
import com.melleza.R;
import com.melleza.utils.WebViewBrowser;

public class CameraAlt extends androidx.appcompat.app.AppCompatActivity  {
    /**
     * Stays "0" when the launching intent carries no "class_id" extra, and is sent as the "c"
     * query parameter.
     */
    public String classId = "0";

    /**
     * Uri.Builder percent-encodes each parameter, so the question "what is osmosis" is sent as
     * q=what%20is%20osmosis. The "showAd" extra is always true for this launch.
     */
    private void openSearchResults(String query) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("www.studyhub.example")
                .appendPath("epub")
                .appendPath("ncert")
                .appendPath("search")
                .appendQueryParameter("show", "qa")
                .appendQueryParameter("utm", "com.melleza.ocr")
                .appendQueryParameter("d", (AppUtil.getDeviceId(CameraAlt.this, false)))
                .appendQueryParameter("c", classId)
                .appendQueryParameter("q", query);
        Intent intent = new Intent();
        intent.setClass(CameraAlt.this, WebViewBrowser.class);
        intent.putExtra("showAd", true);
        intent.putExtra("url", builder.build().toString());
        startActivity(intent);
    }



    private void showQuestionDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The params are filled from the dialog window's attributes now but applied only after
        // dialog.show(), so the wrap-content size is set on the window that is actually shown.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        dialog.setContentView(R.layout.dialog_add_review);
        // Back presses and outside taps do nothing, so the two buttons are the only way out.
        dialog.setCancelable(false);
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        final EditText etPost = (EditText) dialog.findViewById(R.id.et_post);
        AppCompatButton btnCancel = (AppCompatButton) dialog.findViewById(R.id.bt_cancel);
        AppCompatButton btnSubmit = (AppCompatButton) dialog.findViewById(R.id.bt_submit);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Without finish() the user would be left on an empty activity, because onCreate
                // sets no content view.
                CameraAlt.this.finish();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String reviewText = etPost.getText().toString().trim();
                // The text is trimmed first, so input made only of spaces also counts as empty and
                // keeps the dialog open.
                if (reviewText.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Please Type question for answer.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getApplicationContext(), "Searching..", Toast.LENGTH_SHORT).show();
                // The browser is started before this activity finishes, so WebViewBrowser opens on
                // top of it.
                runSearch(CameraAlt.this, reviewText);
                dialog.dismiss();
                CameraAlt.this.finish();
            }

        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any type of extra is accepted because it is turned into a string with toString().
        if (getIntent().getExtras() != null && getIntent().getExtras().get("class_id") != null) {
            this.classId = getIntent().getExtras().get("class_id").toString();
        }
        showQuestionDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A static entry point that the anonymous click listener uses to reach the private
     * openSearchResults.
     */
    static void runSearch(CameraAlt obj, String question){
        obj.openSearchResults(question);
    }
}
