package com.melleza.library.live.profile;

import android.content.Intent;
import android.view.View;

import com.melleza.library.live.profileedit.SettingsActivity;

/** "Go to my profile" on one's own profile: opens the profile editor. */
class MyProfileClickListener implements View.OnClickListener {
    private final ProfileActivity activity;

    MyProfileClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }
}
