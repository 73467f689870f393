/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications, and records refreshed
 * push tokens for the signed-in user. onMessageReceived copies the notification payload and the
 * "vU"/"vN" data keys into instance fields. It sets up a high-importance channel, picks the target
 * activity from the click action, and either posts at once or, for non-chat messages with an http
 * image, loads the bitmap through Glide and posts from the callback via notifyWithLargeIcon.
 * onNewToken hands the token to registerToken, which writes it under the user's Realtime Database
 * node and, once that write completes, saves it to shared preferences and sends it to a backend
 * with Ion.
 */
package com.melleza.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.activity.chat.ChatActivity;
import com.melleza.activity.chat.GroupActivity;
import com.melleza.activity.chat.ProfileActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.koushikdutta.ion.Ion;

import app.ads.AppConfig;
import app.ads.AppUtil;
import app.ads.AppInfo;

import com.google.firebase.database.DatabaseError;

import com.koushikdutta.async.http.Multimap;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

public class MyMessagingService extends FirebaseMessagingService {

    private final String TAG = "AcmeFCMService";
    private Uri imageUri;
    private String placeholder = "";
    private String userId = "";
    private String userName = "AcmeReader";
    private String title = "";
    private String body = "";
    private String action = "";
    private Uri soundUri;
    /**
     * Builder and manager are set by onMessageReceived and read by notifyWithLargeIcon, so that
     * helper only works after a message has been handled.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FirebaseAuth auth;
    private String channelId;
    private SharedPreferences prefs;
    /**
     * Replaced by registerToken before use; the initial value only matters if that method is never
     * reached.
     */
    private String deviceId = "O";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null && AppConfig.adsEnabled)
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        // Data-only messages stop here, so every later getNotification() call is non-null.
        if (remoteMessage.getNotification() == null) return;

        // If a data key is absent, Map.get yields null; the id and name then travel as null extras
        // and, in the grouped branches below, the id turns into the text "null" inside the group
        // key.
        userId = remoteMessage.getData().get("vU");
        userName = remoteMessage.getData().get("vN");
        title = remoteMessage.getNotification().getTitle();
        body = remoteMessage.getNotification().getBody();
        action = remoteMessage.getNotification().getClickAction();
        imageUri = remoteMessage.getNotification().getImageUrl();

        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        channelId = "com_melleza_channel_1";

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26 (O), where they rather than the builder decide sound,
        // lights and vibration; on older releases the builder's sound and priority apply and the
        // channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, "NCERT Books Notifs", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("NCERT Books alerts!");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notif)
                .setTicker("com.melleza")
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(title)
                .setContentText(body);

        Intent intent = new Intent();
        // CLEAR_TOP removes activities above an existing instance of the target, so opening a
        // notification does not stack a second copy on top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The click action chooses the screen and a per-kind group key, e.g. a chat from user "42"
        // is grouped as "com.melleza.CHATS_42"; unknown or null actions open MainActivity with no
        // group.
        if ("com.melleza.CHAT".equals(action)) {
            intent.setClass(this, ChatActivity.class);
            notificationBuilder.setGroup("com.melleza.CHATS_" + userId);
        } else if ("com.melleza.GROUP".equals(action)) {
            intent.setClass(this, GroupActivity.class);
            notificationBuilder.setGroup("com.melleza.G" + userId);
        } else if ("com.melleza.PROFILE".equals(action)) {
            intent.setClass(this, ProfileActivity.class);
            notificationBuilder.setGroup("com.melleza.PROF_" + userId);
        } else {
            intent.setClass(this, MainActivity.class);
        }

        // Id and name are sent under both short and long extra keys, so a receiving activity may
        // read either pair.
        intent.putExtra("vU", userId);
        intent.putExtra("vN", userName);
        intent.putExtra("visitUserId", userId);
        intent.putExtra("userName", userName);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        // The "image" extra is a Uri when the notification image URL contains "http", otherwise
        // the data "image" string, otherwise "d"; readers must handle both types.
        if (imageUri != null && imageUri.toString().contains("http")) {
            intent.putExtra("image", imageUri);
        } else {
            if (remoteMessage.getData().get("image") != null)
                intent.putExtra("image", remoteMessage.getData().get("image"));
            else intent.putExtra("image", "d");
        }

        // "isDeep" tells the opened activity that it was launched from a notification.
        intent.putExtra("isDeep", "1");

        PendingIntent pendingIntent;
        // From API 31 (S) a PendingIntent must declare mutability; the random request code keeps
        // each notification's intent separate, so a later message does not overwrite an earlier
        // one's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(
                    this, new Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(
                    this, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder.setContentIntent(pendingIntent);

        // Chat messages never wait for an image; other messages with an http image are posted only
        // after Glide finishes or fails.
        if (!"com.melleza.CHAT".equals(action) && (imageUri != null && imageUri.toString().contains("http"))) {
            // Captured as a final local so the lambda and callbacks use this message's builder.
            final NotificationCompat.Builder builder = notificationBuilder;
            // Glide starts the load on the main thread; a failed load posts the notification without the image.
            new Handler(Looper.getMainLooper()).post(() -> {
            Glide.with(this)
                    .asBitmap()
                    .load(imageUri)
                    .into(
                            new CustomTarget() {
                                @Override
                                public void onResourceReady(Object resource, Transition transition) {
                                    // The raw CustomTarget delivers an Object, which for
                                    // asBitmap() is a Bitmap.
                                    Bitmap bitmap = (Bitmap) resource;
                                    notifyWithLargeIcon(builder, bitmap);
                                }

                                @Override
                                public void onLoadFailed(Drawable errorDrawable) {
                                    // A failed load still posts the notification, with a null
                                    // large icon.
                                    notifyWithLargeIcon(builder, null);
                                }

                                // Nothing to release: the bitmap is used once, inside build(), and
                                // is not kept.
                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }


                            });
            });
        } else {

            // A time-based id gives each notification its own slot, so new ones do not replace
            // older ones unless two arrive in the same millisecond.
            int notificationId = (int) System.currentTimeMillis();
            notificationManager.notify(notificationId, notificationBuilder.build());

        }
    }

    /**
     * Sets the large icon (null leaves none) and posts with a time-based id, the same way the
     * non-image branch does.
     */
    private void notifyWithLargeIcon(NotificationCompat.Builder notificationBuilder, Bitmap bitmap) {
        notificationBuilder
                .setLargeIcon(bitmap);

        int notificationId = (int) System.currentTimeMillis();
        notificationManager.notify(notificationId, notificationBuilder.build());
    }


    @Override
    public void onNewToken(final String token) {
        if (AppConfig.adsEnabled) Log.e(TAG, "Refreshed token received");
        // Every refreshed token goes straight to registration; if no user is signed in, it is
        // dropped there.
        registerToken(token);
    }

    private void registerToken(final String token) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        auth = FirebaseAuth.getInstance();

        // If the first device-id lookup returns 10 characters or fewer, the second lookup mode is
        // used instead.
        deviceId = AppUtil.getDeviceId(this, false);
        if (deviceId.length() <= 10) deviceId = AppUtil.getDeviceId(this, true);

        // Without a signed-in user nothing is written, saved or sent.
        if (auth.getCurrentUser() == null) return;


        // Keys containing slashes make updateChildren a multi-path update: both paths, e.g.
        // user_activity/<uid>/devices/<token>, are set to true in one atomic write.
        Map userMap = new HashMap();
        userMap.put("user_activity/" + auth.getCurrentUser().getUid() + "/devices/" + token, true);
        userMap.put("user_activity/" + auth.getCurrentUser().getUid() + "/deviceID/" + deviceId, true);

        FirebaseDatabase.getInstance().getReference().updateChildren(userMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                // onComplete runs whether or not the write failed, and the error is not inspected,
                // so the timestamp (ms), the token and the server call follow either way.
                prefs.edit().putLong("lastFCM", System.currentTimeMillis()).apply();
                prefs.edit().putString("FCMToken", token).apply();

                // sending FCM id to server
                Multimap params = new Multimap();
                params.put("fcm", token);
                // dID comes from the first lookup mode only, without the length fallback used for
                // deviceId above.
                params.put("dID", AppUtil.getDeviceId(MyMessagingService.this, false));
                // asString() starts the POST with form fields "fcm" and "dID"; the returned future
                // is not read, so the response is ignored.
                Ion.with(MyMessagingService.this)
                        .load("https://acme-api.example/api/v1/fcm")
                        .userAgent("NCERT Books A/v" + AppInfo.getVersionName(MyMessagingService.this))
                        .setBodyParameters(params).asString();

                if (AppConfig.adsEnabled) Log.e("FCMtoken", "Token registered");

            }
        });

    }
}
