/*
 * Files a report for another user's message once a reason is picked. The reason index becomes a
 * category name, a new key is generated under that category, and one updateChildren call writes
 * the reporter, the group and a copy of the message fields. ReportResultListener then shows
 * whether the report was sent.
 */
package com.melleza.activity.chat;

import android.content.DialogInterface;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;
import com.melleza.model.chat.Message;

import java.util.HashMap;

import app.ads.AppUtil;

import com.google.firebase.database.ServerValue;

// Report reason selector — processes the chosen reason and writes the report to admin database.
class ReportReasonListener implements DialogInterface.OnClickListener {
    final OtherMessageMenuListener otherListener;

    ReportReasonListener(OtherMessageMenuListener otherListener) {
        this.otherListener = otherListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Toast.makeText(otherListener.context, "Reporting..", Toast.LENGTH_SHORT).show();
        // Indexes follow the reason list in OtherMessageMenuListener, and any other index files
        // the report under "Unknown".
        String category = "Unknown";
        if (which == 0) {category="abusive_hateful";}
        else if(which == 1) {category="adult_vulgar";}
        else if(which == 2) {category="sensitive_image";}
        else if(which == 3) {category="spam_suspicious";}
        else if(which == 4) {category="unrelated_activity";}
        String reportPath = "admin//report/chats/" + category;
        // The key is created under admin/report/chats/<category>. The report is then written
        // through one updateChildren call at reportPath plus that key.
        String reportKey = FirebaseDatabase.getInstance().getReference()
                .child("admin")
                .child("report")
                .child("chats")
                .child(category)
                .push()
                .getKey();

        Message mMessage = otherListener.message;
        GroupActivity ga = otherListener.menuListener.groupActivity;

        HashMap<String, Object> reportData = new HashMap<>();
        // rt becomes server time on write. The reporter fields need a signed-in user, and missing
        // message fields get fixed fallbacks, so every key is always present.
        reportData.put("rt", ServerValue.TIMESTAMP);//report time
        reportData.put("rU", ga.auth.getCurrentUser().getUid()); //report user id
        reportData.put("rn", AppUtil.firstWord(AppUtil.firstNonNull(ga.auth.getCurrentUser().getDisplayName(), ""))); //reporter name
        // id and gp locate the reported node: the message's child key within this group's id.
        reportData.put("id", mMessage.getChildkey());
        reportData.put("gp", ga.groupId);
        reportData.put("mt", AppUtil.firstNonNull(mMessage.getc(), "X"));
        reportData.put("ms", AppUtil.firstNonNull(mMessage.getm(), ""));
        // mi and mx copy the image tokens i and x, with "d" when they are absent.
        reportData.put("mi", AppUtil.firstNonNull(mMessage.geti(), "d"));
        reportData.put("mx", AppUtil.firstNonNull(mMessage.getx(), "d"));
        reportData.put("mf", AppUtil.firstNonNull(mMessage.getf(), "deleted"));
        reportData.put("mn", AppUtil.firstNonNull(mMessage.getn(), "anon"));
        reportData.put("mt", AppUtil.firstNonNull(mMessage.gett(), "-"));

        HashMap<String, Object> updates = new HashMap<>();
        updates.put(reportPath + "/" + reportKey, reportData);

        FirebaseDatabase.getInstance().getReference().updateChildren(updates, new ReportResultListener(this));
    }
}
