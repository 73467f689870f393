/*
 * Completion handler for the delete write in OwnMessageMenuListener, which sets the message type
 * to "Z". It replaces the text of the local Message at the menu's position with a placeholder and
 * shows a toast, and it runs whenever that write completes.
 */
package com.melleza.activity.chat;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.melleza.model.chat.Message;

// Delete completion — updates local message text and shows "Deleted." toast.
class DeleteSuccessListener implements OnCompleteListener<Void> {
    final OwnMessageMenuListener ownListener;

    DeleteSuccessListener(OwnMessageMenuListener ownListener) {
        this.ownListener = ownListener;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        String msg = "Message Deleted.";
        ((Message) ownListener.menuListener.groupActivity.messages.get(ownListener.position)).setm(msg);
        Toast.makeText(ownListener.context, "Deleted.", Toast.LENGTH_SHORT).show();
    }
}
