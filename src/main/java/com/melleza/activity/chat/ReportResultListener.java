package com.melleza.activity.chat;

import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.ads.AppConfig;

// Report submission result listener — shows toast and logs result.
class ReportResultListener implements com.google.firebase.database.b_2.d_2 {
    final ReportReasonListener reportListener;

    ReportResultListener(ReportReasonListener reportListener) {
        this.reportListener = reportListener;
    }

    /**
     * Errors are logged only when AppConfig.adsEnabled is set. The toast is shown in every case.
     */
    @Override
    public void a(w7.b_2 databaseError, @NonNull com.google.firebase.database.b_2 databaseReference) {
        if (databaseError != null && AppConfig.adsEnabled) {
            Log.e("Reporting Message.", databaseError.g());
        }
        Toast.makeText(reportListener.otherListener.context, "Report Sent.", Toast.LENGTH_SHORT).show();
    }
}
