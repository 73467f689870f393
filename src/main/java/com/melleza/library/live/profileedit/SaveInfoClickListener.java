/*
 * Saves the edited display name when the save button is tapped: it rejects an empty entry, then
 * writes only N, leaving the other children of users/<uid> untouched, and toasts the result.
 */
package com.melleza.library.live.profileedit;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** The save button: stores the name typed (lower-cased, as names are stored) in users/<uid>/N. */
class SaveInfoClickListener implements View.OnClickListener {
    private final SettingsActivity activity;

    SaveInfoClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String name = activity.displayNameInput.getText().toString().trim();
        // Checked after trim, so a name of only spaces is also rejected and nothing is written.
        if (name.isEmpty()) {
            activity.displayNameInput.setError("Enter your name");
            return;
        }
        Map<String, Object> update = new HashMap<>();
        // Lower-cased with the default locale; readers such as the profile screen title-case it
        // again for display.
        update.put("N", name.toLowerCase());
        activity.userRef.updateChildren(update, (error, ref) ->
                activity.showToast(error == null ? "Profile updated." : error.getMessage()));
    }
}
