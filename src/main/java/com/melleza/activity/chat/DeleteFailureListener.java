/*
 * Failure handler for the delete write made in OwnMessageMenuListener. It only shows a short toast
 * through that listener's context and leaves the local message list unchanged.
 */
package com.melleza.activity.chat;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

// Delete failure — shows "Unable to Delete." toast.
class DeleteFailureListener implements OnFailureListener {
    final OwnMessageMenuListener ownListener;

    DeleteFailureListener(OwnMessageMenuListener ownListener) {
        this.ownListener = ownListener;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Toast.makeText(ownListener.context, "Unable to Delete.", Toast.LENGTH_SHORT).show();
    }
}
