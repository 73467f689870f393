package app.ads;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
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
}
