/*
 * Opens StatusUpdateActivity with the status shown on screen passed as ex_status, so the editor
 * starts from the visible text.
 */
package com.melleza.library.live.profileedit;

import android.content.Intent;
import android.view.View;

import com.melleza.activity.chat.StatusUpdateActivity;

/** The status pencil: opens the status editor prefilled with the status shown. */
class StatusEditClickListener implements View.OnClickListener {
    private final SettingsActivity activity;

    StatusEditClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Sends the displayed text, which comes from AppUtil.getChatName, not the raw T value that
        // was read.
        activity.startActivity(new Intent(activity, StatusUpdateActivity.class)
                .putExtra("ex_status", activity.statusView.getText().toString()));
    }
}
