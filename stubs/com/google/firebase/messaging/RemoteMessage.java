// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging is not served): a message read
// from the extras FCM delivers (data keys, and gcm.notification.* keys for the notification part).
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object v = bundle.get(key);
            if (v instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) v);
            }
        }
        return data;
    }

    /**
     * Only gcm.notification.* keys are read here. Firebase also reads the shorter gcm.n.* keys, so
     * a message that uses only those gives null here.
     */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.")) return new Notification(bundle);
        }
        return null;
    }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTitle() {
            return bundle.getString("gcm.notification.title");
        }

        public String getBody() {
            return bundle.getString("gcm.notification.body");
        }

        public String getClickAction() {
            return bundle.getString("gcm.notification.click_action");
        }

        public Uri getImageUrl() {
            String image = bundle.getString("gcm.notification.image");
            return image == null ? null : Uri.parse(image);
        }
    }
}
