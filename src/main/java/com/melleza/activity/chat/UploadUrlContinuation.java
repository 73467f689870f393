/*
 * Runs once the thumbnail upload finishes. It toasts the error if the upload failed, then asks for
 * the thumbnail's download URL, and UrlFetchListener gets that task.
 */
package com.melleza.activity.chat;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

class UploadUrlContinuation implements Continuation {
    final UploadCompleteListener uploadListener;

    UploadUrlContinuation(UploadCompleteListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    public Task then(@NonNull Task task) throws Exception {
        if (!task.isSuccessful()) {
            Toast.makeText(this.uploadListener.activity, "Error: " +
                    task.getException().getMessage(), Toast.LENGTH_SHORT).show();
        }

        // When UrlFetchListener receives a resolved URL, it overwrites the value set here.
        SettingsActivity.setThumbUrl(this.uploadListener.activity,
                this.uploadListener.thumbRef.getDownloadUrl().toString());
        return this.uploadListener.thumbRef.getDownloadUrl();
    }
}
