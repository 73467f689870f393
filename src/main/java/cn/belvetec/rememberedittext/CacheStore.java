package cn.belvetec.rememberedittext;

import android.content.Context;
import android.content.SharedPreferences;

/** The typed history of every RememberEditText, kept in one shared-preferences file under each view's keys. */
class CacheStore {
    private final SharedPreferences prefs;

    CacheStore(Context context, String name) {
        prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    String get(String key) {
        return prefs.getString(key, null);
    }

    void clear() {
        prefs.edit().clear().apply();
    }
}
