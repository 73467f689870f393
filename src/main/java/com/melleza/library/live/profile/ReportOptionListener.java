/*
 * Files a report on the viewed profile under the reason the user picked. Each report is pushed as
 * a new child, so repeated reports add entries instead of overwriting earlier ones. The reportSent
 * flag on the activity changes only after the server confirms the write.
 */
package com.melleza.library.live.profile;

import android.content.DialogInterface;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/** A reason picked in the report dialog: files the report under admin/report/profile/<reason>. */
class ReportOptionListener implements DialogInterface.OnClickListener {
    /**
     * Indexed by the tapped item's position, so this order must match the order of the report
     * dialog's items, with which between 0 and 4.
     */
    private static final String[] CATEGORIES = {"abusive_hateful", "appears_hacked", "fake_account", "spam_suspicious", "vulgar_message"};
    private final ProfileActivity activity;

    ReportOptionListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DatabaseReference reports = FirebaseDatabase.getInstance().getReference()
                .child("admin").child("report").child("profile").child(CATEGORIES[which]);
        Map<String, Object> report = new HashMap<>();
        // ServerValue.TIMESTAMP is replaced by the server's own time when the write is stored, not
        // the device's clock.
        report.put("rt", ServerValue.TIMESTAMP);
        report.put("rd", activity.currentUserId);
        report.put("rn", activity.currentUserName);
        report.put("mu", activity.visitUserId);
        report.put("mn", activity.profileTitle);
        // push() makes a unique, time-ordered key, so two reports for the same reason never
        // collide.
        reports.push().setValue(report, (error, ref) -> {
            if (error == null) {
                activity.reportSent = true;
            }
            Toast.makeText(activity, error == null ? "Report Sent." : "Report Failed.", Toast.LENGTH_SHORT).show();
        });
    }
}
