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

import http.HttpRequests;

import app.ads.AppConfig;
import app.ads.AppUtil;
import common.CommonUtil;

import db.DbError;

import request.RequestParams;

import target.ImageTarget;

import transition.ImageTransition;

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
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FirebaseAuth auth;
    private String channelId;
    private SharedPreferences prefs;
    private String deviceId = "O";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Check if message contains a notification payload.
        if (remoteMessage.I0() != null && AppConfig.adsEnabled)
            Log.e(TAG, "Message Notification Body: " + remoteMessage.I0().a());

        userId = remoteMessage.getData().get("vU");
        userName = remoteMessage.getData().get("vN");
        title = remoteMessage.I0().e();
        body = remoteMessage.I0().a();
        action = remoteMessage.I0().b();
        imageUri = remoteMessage.I0().c();

        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        channelId = "com_melleza_channel_1";

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, "NCERT Books Notifs", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("NCERT Books alerts!");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder
                .e(true)
                .A(System.currentTimeMillis())
                .u(R.drawable.ic_notif)
                .x("com.melleza")
                .e(true)
                .setSound(soundUri)
                .s(2)
                .j(title)
                .i(body);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if ("com.melleza.CHAT".equals(action)) {
            intent.setClass(this, ChatActivity.class);
            notificationBuilder.n("com.melleza.CHATS_" + userId);
        } else if ("com.melleza.GROUP".equals(action)) {
            intent.setClass(this, GroupActivity.class);
            notificationBuilder.n("com.melleza.G" + userId);
        } else if ("com.melleza.PROFILE".equals(action)) {
            intent.setClass(this, ProfileActivity.class);
            notificationBuilder.n("com.melleza.PROF_" + userId);
        } else {
            intent.setClass(this, MainActivity.class);
        }

        intent.putExtra("vU", userId);
        intent.putExtra("vN", userName);
        intent.putExtra("visitUserId", userId);
        intent.putExtra("userName", userName);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        if (imageUri != null && imageUri.toString().contains("http")) {
            intent.putExtra("image", imageUri);
        } else {
            if (remoteMessage.getData().get("image") != null)
                intent.putExtra("image", remoteMessage.getData().get("image"));
            else intent.putExtra("image", "d");
        }

        intent.putExtra("isDeep", "1");

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(
                    this, new Random().nextInt(), intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(
                    this, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder.h(pendingIntent);

        if (!"com.melleza.CHAT".equals(action) && (imageUri != null && imageUri.toString().contains("http"))) {
            Glide.t(this)
                    .b()
                    .D0(imageUri)
                    .y0(
                            new ImageTarget() {
                                @Override
                                public void onResourceReady(Object resource, ImageTransition transition) {
                                    Bitmap bitmap = (Bitmap) resource;
                                    showBigPictureNotification(bitmap);
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {
                                }


                            });
        } else {

            int notificationId = (int) System.currentTimeMillis();
            notificationManager.notify(notificationId, notificationBuilder.b());

        }
    }

    private void showBigPictureNotification(Bitmap bitmap) {
        notificationBuilder
                .setLargeIcon(bitmap);

        int notificationId = (int) System.currentTimeMillis();
        notificationManager.notify(notificationId, notificationBuilder.b());
    }


    @Override
    public void r(final String token) {
        if (AppConfig.adsEnabled) Log.e(TAG, "Refreshed token received");
        registerToken(token);
    }

    private void registerToken(final String token) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        auth = FirebaseAuth.getInstance();

        deviceId = AppUtil.getDeviceId(this, false);
        if (deviceId.length() <= 10) deviceId = AppUtil.getDeviceId(this, true);

        if (auth.h() == null) return;


        Map userMap = new HashMap();
        userMap.put("user_activity/" + auth.h().M0() + "/devices/" + token, true);
        userMap.put("user_activity/" + auth.h().M0() + "/deviceID/" + deviceId, true);

        FirebaseDatabase.c().f().J(userMap, new DatabaseReference.CompletionListener() {
            @Override
            public void a(DbError error, DatabaseReference ref) {
                prefs.edit().putLong("lastFCM", System.currentTimeMillis()).apply();
                prefs.edit().putString("FCMToken", token).apply();

                // sending FCM id to server
                RequestParams params = new RequestParams();
                params.put("fcm", token);
                params.put("dID", AppUtil.getDeviceId(MyMessagingService.this, false));
                HttpRequests.with(MyMessagingService.this)
                        .url("https://acme-api.example/api/v1/fcm")
                        .header("NCERT Books A/v" + CommonUtil.getAppVersion(MyMessagingService.this))
                        .setAsync(true)
                        .post(params);

                if (AppConfig.adsEnabled) Log.e("FCMtoken", "Token registered");

            }
        });

    }
}
