/*
 * Handles a tap on BookActivity's bottom bar. Each of the two known items sets the shared
 * AppConfig folder key and type code, stores both in the activity's preferences, and starts a
 * fresh LoadBooksTask so the list follows the choice.
 */
package com.melleza;

import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.ads.AppConfig;

/**
 * BookActivity's edition bar: the 2020 edition or the 2015 one, saved to the preferences; the list reloads.
 */
class NavListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    private final BookActivity activity;

    NavListener(BookActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigation_home) {
            AppConfig.sessionKey = "NCERT_new";
            AppConfig.selectedStandard = "0";
        } else if (item.getItemId() == R.id.navigation_dashboard) {
            AppConfig.sessionKey = "NCERT";
            AppConfig.selectedStandard = "1";
        } else {
            // Any other item is left unhandled, so the bar does not select it and nothing is saved
            // or reloaded.
            return false;
        }
        activity.prefs.edit().putString("ncert_Folder", AppConfig.sessionKey)
                .putString("ncert_type", AppConfig.selectedStandard).apply();
        activity.new LoadBooksTask().execute((Object[]) null);
        return true;
    }
}
