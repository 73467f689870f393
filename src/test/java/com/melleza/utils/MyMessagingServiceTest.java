package com.melleza.utils;

import static com.melleza.activity.SendQuestionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.ads.AppUtil;

import localserver.FcmServer;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MyMessagingServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private void deliver(Class<? extends Service> service, Intent intent) {
        Robolectric.buildService(service, intent.setClass(context, service)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers an FCM message as Android does and returns the screen that its notification opens. */
    private Intent messageOpens(Class<? extends Service> service, String clickAction) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        manager.cancelAll();
        deliver(service, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("vU", "uid42").putExtra("vN", "Asha Rao")
                .putExtra("gcm.notification.title", "Asha Rao").putExtra("gcm.notification.body", "Hello!")
                .putExtra("gcm.notification.click_action", clickAction));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Hello!", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("uid42", opens.getStringExtra("visitUserId"));
        return opens;
    }

    private String screen(Intent intent) {
        return context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void messageNotificationOpensTheChatGroupOrProfile() {
        assertEquals("com.melleza.activity.chat.ChatActivity", screen(messageOpens(MyMessagingService.class, "com.melleza.CHAT")));
        assertEquals("com.melleza.activity.chat.GroupActivity", screen(messageOpens(MyMessagingService.class, "com.melleza.GROUP")));
        assertEquals("com.melleza.activity.chat.ProfileActivity", screen(messageOpens(MyMessagingService.class, "com.melleza.PROFILE")));
        assertEquals("com.melleza.MainActivity", screen(messageOpens(MyMessagingService.class, "")));
        Class<? extends Service> other = com.melleza.library.live.utils.MyMessagingService.class;
        assertEquals("com.melleza.activity.chat.ChatActivity", screen(messageOpens(other, "com.melleza.CHAT")));
        assertEquals("com.melleza.activity.chat.GroupActivity", screen(messageOpens(other, "com.melleza.GROUP")));
        assertEquals("com.melleza.activity.chat.ProfileActivity", screen(messageOpens(other, "com.melleza.PROFILE")));
    }

    @Test
    public void newTokenIsRegisteredForTheSignedInUser() throws Exception {
        LocalServer server = LocalServer.start(new File("target/server"));
        FcmServer fcm = FcmServer.install(server);
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            auth.signOut();
            Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tokenA1");
            deliver(MyMessagingService.class, newToken);
            assertTrue(server.requests().isEmpty());

            auth.createUserWithEmailAndPassword("push" + System.nanoTime() + "@mail.example", "secret9");
            shadowOf(Looper.getMainLooper()).idle();
            deliver(MyMessagingService.class, newToken);
            waitFor(() -> !fcm.tokens.isEmpty());
            assertEquals("tokenA1", fcm.tokens.get(AppUtil.getDeviceId(context, false)));
            assertEquals("tokenA1", prefs.DefaultPreferences.get(context).getString("FCMToken", null));
            Object[] stored = new Object[1];
            FirebaseDatabase.getInstance().getReference("user_activity/" + auth.getCurrentUser().getUid() + "/devices/tokenA1")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            stored[0] = snapshot.getValue();
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(true, stored[0]);
        } finally {
            server.stop();
        }
    }
}
