/*
 * Group-chat counterpart of the image upload step, working on a GroupActivity. When the original's
 * upload task succeeds, it stores the result Uri as a string in photoToken, then uploads
 * groupActivity.thumbnailFile to thumbRef and chains ImageUploadContinuation and
 * ImageSendListener, both given this listener so they can read its fields. A failed task is
 * ignored without any message.
 */
package com.melleza.activity.chat;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

// Upload completion listener — uploads thumbnail and sends database notification.
class ImageUploadListener implements OnCompleteListener {
    final GroupActivity groupActivity;
    final StorageReference thumbRef;
    final String extension;
    final String path;
    final String key;

    ImageUploadListener(GroupActivity groupActivity, StorageReference thumbRef, String extension, String path, String key) {
        this.groupActivity = groupActivity;
        this.thumbRef = thumbRef;
        this.extension = extension;
        this.path = path;
        this.key = key;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        if (task.isSuccessful()) {
            groupActivity.photoToken = ((Uri) task.getResult()).toString();
            // thumbnailFile must already be set on the GroupActivity, because Uri.fromFile needs a
            // file.
            thumbRef.putFile(Uri.fromFile(groupActivity.thumbnailFile))
                    .continueWithTask(new ImageUploadContinuation(this))
                    .addOnCompleteListener(new ImageSendListener(this));
        }
    }
}
