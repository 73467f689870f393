package app.ads;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.text.HtmlCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import prefs.DefaultPreferences;

/**
 * Shared helpers of the screens.
 */
public final class AppUtil {
    private AppUtil() {
    }

    /**
     * The device's Android id; with {@code generated} (or where the device has none) an id made once for this
     * install and kept in the default preferences.
     */
    public static String getDeviceId(Context context, boolean generated) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!generated && androidId != null) {
            return androidId;
        }
        String id = DefaultPreferences.get(context).getString("deviceUid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            DefaultPreferences.get(context).edit().putString("deviceUid", id).apply();
        }
        return id;
    }

    /** Whether the device is rooted: a su binary on the usual paths, or a test-keys build. */
    public static boolean isDeviceRooted(Context context) {
        String tags = android.os.Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/bin/", "/data/local/xbin/", "/su/bin/"}) {
            if (new File(dir + "su").exists()) return true;
        }
        return false;
    }

    /** The value, or the fallback where it is null or blank. */
    public static String getValueOrDefault(String value, String fallback) {
        return isNullOrBlank(value) ? fallback : value;
    }

    public static <T> T firstNonNull(T value, T fallback) {
        return value != null ? value : fallback;
    }

    public static boolean isNullOrBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The text of an HTML fragment, tags dropped and entities decoded. */
    public static String htmlToText(String html) {
        return html == null ? "" : HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
    }

    public static String firstWord(String s) {
        return s == null ? "" : s.trim().split("\\s+")[0];
    }

    public static String toTitleCase(String s) {
        StringBuilder out = new StringBuilder();
        for (String w : (s == null ? "" : s.trim()).split("\\s+")) {
            if (w.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    /** A query parameter of the URL; "fname" gives the file name that ends the URL's path. */
    public static String getUrlParam(String url, String name) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        if ("fname".equals(name)) {
            String path = uri.getPath();
            return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
        }
        return uri.getQueryParameter(name);
    }

    /**
     * Whether {@code path} is a file ("file") or a folder ("dir"); a missing folder is made when {@code create}
     * is set, with a .nomedia file in it when {@code noMedia} is set.
     */
    public static boolean ensureFileOrDir(String path, String type, boolean noMedia, boolean create) {
        File file = new File(path);
        if (!"dir".equals(type)) {
            return file.isFile();
        }
        if (!file.exists() && create && file.mkdirs() && noMedia) {
            try {
                new File(file, ".nomedia").createNewFile();
            } catch (IOException e) {
                return false;
            }
        }
        return file.isDirectory();
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }

    /** The download URL of a Storage object with its token (the base is set by the Storage client). */
    private static String storageUrl(String path, String token) {
        FirebaseStorage.getInstance();
        return System.getProperty("melleza.storage") + "/" + path + "?alt=media" + (token == null ? "" : "&token=" + token);
    }

    /** A profile thumbnail by its Storage file name. */
    public static String getThumbImageUrl(String uid, String fileName) {
        return storageUrl("user_activity/usercontent/" + uid + "/profile/images/Thumb/" + fileName, null);
    }

    /** The status line of a profile, as the profile shows it: "T", "Class " + "T" for an ncert_ id, or the default topic when none ("d"). */
    public static String getChatName(String topic, String uid) {
        return topic == null || "d".equals(topic) ? "Discussing NCERT Books" : uid.contains("ncert_") ? "Class " + topic : topic;
    }

    /** A chat image: user_activity/chats/<kind>/<sender>/<receiver or group>/images/<size>/<file>. */
    public static String buildChatImageUrl(String sender, String receiver, String fileName, String token, String size, String kind) {
        return storageUrl("user_activity/chats/" + kind + "/" + sender + "/" + receiver + "/images/" + size + "/" + fileName, token);
    }

    /**
     * A profile photo: with a file name R, the Storage Thumb ("T", token I) or Original (token X, else I) of
     * user_activity/usercontent/<uid>/profile/images/<uid[0..5]>_<R>; else X (or I) in its short form: a Google
     * photo ("*G" for ".googleusercontent.com/", no scheme) or a URL. "", "d" (none) and "N" give "".
     */
    public static String getProfileImageUrl(String uid, String R, String I, String X, String mode) {
        if (!isNullOrBlank(R)) {
            boolean thumb = "T".equals(mode);
            String token = thumb || isNullOrBlank(X) ? I : X;
            return storageUrl("user_activity/usercontent/" + uid + "/profile/images/" + (thumb ? "Thumb" : "Original")
                    + "/" + uid.substring(0, Math.min(5, uid.length())) + "_" + R, token);
        }
        String ref = isNullOrBlank(X) ? firstNonNull(I, "") : X;
        if (ref.contains("*G")) return "https://" + ref.replace("*G", ".googleusercontent.com/");
        return ref.startsWith("http") ? ref : "";
    }

    /** A child's value as text (numbers too), or {@code fallback} where the child is missing. */
    public static String childText(DataSnapshot snapshot, String key, String fallback) {
        Object value = snapshot.child(key).getValue();
        return value == null ? fallback : value.toString();
    }
}
