/*
 * Keeps the ad-free, dark-mode and rating flags in static fields that the constructor loads from
 * the default shared preferences. The getters read those fields, while the playback time and video
 * id are read straight from the same preferences. The preferences are assigned only in the
 * constructor, so an instance must be built before getPlaybackTime, getVideoId or savePlayback is
 * called.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import prefs.DefaultPreferences;

public final class AdEligibility {

    private static boolean adFree;
    private static boolean darkMode;
    private static String rating = "0";
    private static SharedPreferences prefs;

    /**
     * Each new instance overwrites the shared preferences reference and reloads all three flags
     * from it.
     */
    public AdEligibility(final Context ctx) { prefs = DefaultPreferences.get(ctx); loadSettings(); }
    public static boolean isAdFree() { return adFree; }
    public static boolean isAdsDisabled() { return adFree; }
    public static boolean isDarkMode() { return darkMode; }
    public static float  getPlaybackTime() { return prefs.getFloat("playback_time", 0.0f); }

    /**
     * Unboxing the Boolean means a null argument throws NullPointerException. None of the setters
     * write back to the preferences; they change memory only.
     */
    public static void setAdFree(final Boolean adFree) { AdEligibility.adFree = adFree; }
    public static void setDarkMode(final boolean darkMode) { AdEligibility.darkMode = darkMode; }
    public static String getRating() { return AdEligibility.rating; }

    public static void setRating(final String rating) { AdEligibility.rating = rating; }

    /**
     * Returns "ytVidId" until savePlayback has stored an id.
     */
    public static String getVideoId() { return prefs.getString("video_id", "ytVidId"); }

    /**
     * A missing key gets the same default that the getter call would use, so each branch pair
     * gives the same value either way.
     */
    private void loadSettings() {
        if (!prefs.contains("isAdFree")) {
            setAdFree(false);
        } else {
            setAdFree(prefs.getBoolean("isAdFree", false));
        }

        if (!prefs.contains("rating")) {
            setRating("0");
        } else {
            setRating(prefs.getString("rating", "0"));
        }

        if (!prefs.contains("darkMode")) {
            setDarkMode(false);
        } else {
            setDarkMode(prefs.getBoolean("darkMode", false));
        }
    }

    /**
     * One edit for the three keys, so a reader never sees a new id with an old title or time.
     */
    public static void savePlayback(final String videoId, final String videoTitle, final float seconds) {
        prefs.edit().putString("video_id", videoId)
                .putString("video_title", videoTitle)
                .putFloat("playback_time", seconds).apply();
    }
}
