/*
 * Completion listener for the Firebase Auth profile-photo update started in
 * FirestoreSuccessListener. It reads the task's success flag into a local variable and does
 * nothing more.
 */
package com.melleza.activity.chat;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class TokenUpdateListener implements OnCompleteListener {

    final FirestoreSuccessListener successListener;

    TokenUpdateListener(FirestoreSuccessListener successListener) {
        this.successListener = successListener;
    }

    @Override public void onComplete(@NonNull Task task) {
        boolean s = task.isSuccessful();
    }

}
