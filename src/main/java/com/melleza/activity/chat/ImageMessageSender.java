/*
 * Runs when the thumbnail's download-URL task finishes. On success it keeps only the token
 * parameter of both image URLs, builds an image row (extension in m, "I" in c, server time in t,
 * sender in f, thumbnail token in i, original token in x), and writes it under the same key to
 * both chat paths in one updateChildren, with ImageSendCompleteListener handling the result.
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

class ImageMessageSender implements OnCompleteListener {
    final ChatImageUploadListener listener;

    ImageMessageSender(ChatImageUploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(@NonNull Task task) {
        if (task.isSuccessful()) {
            // A download-URL task yields a Uri; its full string is stored first and then narrowed
            // to the token parameter by getUrlParam.
            ChatActivity.setThumbnailUrl(listener.activity, ((Uri) task.getResult()).toString());
            ChatActivity.setThumbnailUrl(listener.activity, AppUtil.getUrlParam(ChatActivity.getThumbnailUrl(listener.activity), "token"));
            // The original's value was stored by uploadImage's continuation and is narrowed the
            // same way.
            ChatActivity.setOriginalUrl(listener.activity, AppUtil.getUrlParam(ChatActivity.getOriginalUrl(listener.activity), "token"));
            HashMap<String, Object> messageMap = new HashMap<>();
            messageMap.put("m", listener.extension);
            messageMap.put("c", "I");
            messageMap.put("t", ServerValue.TIMESTAMP);
            messageMap.put("f", ChatActivity.getCurrentUserId(listener.activity));
            messageMap.put("i", ChatActivity.getThumbnailUrl(listener.activity));
            messageMap.put("x", ChatActivity.getOriginalUrl(listener.activity));

            HashMap<String, Object> insertData = new HashMap<>();
            // baseName is the push key from handleCroppedImage, so the storage file names and both
            // row keys match.
            insertData.put(listener.myChatPath +"/"+ listener.baseName, messageMap);
            insertData.put(listener.otherChatPath +"/"+ listener.baseName, messageMap);

            ChatActivity.getDatabase(listener.activity).updateChildren(insertData, new ImageSendCompleteListener(this));

        } else {
            // A failed thumbnail upload or URL request ends here without writing a row.
            Toast.makeText(listener.activity, "Failed to send image. Try again", Toast.LENGTH_SHORT).show();
        }
    }
}
