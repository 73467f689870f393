package com.melleza.library.live.profileedit;

import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.storage.StorageReference;

import java.util.HashMap;
import java.util.Map;

import app.ads.AppUtil;

/**
 * The original's download URL is known: uploads the thumbnail, then stores the photo in users/<uid> (X and I the
 * tokens of the original and the thumbnail, R the file name) and makes the thumbnail the account's photo.
 */
class UploadCompleteListener implements OnCompleteListener<Uri> {
    private final SettingsActivity activity;
    private final StorageReference thumbRef;
    private final String imageName;
    private final String ext;

    UploadCompleteListener(SettingsActivity activity, StorageReference thumbRef, String imageName, String ext) {
        this.activity = activity;
        this.thumbRef = thumbRef;
        this.imageName = imageName;
        this.ext = ext;
    }

    @Override
    public void onComplete(Task<Uri> original) {
        // No toast here: a failed upload was already reported by OriginalUploadContinuation.
        if (!original.isSuccessful()) {
            activity.progressDialog.dismiss();
            return;
        }
        thumbRef.putFile(Uri.fromFile(activity.outputFile))
                .continueWithTask(upload -> thumbRef.getDownloadUrl())
                .addOnCompleteListener(thumb -> {
                    if (!thumb.isSuccessful()) {
                        activity.progressDialog.dismiss();
                        activity.showToast("Failed to send image. Try again");
                        return;
                    }
                    Map<String, Object> photo = new HashMap<>();
                    // Only the token query parameter of each download URL is stored, not the whole
                    // URL, and R holds the file name, e.g. "abc" and "webp" give "abc.webp".
                    photo.put("X", AppUtil.getUrlParam(original.getResult().toString(), "token"));
                    photo.put("I", AppUtil.getUrlParam(thumb.getResult().toString(), "token"));
                    photo.put("R", imageName + "." + ext);
                    // Neither this write nor updateProfile is awaited, so the dialog closes and
                    // the success toast shows before either is confirmed.
                    activity.userRef.updateChildren(photo);
                    activity.auth.getCurrentUser().updateProfile(
                            new UserProfileChangeRequest.Builder().setPhotoUri(thumb.getResult()).build());
                    activity.progressDialog.dismiss();
                    activity.showToast("Profile photo updated.");
                });
    }
}
