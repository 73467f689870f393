/*
 * Turns incoming Firebase Cloud Messaging messages that carry a notification part into system
 * notifications. onMessageReceived copies the sender id and name, title, body, click action and
 * image URL into instance fields, ensures the notification channel exists, and builds a
 * notification whose tap target depends on the click action. When a non-chat message has an http
 * image URL, the notification is posted from a Glide callback through showNotification after the
 * image loads or fails; otherwise it is posted at once. Data-only messages are logged and dropped.
 */
package com.melleza.library.live.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melleza.R;
import com.melleza.activity.chat.GroupActivity;
import com.melleza.activity.chat.ProfileActivity;

public class MyMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Per-message values, overwritten on each received message before its notification is built.
     */
    private String tag = "", visitUserId = "", userName = "Readwell", title = "", body = "", type = "";
    private Uri imageUri, soundUri;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private String channelId;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

        }

        if(remoteMessage.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification());
        }
        // Messages without a notification part stop here, so data-only payloads never produce a
        // notification.
        if (remoteMessage.getNotification() == null) return;

        // Both data keys are optional: when absent, Map.get returns null and the intent extras
        // below carry null.
        visitUserId = remoteMessage.getData().get("vU");
        userName = remoteMessage.getData().get("vN");
        title = remoteMessage.getNotification().getTitle();
        body = remoteMessage.getNotification().getBody();
        // The click action decides the tap target below. Only chats use it as the intent action;
        // other types only compare it.
        type = remoteMessage.getNotification().getClickAction();
        imageUri = remoteMessage.getNotification().getImageUrl();

        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        try {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        channelId = "com_melleza_channel_1";
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels are needed on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists keeps the existing channel and its user
            // settings, so this can run for every message.
            @SuppressLint("WrongConstant") NotificationChannel channel = new NotificationChannel(channelId,
                    "NCERT Books Notifs", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("To receive NCERT Books alerts!");
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        NotificationCompat.Builder builder = notificationBuilder;
        builder.setAutoCancel(true);
        builder.setColor(Color.WHITE);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setTicker("com.melleza");
        builder.setAutoCancel(true);
        builder.setSound(soundUri);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContentTitle(title);
        builder.setContentText((CharSequence) body);

        Intent notificationIntent = new Intent();
        // Chats open through an implicit action limited to this package, groups open
        // GroupActivity, and anything else, including a null action, opens ProfileActivity. The
        // group key bundles notifications per sender, for example "com.melleza.CHATS_" followed by
        // visitUserId.
        if("com.melleza.CHAT".equals(type)) {
            notificationIntent.setAction(type).setPackage(getPackageName());
            notificationBuilder.setGroup("com.melleza.CHATS_"+visitUserId);
        } else if("com.melleza.GROUP".equals(type)) {
            notificationIntent.setClass(this, GroupActivity.class);
            notificationBuilder.setGroup("com.melleza.G"+visitUserId);
        } else {
            notificationIntent.setClass(this, ProfileActivity.class);
        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("visitUserId", visitUserId);
        notificationIntent.putExtra("userName", userName);
        notificationIntent.putExtra("isDeep", "1");
        // Request code 0 is shared, so notifications with the same target resolve to one
        // PendingIntent. FLAG_UPDATE_CURRENT overwrites its extras with the latest message's
        // values.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);

        // Chats and messages without an http image skip the image load and post immediately in the
        // else branch.
        if(!"com.melleza.CHAT".equals(type) && imageUri != null && imageUri.toString().contains("http"))
        {
            // for creating bitmap of icon from URL
            RequestBuilder<Bitmap> bitmapRequest = Glide.with(this)
                    .asBitmap()
                    .load(imageUri);
            // For this path the notification is posted from the load callback, after the bitmap
            // arrives.
            // A failed load posts it without the image. Glide starts the load on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
            bitmapRequest.into(new SimpleTarget<Bitmap>(){
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    showNotification(builder, resource);
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    showNotification(builder, null);
                }
            });
            });
        } else {
            // The cast keeps the low 32 bits of the time, so messages arriving in different
            // milliseconds get separate ids and do not replace each other.
            int m = (int) System.currentTimeMillis();
            notificationManager.notify(m, notificationBuilder.build());
        }
    }

    /**
     * Called from the Glide callbacks with a null bitmap on failure, which posts the notification
     * without a large icon.
     */
    private void showNotification(NotificationCompat.Builder notificationBuilder, Bitmap bitmap) {
        notificationBuilder.setLargeIcon(bitmap);
        int m = (int) System.currentTimeMillis();
        notificationManager.notify(m, notificationBuilder.build());
    }

    /**
     * Runs when FCM issues a new registration token; only the event is logged, not the token
     * value, before it is passed on.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        handleNewToken(token);
    }

    private void handleNewToken(String token){

    }

}
