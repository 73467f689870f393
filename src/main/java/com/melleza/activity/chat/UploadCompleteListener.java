/*
 * Second step of the upload. Once the original image's download URL resolves, it stores that URL
 * on the activity and uploads the thumbnail file to thumbRef. UploadUrlContinuation and then
 * UrlFetchListener get the thumbnail upload's result.
 */
package com.melleza.activity.chat;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

class UploadCompleteListener implements OnCompleteListener {
    final SettingsActivity activity;
    final StorageReference thumbRef;
    final String baseName;
    final String extension;

    UploadCompleteListener(SettingsActivity activity, StorageReference thumbRef, String baseName, String extension) {
        this.activity = activity;
        this.thumbRef = thumbRef;
        this.baseName = baseName;
        this.extension = extension;
    }

    public void onComplete(@NonNull Task task) {
        // Only a resolved original URL starts the thumbnail upload; otherwise the chain stops
        // here.
        if (task.isSuccessful()) {
            // Overwrites originalUc with the resolved download URL, which UrlFetchListener later
            // reduces with getUrlParam.
            SettingsActivity.setOriginalUrl(this.activity, ((Uri) task.getResult()).toString());
            this.thumbRef.putFile(Uri.fromFile(SettingsActivity.getThumbnailFile(this.activity)))
                    .continueWithTask(new UploadUrlContinuation(this))
                    .addOnCompleteListener(new UrlFetchListener(this));
        }

    }
}
