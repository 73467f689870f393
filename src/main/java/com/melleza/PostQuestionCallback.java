/*
 * Completes the question post started by SendQuestion. It ends the progress and the request first,
 * then either reports a failed send or stores the returned body as the response code, hands it to
 * the activity and clears the question box.
 */
package com.melleza;

import android.util.Log;

import com.google.android.material.snackbar.Snackbar;
import com.koushikdutta.async.future.FutureCallback;

/** The server's reply to a posted question: its body is the status code. */
final class PostQuestionCallback implements FutureCallback<String> {
    private final SendQuestion activity;

    PostQuestionCallback(SendQuestion activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted(Exception e, String result) {
        activity.dismissProgress();
        activity.cancelRequest();
        Log.e("Error " + e, "" + result);
        // A non-null exception means no reply arrived, so the typed question is kept for another
        // try.
        if (e != null) {
            Snackbar.make(activity.rootLayout, "Sending Failed!", Snackbar.LENGTH_LONG).show();
        } else {
            activity.responseCode = result;
            activity.showResponseError();
            Snackbar.make(activity.rootLayout, "SUCCESS: Ques sent for review", Snackbar.LENGTH_INDEFINITE).show();
            activity.qTextM.setText("");
        }
    }
}
