package com.melleza.library.live;

import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;

/** Ends DeepZoom's progress once the image at its URL has been loaded into its view. */
class UrlLoadListener implements FutureCallback<ImageView> {
    private final DeepZoom activity;

    UrlLoadListener(DeepZoom activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted(Exception e, ImageView result) {
        activity.dismissProgress();
    }
}
