package com.melleza;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.AppUtil;
import base.BaseActivity;
import web.TestsFragment;

/**
 * The launcher: the home screen with the bottom tabs read, discuss and exams. The {@code showTab} extra
 * ("read", "discuss" or "exams") selects the tab that opens. It also holds the app-wide state the screens read.
 */
public class MainActivity extends BaseActivity {
    public static final String INTERSTITIAL_UNIT = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    public static InterstitialAd interstitial;

    /** Longest chat message, in characters (a numeric string). */
    public static String chatMsgLimit = "1000";
    /** Extra logging. */
    public static boolean isDebug = false;
    /** "true" lets users send friend requests. */
    public static String enableChatRequest = "true";
    /** "true" opens the group's recent-users screen. */
    public static String enableGroupActiveUsers = "true";
    /** Settings of the web screens: deep search ("true" turns page scripts on, "user" follows the medium,
     *  "philoid" searches the own site), the exams page (grade, exam the user prepares for) and debug logs. */
    public static String searchUseScript = "false";
    public static String gSearchLang = "user";
    public static String gSearchSite = "ncert";
    public static String searchFirst = "duckduckgo";
    public static String uploadOcrImage = "false";
    public static String grade = "";
    public static String preparing = "";
    public static boolean DEBUG = false;
    public static boolean debugMode = false;
    /** The login flag, set where the Firebase user is checked. */
    public static boolean isSignedIn = false;
    public static String userId;
    public static String userEmail;
    /** This device's id, sent with questions and answers. */
    public static String deviceId;
    /** The price text of the lifetime ad-free pass in the store. */
    public static String noAdLifeValue = "";

    private BottomNavigationView bottomNav;

    public static boolean isAdFreeState() {
        return AdEligibility.isAdFree();
    }

    public static void setInterstitialAd(InterstitialAd ad) {
        interstitial = ad;
    }

    /**
     * Shows the loaded interstitial; when it closes or fails, {@code finish} tells whether the activity ends.
     */
    public static void showInterstitial(MainActivity activity, boolean finish) {
        interstitial.setFullScreenContentCallback(new AdDismissCallback(finish, activity));
        interstitial.show(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AdEligibility(this);
        deviceId = AppUtil.getDeviceId(this, false);
        AppConfig.appVersion = AppInfo.getVersionName(this);
        setContentView(R.layout.activity_main);
        bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnNavigationItemSelectedListener(this::showTab);
        if (!isAdFreeState()) {
            loadInterstitial();
        }
        if (savedInstanceState == null) {
            bottomNav.setSelectedItemId(tabFor(getIntent().getStringExtra("showTab")));
        }
    }

    private static int tabFor(String name) {
        if ("discuss".equals(name)) {
            return R.id.tab_discuss;
        }
        if ("exams".equals(name)) {
            return R.id.tab_exams;
        }
        return R.id.tab_read;
    }

    private boolean showTab(@NonNull MenuItem item) {
        Fragment fragment = item.getItemId() == R.id.tab_exams ? new TestsFragment() : new Fragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        return true;
    }

    private void loadInterstitial() {
        InterstitialAd.load(this, INTERSTITIAL_UNIT, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitial = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                interstitial = null;
            }
        });
    }
}
