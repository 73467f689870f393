package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The default preferences file, {@code <package>_preferences}, shared by the whole app.
 */
public final class DefaultPreferences {
    private DefaultPreferences() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
