/*
 * Completion callback for the two-path image write started by ImageMessageSender. It reaches the
 * activity through sender.listener.activity and changes its state only through ChatActivity's
 * static accessors, on the main thread where Firebase delivers completions.
 */
package com.melleza.activity.chat;

import android.view.View;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;

import java.io.File;
import java.util.HashMap;

import app.ads.AppUtil;

/**
 * A failed write only hides the progress bar and says so. A written row mirrors the text-send
 * bookkeeping: preview "Sent you an image", a notification only for the first send of the session,
 * and a list update on onStop.
 */
class ImageSendCompleteListener implements DatabaseReference.CompletionListener {
    final ImageMessageSender sender;

    ImageSendCompleteListener(ImageMessageSender sender) {
        this.sender = sender;
    }

    @Override
    public void onComplete(com.google.firebase.database.DatabaseError error, DatabaseReference ref) {
        if (error != null) {
            ChatActivity.getUploadProgress(sender.listener.activity).setVisibility(View.GONE);
            Toast.makeText(sender.listener.activity, "Failed to send image. Try again", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the first-send check, so onStop rewrites chats_list even when updateChatList
        // already ran here.
        ChatActivity.setPendingChatListUpdate(sender.listener.activity, true);
        ChatActivity.getUploadProgress(sender.listener.activity).setVisibility(View.GONE);
        ChatActivity.setLastMessage(sender.listener.activity, "Sent you an image");

        if (ChatActivity.getSentMessageCount(sender.listener.activity) == 0){
            if (ChatActivity.isNotifyEnabled(sender.listener.activity) && !ChatActivity.isOnline(sender.listener.activity) && ChatActivity.isInternetConnected(sender.listener.activity) && !ChatActivity.isDeleted(sender.listener.activity)) {
                HashMap<String, Object> notifyMap = new HashMap<>();
                notifyMap.put("f", ChatActivity.getCurrentUserId(sender.listener.activity));
                notifyMap.put("t", "M");
                notifyMap.put("b", "Sent you an image");
                ChatActivity.getDatabase(sender.listener.activity)
                        .child("user_activity")
                        .child(ChatActivity.getOtherUserId(sender.listener.activity))
                        .child("notifs")
                        .push()
                        .setValue(notifyMap);
                // The local Sent folder (Temp, Thumb and Original files) is deleted only inside
                // this notification branch; handlePickResult recreates the folders on the next
                // pick.
                AppUtil.deleteRecursive(new File(ChatActivity.getMediaDirectory(sender.listener.activity)+"/Images/Sent"));
            }
            // updateChatList writes nothing once a delete has started.
            sender.listener.activity.updateChatList();
        }

        // sentMessageCount and notifyEnabled are the same state sendTextMessage uses, so after
        // this send neither path pushes another notification.
        ChatActivity.setSentMessageCount(sender.listener.activity, (ChatActivity.getSentMessageCount(sender.listener.activity) + 1));
        ChatActivity.setNotifyEnabled(sender.listener.activity, false);
    }
}
