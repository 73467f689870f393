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
     * Errors are logged only when AppConfig.adsEnabled is set. The toast is shown in every case.
     */
    @Override
    public void onComplete(com.google.firebase.database.DatabaseError databaseError, @NonNull com.google.firebase.database.DatabaseReference databaseReference) {
        if (databaseError != null && AppConfig.adsEnabled) {
            Log.e("Reporting Message.", databaseError.getMessage());
        }
        Toast.makeText(reportListener.otherListener.context, "Report Sent.", Toast.LENGTH_SHORT).show();
    }
}
