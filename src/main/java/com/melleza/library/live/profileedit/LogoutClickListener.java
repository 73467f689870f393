package com.melleza.library.live.profileedit;

import android.content.DialogInterface;
import android.content.Intent;

import com.melleza.MainActivity;

/** "YES, Log out": signs out and starts the app afresh, with this screen gone from the back stack. */
class LogoutClickListener implements DialogInterface.OnClickListener {
    private final SettingsActivity activity;

    LogoutClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.auth.signOut();
        MainActivity.isSignedIn = false;
        activity.startActivity(new Intent(activity, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        activity.finish();
    }
}
