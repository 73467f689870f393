package com.melleza.activity.chat;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.ads.AppConfig;

// Send result listener — handles the database update result.
class ImageSendResultListener implements com.google.firebase.database.DatabaseReference.CompletionListener {
    final ImageSendListener sendListener;

    ImageSendResultListener(ImageSendListener sendListener) {
        this.sendListener = sendListener;
    }

    /**
     * A failed write only hides the indicator and says so. A success clears the input, hides the
     * indicator and sets messageSent, so onStop uses updateChatLists.
     */
    @Override
    public void onComplete(com.google.firebase.database.DatabaseError databaseError, @NonNull com.google.firebase.database.DatabaseReference databaseReference) {
        if (databaseError != null && AppConfig.adsEnabled) {
            Log.e("from_image_chat: ", databaseError.getMessage());
        }

        GroupActivity ga = sendListener.uploadListener.groupActivity;
        if (databaseError != null) {
            ga.uploadIndicator.setVisibility(View.GONE);
            Toast.makeText(ga, "Failed to send image. Try again", Toast.LENGTH_SHORT).show();
            return;
        }
        ga.messageInput.setText("");
        ga.messageSent = true;
        ga.uploadIndicator.setVisibility(View.GONE);
    }
}
