package app.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Opens a web page outside the app: in a Custom Tab when {@code customTab} is set, else in the browser.
 */
public final class UrlOpener {
    private UrlOpener() {
    }

    public static void openUrl(Context context, String url, boolean customTab) {
        Uri uri = Uri.parse(url);
        try {
            if (customTab) {
                CustomTabsIntent tab = new CustomTabsIntent.Builder().build();
                tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                tab.launchUrl(context, uri);
            } else {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app can open " + url, Toast.LENGTH_SHORT).show();
        }
    }
}
