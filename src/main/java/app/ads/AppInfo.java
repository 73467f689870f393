/*
 * Static helpers for the installed package's version, the device name, network state and
 * dp-to-pixel conversion. The two version lookups return "" or 0 instead of throwing when the
 * package can't be found.
 */
package app.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.appcompat.widget.Toolbar;

/**
 * Facts about the installed app and the device.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // Reads the integer versionCode field of the same PackageInfo that getVersionName
            // uses.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The device's maker and model, e.g. "Google Pixel 7". */
    public static String getDeviceName() {
        // Avoids naming the maker twice: MANUFACTURER "Google" with MODEL "Google Pixel" gives
        // "Google Pixel", and MODEL "Pixel 7" gives "Google Pixel 7". The prefix test is
        // case-sensitive.
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Colours the toolbar's title and subtitle. */
    public static void applyToolbarTheme(Toolbar toolbar, int color) {
        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both end up as null info, which
        // counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, giving 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
