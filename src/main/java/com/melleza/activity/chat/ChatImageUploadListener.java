/*
 * Second link of a chat image upload chain built from Firebase Storage tasks. Once the full-size
 * image's download URL is known, it is saved on ChatActivity and the local thumbnail file is
 * uploaded to thumbRef. ThumbnailUploadContinuation turns that upload into its next task, and
 * ImageMessageSender receives the outcome. The fields carry the paths, extension and message key
 * those later steps read.
 */
package com.melleza.activity.chat;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

/**
 * Runs after the original's URL task. Only on success does it replace originalUrl with that result
 * and upload the thumbnail file; on failure the chain ends here.
 */
class ChatImageUploadListener implements OnCompleteListener {
    final ChatActivity activity;
    final StorageReference thumbRef;
    final String extension;
    final String myChatPath;
    final String baseName;
    final String otherChatPath;

    ChatImageUploadListener(ChatActivity activity, StorageReference thumbReference, String imageExtension, String currentUserRef, String messageKey, String oppositeUserRef) {
        this.activity = activity;
        this.thumbRef = thumbReference;
        this.extension = imageExtension;
        this.myChatPath = currentUserRef;
        this.baseName = messageKey;
        this.otherChatPath = oppositeUserRef;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        if (task.isSuccessful()) {
            // The task's result is cast to Uri, so this listener must be attached to a task that
            // yields a download Uri.
            ChatActivity.setOriginalUrl(activity, ((Uri) task.getResult()).toString());
            Uri thumbnailUri = Uri.fromFile(ChatActivity.getThumbnailFile(activity));
            thumbRef.putFile(thumbnailUri)
                    .continueWithTask(new ThumbnailUploadContinuation(this))
                    .addOnCompleteListener(new ImageMessageSender(this));
        }
    }
}
