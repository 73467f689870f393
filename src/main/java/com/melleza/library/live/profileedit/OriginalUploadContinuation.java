/*
 * Chains the original photo's upload to a request for its download URL. The returned task is what
 * UploadCompleteListener receives, and that listener checks whether it succeeded.
 */
package com.melleza.library.live.profileedit;

import android.net.Uri;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

/** The original is uploaded: asks for its download URL (a failed upload fails that task too). */
class OriginalUploadContinuation implements Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
    private final SettingsActivity activity;
    private final StorageReference ref;

    OriginalUploadContinuation(SettingsActivity activity, StorageReference ref) {
        this.activity = activity;
        this.ref = ref;
    }

    @Override
    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) {
        // On failure the error is toasted here, and the URL request below is still made and
        // returned either way.
        if (!task.isSuccessful()) {
            activity.showToast("Upload Error: " + task.getException().getMessage());
        }
        return ref.getDownloadUrl();
    }
}
