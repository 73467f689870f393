/*
 * Runs when the new photo fields fail to save to the user's database node, and dismisses the
 * progress dialog that compressImage showed.
 */
package com.melleza.activity.chat;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

class FirestoreFailureListener implements OnFailureListener {
    final UrlFetchListener urlFetchListener;

    FirestoreFailureListener(UrlFetchListener urlFetchListener) {
        this.urlFetchListener = urlFetchListener;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        SettingsActivity.getProgressDialog(urlFetchListener.uploadListener.activity).dismiss();
    }
}
