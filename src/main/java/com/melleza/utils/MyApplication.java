/*
 * Sets up app-wide state at startup: it stores itself for getInstance, starts connectivity
 * watching, adds ServerRouting middleware to Ion's default HTTP client, applies the saved night
 * mode and initialises ads on another thread.
 */
package com.melleza.utils;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.MobileAds;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.ion.Ion;

import prefs.DefaultPreferences;

public class MyApplication extends Application {
    private static MyApplication instance;

    public static synchronized MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ConnectivityHelper.watch(this);
        AsyncHttpClient http = Ion.getDefault(this).getHttpClient();
        http.insertMiddleware(new ServerRouting(http));
        // A missing darkMode preference reads as false, so light mode is the default.
        boolean isDark = DefaultPreferences.get(this)
                .getBoolean("darkMode", false);
        if (isDark) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate
                    .MODE_NIGHT_NO);
        }


        // Runs MobileAds.initialize off the main thread so onCreate returns without waiting for
        // it.
        new Thread(() -> initAds()).start();
    }

    private void initAds() {

        MobileAds.initialize(this);

    }
}
