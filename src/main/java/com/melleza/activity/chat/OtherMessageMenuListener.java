/*
 * Acts on the option picked for another user's message: copy its text, open the sender's profile,
 * or open a report-reason dialog whose choice goes to ReportReasonListener. The option dialog is
 * dismissed first in every case, and the report dialog is built on the same context.
 */
package com.melleza.activity.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melleza.model.chat.Message;

import app.ads.AppUtil;

// Pop-up menu for other-user messages (Copy, View profile, Report).
class OtherMessageMenuListener implements DialogInterface.OnClickListener {
    final MessageMenuClickListener menuListener;
    final Message message;
    final Context context;

    OtherMessageMenuListener(MessageMenuClickListener menuListener, Message message, Context context) {
        this.menuListener = menuListener;
        this.message = message;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if(which == 0) { // Copy
            // Copy uses the message's m field. Blank or missing text copies nothing and shows a
            // notice instead.
            String text = AppUtil.firstNonNull(message.getm(), "");
            if (text.trim().length() > 0) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService("clipboard");
                ClipData clip = ClipData.newPlainText("Learnova", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context,"Copied.", Toast.LENGTH_SHORT).show();
            }else{Toast.makeText(context,"No Text to Copy.", Toast.LENGTH_SHORT).show();}
        }
        if (which == 1){//view profile
            Intent profileIntent = new Intent(context, ProfileActivity.class);
            // A missing sender id opens the profile screen with the id "deleted".
            profileIntent.putExtra("visitUserId", AppUtil.firstNonNull(message.getf(), "deleted"));
            context.startActivity(profileIntent);
        }
        if(which == 2) { // Report
            // Reasons are listed in the index order that ReportReasonListener maps to categories.
            // The split literal joins to "Sensitive Image".
            CharSequence[] reasons = {"Abusive or Hateful", "Adult or Vulgar", "Sensitive"
                    + " Image", "Spam or Suspicious", "Unrelated to Group"};
            AlertDialog.Builder reasonBuilder = new AlertDialog.Builder(context);
            reasonBuilder.setTitle("Report message as");
            reasonBuilder.setItems(reasons, new ReportReasonListener(this));
            reasonBuilder.show();
        }
    }
}
