package com.melleza.activity.chat;

import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.ads.AppConfig;

// Report submission result listener — shows toast and logs result.
class ReportResultListener implements com.google.firebase.database.DatabaseReference.CompletionListener {
    final ReportReasonListener reportListener;

    ReportResultListener(ReportReasonListener reportListener) {
        this.reportListener = reportListener;
    }

    /**
     * Errors are logged only when AppConfig.adsEnabled is set. The sent toast is shown only on success.
     */
    @Override
    public void onComplete(com.google.firebase.database.DatabaseError databaseError, @NonNull com.google.firebase.database.DatabaseReference databaseReference) {
        if (databaseError != null && AppConfig.adsEnabled) {
            Log.e("Reporting Message.", databaseError.getMessage());
        }
        if (databaseError != null) {
            Toast.makeText(reportListener.otherListener.context, "Report Failed.", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(reportListener.otherListener.context, "Report Sent.", Toast.LENGTH_SHORT).show();
    }
}
