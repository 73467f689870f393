/*
 * Runs after the new photo fields are saved to the user's database node. It sets the Firebase Auth
 * profile photo to the thumbnail download URL, then dismisses the activity's progress dialog. The
 * auth update's completion goes to TokenUpdateListener.
 */
package com.melleza.activity.chat;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;

class  FirestoreSuccessListener implements OnSuccessListener {
    final UrlFetchListener urlFetchListener;
    final String downloadUrl;

    FirestoreSuccessListener(UrlFetchListener urlFetchListener, String downloadUrl) {
        this.urlFetchListener = urlFetchListener;
        this.downloadUrl = downloadUrl;
    }

    public void onProfileUrlSaved(Void aVoid) {
        // getCurrentUser() must be non-null here or this call throws. The photo URI is the full
        // thumbnail URL with "&O=" and the value UrlFetchListener last stored through
        // setOriginalUrl appended to it.
        FirebaseAuth.getInstance().getCurrentUser()
                .updateProfile(
                        new UserProfileChangeRequest.Builder().setPhotoUri(
                                Uri.parse(downloadUrl + "&O=" + SettingsActivity.getOriginalUrl(
                                        urlFetchListener.uploadListener.activity)))
                                .build())
                .addOnCompleteListener(new TokenUpdateListener(this));

        // This runs straight after the profile update is started and does not wait for it to
        // complete.
        SettingsActivity.getProgressDialog(this.urlFetchListener.uploadListener.activity).dismiss();

    }

    @Override
    public void onSuccess(Object o) {
        // The database update task yields Void, so the cast only adapts the raw OnSuccessListener
        // signature.
        onProfileUrlSaved((Void) o);
    }
}
