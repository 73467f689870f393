package com.melleza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.melleza.activity.OnBoardingActivity;

import app.ads.AdEligibility;
import app.ads.AppConfig;
import app.ads.AppInfo;
import app.ads.AppUtil;
import app.discuss.DiscussFragment;
import base.BaseActivity;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import prefs.DefaultPreferences;
import read.ReadFragment;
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
    /** The login flag that the chat, Q&A and book screens read; FirebaseUIActivity sets it. */
    public static boolean isSignedIn = false;
    /** Strikes ("F") at which an account is suspended (a numeric string). */
    public static String banOnFlagged = "3";
    /** Rows of the chats, friends and friend-request lists (numeric strings). */
    public static String chatsDisplayLimit = "50";
    public static String friendsDisplayLimit = "20";
    public static String requestsDisplayLimit = "20";
    public static String userId;
    public static String userEmail;
    /** This device's id, sent with questions and answers. */
    public static String deviceId;
    /** The price text of the lifetime ad-free pass in the store. */
    public static String noAdLifeValue = "";
    /** The book server's host (its eBookRoutes API), the chat button of the chapter screen ("hide", "false") and
     *  the remote settings of the home screen: info button (HTML, "none" hides it), its link and store tile. */
    public static String apiHost = "cover-api.example";
    public static String chatStatus = "true";
    public static String dynamicUrl = "none";
    public static String dynamicInfo = "none";
    public static String dynamicHide = "false";
    public static String enableStore = "false";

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
        new PingCoroutine(this).send();
        reUploadOnboarding();
        if (!DefaultPreferences.get(this).getBoolean("isUserOnBoarded", false)) {
            startActivity(new Intent(this, OnBoardingActivity.class));
            finish();
            return;
        }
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

    /** Sends the onboarding answers kept in the preferences to the onboarding service once more. */
    private void reUploadOnboarding() {
        SharedPreferences prefs = DefaultPreferences.get(this);
        if (!prefs.getBoolean("isUserOnBoarded", false) || prefs.getBoolean("isUserDataReUploaded", false)) {
            return;
        }
        JsonObject params = new JsonObject();
        params.addProperty("p", getPackageName());
        params.addProperty("aID", "" + Build.VERSION.SDK_INT);
        params.addProperty("dID", AppUtil.getDeviceId(this, true));
        params.addProperty("vn", AppInfo.getVersionName(this));
        params.addProperty("vc", "" + AppInfo.getVersionCode(this));
        params.addProperty("deviceName", AppInfo.getDeviceName());
        for (String key : new String[]{"using_app_for?", "stream", "preparing_for?", "your_state"}) {
            if (prefs.contains(key)) {
                params.addProperty(key, prefs.getString(key, ""));
            }
        }
        params.addProperty("fcm", prefs.getString("FCMToken", "0"));
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new OnboardLauncherCoroutine(this, params).launchUpload(continuation));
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
        Fragment fragment = item.getItemId() == R.id.tab_exams ? new TestsFragment()
                : item.getItemId() == R.id.tab_read ? new ReadFragment() : new DiscussFragment();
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
