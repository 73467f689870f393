/*
 * Checks the app's two Firebase messaging services by building each one on an intent shaped as the
 * platform delivers it, then reading what NotificationManager holds. A notification message must
 * post one notification. Its pending intent must open the screen named by the click action and
 * carry the sender id. A data-only message must post nothing. Image messages whose image cannot
 * load must still post their text, including when received off the main thread. The last test
 * registers a fake FCM endpoint on a local server and checks that a new token is sent only once a
 * user is signed in.
 */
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
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

import app.ads.AppUtil;

import localserver.FcmServer;
import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MyMessagingServiceTest {
    /**
     * The one application context from which the notification manager, package manager and
     * preferences are all read; notifications persist across calls, so each check clears them
     * first.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Sets the intent's component to the service class so the controller can start it, then runs
     * create and a single startCommand with start id 1. Idling the main looper afterwards lets
     * work the service posted back finish before the caller asserts.
     */
    private void deliver(Class<? extends Service> service, Intent intent) {
        Robolectric.buildService(service, intent.setClass(context, service)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers an FCM message as Android does and returns the screen that its notification opens. */
    private Intent messageOpens(Class<? extends Service> service, String clickAction) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        // Clearing first means the size check below counts only this message's notification.
        manager.cancelAll();
        // The gcm.notification extras make this a notification message rather than data-only; vU
        // is expected back on the opened intent as visitUserId.
        deliver(service, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("vU", "uid42").putExtra("vN", "Asha Rao")
                .putExtra("gcm.notification.title", "Asha Rao").putExtra("gcm.notification.body", "Hello!")
                .putExtra("gcm.notification.click_action", clickAction));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Hello!", shadowOf(notification).getContentText().toString());
        // The saved intent is the one wrapped in the notification's PendingIntent, i.e. what a tap
        // would launch.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("uid42", opens.getStringExtra("visitUserId"));
        return opens;
    }

    /**
     * Resolves the intent against the manifest and returns the activity class name, so a click
     * action such as com.melleza.CHAT maps to ChatActivity.
     */
    private String screen(Intent intent) {
        return context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void messageNotificationOpensTheChatGroupOrProfile() {
        assertEquals("com.melleza.activity.chat.ChatActivity", screen(messageOpens(MyMessagingService.class, "com.melleza.CHAT")));
        assertEquals("com.melleza.activity.chat.GroupActivity", screen(messageOpens(MyMessagingService.class, "com.melleza.GROUP")));
        assertEquals("com.melleza.activity.chat.ProfileActivity", screen(messageOpens(MyMessagingService.class, "com.melleza.PROFILE")));
        // An empty click action must fall back to the main activity.
        assertEquals("com.melleza.MainActivity", screen(messageOpens(MyMessagingService.class, "")));
        // The library package's service must route the same three click actions to the same
        // screens.
        Class<? extends Service> other = com.melleza.library.live.utils.MyMessagingService.class;
        assertEquals("com.melleza.activity.chat.ChatActivity", screen(messageOpens(other, "com.melleza.CHAT")));
        assertEquals("com.melleza.activity.chat.GroupActivity", screen(messageOpens(other, "com.melleza.GROUP")));
        assertEquals("com.melleza.activity.chat.ProfileActivity", screen(messageOpens(other, "com.melleza.PROFILE")));
    }

    @Test
    public void aDataOnlyMessagePostsNoNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // Neither intent carries gcm.notification extras, so both are data-only; the second omits
        // vN as well.
        deliver(MyMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("vU", "uid42").putExtra("vN", "Asha Rao"));
        deliver(com.melleza.library.live.utils.MyMessagingService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("vU", "uid42"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /**
     * A notification message that also names an image URL; the tests point it at a path under
     * /none/ on the local server, which the test names treat as an image that fails to load.
     */
    private static Intent imageMessage(String body, String image) {
        return new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("vU", "uid42").putExtra("vN", "Asha Rao")
                .putExtra("gcm.notification.title", "Asha Rao").putExtra("gcm.notification.body", body)
                .putExtra("gcm.notification.click_action", "com.melleza.PROFILE").putExtra("gcm.notification.image", image);
    }

    /**
     * Collects the content text of every posted notification; callers compare it as a set or with
     * contains, so the manager's order does not matter.
     */
    private List<String> postedTexts() {
        List<String> texts = new java.util.ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(shadowOf(n).getContentText().toString());
        }
        return texts;
    }

    @Test
    public void twoImageMessagesWhoseImagesFailEachPostTheirOwnText() throws Exception {
        LocalServer server = LocalServer.serve(new File("target/server"));
        try {
            ((NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE)).cancelAll();
            // One service instance takes both messages, with start ids 1 and 2, so the two image
            // loads overlap.
            ServiceController<MyMessagingService> service = Robolectric.buildService(MyMessagingService.class).create();
            service.withIntent(imageMessage("First", "http://" + server.address() + "/none/first.png")).startCommand(0, 1);
            service.withIntent(imageMessage("Second", "http://" + server.address() + "/none/second.png")).startCommand(0, 2);
            // one callback at a time, so that each notification's id (the time) is its own
            for (int i = 0; i < 400 && postedTexts().size() < 2; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // A set comparison checks that each message posted its own text and neither replaced
            // the other, whatever order the loads finished in.
            assertEquals(java.util.Set.of("First", "Second"), new java.util.HashSet<>(postedTexts()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anImageMessageReceivedOffTheMainThreadIsPosted() throws Exception {
        LocalServer server = LocalServer.serve(new File("target/server"));
        try {
            for (Class<? extends FirebaseMessagingService> type : List.of(MyMessagingService.class, com.melleza.library.live.utils.MyMessagingService.class)) {
                ((NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE)).cancelAll();
                // The service is built and created on the test thread, but onMessageReceived runs
                // on a fresh worker that is joined before the wait.
                FirebaseMessagingService service = Robolectric.buildService(type).create().get();
                Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(imageMessage("Hello!", "http://" + server.address() + "/none/pic.png").getExtras())));
                worker.start();
                worker.join();
                // Posting can happen after the worker returns, so the check waits for the text
                // instead of asserting at once.
                waitFor(() -> postedTexts().contains("Hello!"));
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void newTokenIsRegisteredForTheSignedInUser() throws Exception {
        LocalServer server = LocalServer.start(new File("target/server"));
        // The fake FCM endpoint collects registered tokens in fcm.tokens, and the local server
        // records every request it receives.
        FcmServer fcm = FcmServer.install(server);
        try {
            FirebaseAuth auth = FirebaseAuth.getInstance();
            auth.signOut();
            Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tokenA1");
            deliver(MyMessagingService.class, newToken);
            // With nobody signed in, delivering the token must send no request at all.
            assertTrue(server.requests().isEmpty());

            // The nanoTime suffix gives each run a new account; idling the looper lets the sign-up
            // finish before the token is delivered again.
            auth.createUserWithEmailAndPassword("push" + System.nanoTime() + "@mail.example", "secret9");
            shadowOf(Looper.getMainLooper()).idle();
            deliver(MyMessagingService.class, newToken);
            waitFor(() -> !fcm.tokens.isEmpty());
            // The endpoint keys the token by the device id, and the same token must also be saved
            // under FCMToken in the default preferences.
            assertEquals("tokenA1", fcm.tokens.get(AppUtil.getDeviceId(context, false)));
            assertEquals("tokenA1", prefs.DefaultPreferences.get(context).getString("FCMToken", null));
            // A one-element array lets the anonymous listener hand the value back; idling the main
            // looper runs the callback so the record at user_activity, the user id, devices and
            // the token can be checked to hold true.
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
