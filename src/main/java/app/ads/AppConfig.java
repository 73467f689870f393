package app.ads;

/**
 * App-wide settings and session state, read and written by the screens.
 */
public final class AppConfig {
    /** Verbose logging switches. */
    public static boolean adsEnabled = false;
    public static boolean debug = false;
    public static boolean verbose = false;
    public static boolean DEBUG = false;
    public static boolean ENABLED = false;

    /** Set for a paying user: the deep search then hides its banner while adsEnabled is on. */
    public static boolean premiumUser = false;
    /** Hides the ad views in debug builds. */
    public static boolean noAds = false;

    /** The API key sent with Q&A requests (field {@code k}). */
    public static String key = "";
    /** The server's verdict on this app: 402 means an update is required, 401 that the device is blocked. */
    public static int accessStatus = 0;

    /** The app's version name, shown and sent with requests. */
    public static String appVersion = "";

    /** The selected edition: "0" (NCERT_new), "1" (NCERT) or "2" (NCERT_2023), with its storage key. */
    public static String selectedStandard = "2";
    public static String sessionKey = "NCERT_2023";
    /** The selected medium: "English", "Hindi" or "Urdu". */
    public static String selectedFilter = "English";
    /** Books opened from a subject tab, and chapters downloaded, in this run (at most 40 downloads). */
    public static int maxCount = 0;
    public static int downloadCount = 0;
    /** The tag of the screen that is setting up. */
    public static String sessionTag = "";
    /** Whether the video screen's ads have loaded. */
    public static boolean adsLoaded = false;

    /** Shared message helpers. */
    public static final ClassHelper helper = new ClassHelper();

    public static final class ClassHelper {
        public void showToast(String message, int duration, android.content.Context context) {
            android.widget.Toast.makeText(context, message, duration).show();
        }

        /** A notice; duration 0 is short, 1 long. */
        public void showInfoToast(String message, int duration, android.content.Context context) {
            showToast(message, duration, context);
        }

        /** An error message; duration 0 is short, 1 long. */
        public void showErrorToast(String message, int duration, android.content.Context context) {
            showToast(message, duration, context);
        }
    }

    private AppConfig() {
    }
}
