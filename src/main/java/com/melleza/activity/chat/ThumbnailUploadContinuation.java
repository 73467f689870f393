/*
 * Chains the thumbnail upload to a download-URL request. A failed upload is toasted, but the URL
 * task is still returned, so the failure reaches ImageMessageSender through that task.
 */
package com.melleza.activity.chat;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

class ThumbnailUploadContinuation implements Continuation {
    final ChatImageUploadListener listener;

    ThumbnailUploadContinuation(ChatImageUploadListener listener) {
        this.listener = listener;
    }

    @Override
    public Task then(@NonNull Task task) {
        if (!task.isSuccessful()) {
            Toast.makeText(listener.activity, "Error: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Continue with the task to get the download URL
        ChatActivity.setThumbnailUrl(listener.activity, listener.thumbRef.getDownloadUrl().toString());
        // The Task's own string stored just above is replaced in ImageMessageSender from this
        // task's Uri result when it succeeds.
        return listener.thumbRef.getDownloadUrl();
    }
}
