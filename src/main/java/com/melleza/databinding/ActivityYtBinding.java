package com.melleza.databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.melleza.R;

/**
 * The view binding of layout activity_yt, as the view-binding generator makes it (no Gradle here).
 */
public final class ActivityYtBinding {
    private final View rootView;

    private ActivityYtBinding(View rootView) {
        this.rootView = rootView;
    }

    public static ActivityYtBinding inflate(LayoutInflater inflater) {
        return new ActivityYtBinding(inflater.inflate(R.layout.activity_yt, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
