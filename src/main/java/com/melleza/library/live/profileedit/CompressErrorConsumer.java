package com.melleza.library.live.profileedit;

import io.reactivex.functions.Consumer;

/** The photo could not be compressed: closes the wait dialog and says why. */
class CompressErrorConsumer implements Consumer<Throwable> {
    private final SettingsActivity activity;

    CompressErrorConsumer(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Throwable error) {
        activity.progressDialog.dismiss();
        activity.showToast(error.getMessage());
    }
}
