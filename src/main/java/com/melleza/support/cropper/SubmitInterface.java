/*
 * Input callback for the question dialog. It trims the entered text and reopens the dialog when
 * nothing is left. Otherwise it stores the question on the picker and opens the in-app browser,
 * showing ads, on a search URL built from the device id, the class id and the question.
 */
package com.melleza.support.cropper;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melleza.utils.WebViewBrowser;

import app.ads.AppUtil;

/**
 * The question dialog's search: opens the Q&A search for the verified or typed question in the in-app browser.
 * An empty question asks again, in the same mode.
 */
class SubmitInterface implements MaterialDialog.InputCallback {
    private final Picker picker;
    private final int mode;

    SubmitInterface(Picker picker, int mode) {
        this.picker = picker;
        this.mode = mode;
    }

    @Override
    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
        String question = input.toString().trim();
        if (question.isEmpty()) {
            Toast.makeText(picker, "Please Type question for answer.", Toast.LENGTH_SHORT).show();
            // Passing mode back reopens the dialog in the same mode as this one. Input of only
            // spaces, such as "  ", trims to empty and also lands here.
            picker.showQuestionDialog(mode);
            return;
        }
        picker.questionText = question;
        // Uri.Builder percent-encodes each query value, so a question containing spaces or & stays
        // a single q parameter.
        Uri url = new Uri.Builder().scheme("https").authority("www.bookreader.example")
                .appendPath("epub").appendPath("ncert").appendPath("search")
                .appendQueryParameter("show", "qa")
                .appendQueryParameter("utm", "com.melleza.ocr")
                .appendQueryParameter("d", AppUtil.getDeviceId(picker, false))
                .appendQueryParameter("c", picker.classId)
                .appendQueryParameter("q", question)
                .build();
        Intent intent = new Intent(picker, WebViewBrowser.class);
        intent.putExtra("showAd", true);
        intent.putExtra("url", url.toString());
        picker.startActivity(intent);
    }
}
