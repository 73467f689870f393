/*
 * Continuation in the image upload chain. After the task it follows completes, it shows a toast if
 * that task failed, then returns the download-URL task of the thumbnail reference held by
 * ImageUploadListener, so the next step receives that URL.
 */
package com.melleza.activity.chat;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

// Upload continuation — fetches the thumbnail's download URL after its upload.
class ImageUploadContinuation implements Continuation {
    final ImageUploadListener uploadListener;

    ImageUploadContinuation(ImageUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    @Override
    public Object then(@NonNull Task task) {
        if (!task.isSuccessful()) {
            String error = "Error: " + task.getException().getMessage();
            Toast.makeText(uploadListener.groupActivity, error, Toast.LENGTH_SHORT).show();
        }
        uploadListener.groupActivity.imageUrl = uploadListener.thumbRef.getDownloadUrl().toString();
        return uploadListener.thumbRef.getDownloadUrl();
    }
}
