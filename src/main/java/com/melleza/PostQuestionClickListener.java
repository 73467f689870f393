/*
 * Validates the question form before posting. The keyboard is hidden, then the first failing check
 * (no type chosen, fewer than 10 or more than 500 characters after trimming) shows its message.
 * Only input passing all three checks reaches SendQuestion.postQuestion, along with a type code.
 */
package com.melleza;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/** The send button: checks the question type and length, then posts the question. */
final class PostQuestionClickListener implements View.OnClickListener {
    private final SendQuestion activity;

    PostQuestionClickListener(SendQuestion activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        String question = activity.qTextM.getText().toString().trim();
        String type = activity.qType.getSelectedItem().toString().trim();
        if (type.equals("Select Question Type")) {
            Snackbar.make(activity.rootLayout, "Select Ques. Type", Snackbar.LENGTH_LONG).show();
            // Reopens the type spinner after half a second so the user can pick a type right away.
            activity.handler.postDelayed(activity.qType::performClick, 500);
        } else if (question.length() < 10) {
            Toast.makeText(activity, "Question too short", Toast.LENGTH_SHORT).show();
        } else if (question.length() > 500) {
            Toast.makeText(activity, "Question too Long.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Sending Question for Review", Toast.LENGTH_LONG).show();
            // "Chapter Exercise" maps to code "1"; every other chosen type maps to "2".
            activity.postQuestion(question, type.equals("Chapter Exercise") ? "1" : "2");
        }
    }
}
