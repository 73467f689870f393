/*
 * Last step of the image send chain. When the download-URL task completes, it builds an image
 * message and writes it, together with any reply-notification entries, in one updateChildren call.
 * It reads and updates the owning GroupActivity's fields and the static reply state, and passes
 * the write result to ImageSendResultListener.
 */
package com.melleza.activity.chat;

import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import app.ads.AppUtil;

import com.google.firebase.database.ServerValue;

// Send message listener — sends image data to database after upload completes.
class ImageSendListener implements OnCompleteListener {
    final ImageUploadListener uploadListener;

    ImageSendListener(ImageUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * Final step. In one updateChildren call it writes the image message and, when the reply rules of
     * sendMessage pass, a notification under notifs/<millis> plus the recipient's chats_list
     * entry.
     */
    @Override
    public void onComplete(@NonNull Task task) {
        GroupActivity ga = uploadListener.groupActivity;
        if (task.isSuccessful()) {
            // The task result is a download Uri, and only its token parameter is kept in imageUrl
            // and stored as i. photoToken is cut down to its token the same way and stored as x.
            ga.imageUrl = ((Uri) task.getResult()).toString();
            ga.imageUrl = AppUtil.getUrlParam(ga.imageUrl, "token");
            ga.photoToken = AppUtil.getUrlParam(ga.photoToken, "token");
            HashMap<String, Object> messageMap = new HashMap<>();
            // For image messages m holds the file extension. GroupActivity's image-click handler
            // appends it to the child key to name the file.
            messageMap.put("m", uploadListener.extension);
            messageMap.put("f", ga.userId);
            messageMap.put("n", ga.userDisplayName);
            messageMap.put("u", ga.userPhotoUrl);
            messageMap.put("c", "I"); // message type
            messageMap.put("t", ServerValue.TIMESTAMP);
            messageMap.put("i", ga.imageUrl);
            messageMap.put("x", ga.photoToken);
            if (GroupActivity.replyActive) {
                messageMap.put("j", GroupActivity.replyKey);
                messageMap.put("k", GroupActivity.replyUserName);
                messageMap.put("y", GroupActivity.replyText);
            }

            HashMap<String, Object> updates = new HashMap<>();
            // The message node is <path>/<key>, with the key pushed in handleCroppedImage, which
            // also names the Storage files.
            updates.put(uploadListener.path + "/" + uploadListener.key, messageMap);

            if (GroupActivity.replyActive && !ga.hiddenUserNames.contains(GroupActivity.replyUserId) && !GroupActivity.notifiedUsers.contains(GroupActivity.replyUserId)
                        && (System.currentTimeMillis() - GroupActivity.lastNotifyTime > 120000)) {
                HashMap<String, Object> responseMap = new HashMap<>();
                responseMap.put("f", ga.userId);
                responseMap.put("t", "G");
                responseMap.put("b", "Image File.");
                responseMap.put("g", ga.groupName);//gname
                responseMap.put("h", ga.groupId);
                // The notification's node key is the device clock in milliseconds at send time.
                // Its preview text is fixed because image messages carry no text.
                updates.put("user_activity/" + GroupActivity.replyUserId + "/notifs/" + System.currentTimeMillis(), responseMap);

                HashMap<String, Object> chatMap = new HashMap<>();
                chatMap.put("l", ServerValue.TIMESTAMP);
                chatMap.put("t", "G");
                chatMap.put("n", ga.userDisplayName + ": Image File.");
                updates.put("user_activity/" + GroupActivity.replyUserId + "/chats_list/" + ga.groupId, chatMap);
            };


            // As in sendMessage, the target is recorded after any reply, so later replies to the
            // same user from this screen write no entries.
            if (GroupActivity.replyActive) {
                ga.hiddenUserNames.add(GroupActivity.replyUserId);
                GroupActivity.notifiedUsers.add(GroupActivity.replyUserId);
            }
            if (!GroupActivity.replyIsThread) {ga.resetReplyState();}
                ga.database.updateChildren(updates, new ImageSendResultListener(this));
        } else {
            Toast.makeText(ga, "Failed to send image. Try again", Toast.LENGTH_SHORT).show();
        }
        // The status line goes back to its default whether or not the task succeeded.
        ga.activeStatusView.setText("Live Discussion");
    }
}
