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
import base.BaseActivity;

/**
 * The launcher: the home screen with the bottom tabs read, discuss and exams. The {@code showTab} extra
 * ("read", "discuss" or "exams") selects the tab that opens. It also holds the app-wide state the screens read.
 */
public class MainActivity extends BaseActivity {
    public static final String INTERSTITIAL_UNIT = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    public static InterstitialAd interstitial;

    /** The login flag that the chat, Q&A and book screens read; FirebaseUIActivity sets it. */
    public static boolean isSignedIn = false;
    /** Longest chat message, in characters (a numeric string). */
    public static String chatMsgLimit = "1000";
    /** Extra logging. */
    public static boolean isDebug = false;
    /** "true" opens the group's recent-users screen. */
    public static String enableGroupActiveUsers = "true";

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
        Fragment fragment = new Fragment();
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
