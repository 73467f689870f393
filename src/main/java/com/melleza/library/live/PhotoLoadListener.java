package com.melleza.library.live;

import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;

/** Ends DeepZoom's progress once the saved copy of the image has been loaded into its view. */
class PhotoLoadListener implements FutureCallback<ImageView> {
    private final DeepZoom activity;

    PhotoLoadListener(DeepZoom activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted(Exception e, ImageView result) {
        activity.dismissProgress();
    }
}
