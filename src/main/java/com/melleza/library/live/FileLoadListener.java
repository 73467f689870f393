package com.melleza.library.live;

import android.widget.Toast;

import com.koushikdutta.async.future.DoneCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;

/**
 * DeepZoom's download into its media folder: on success the saved file is shown; on failure a toast tells so and
 * the image is loaded from its URL when a network is there. Ion completes its futures on the main thread.
 */
class FileLoadListener implements DoneCallback<File> {
    private final DeepZoom activity;

    FileLoadListener(DeepZoom activity) {
        this.activity = activity;
    }

    @Override
    public void done(Exception e, File file) {
        if (activity.loadFuture != null && !activity.loadFuture.isCancelled()) {
            activity.cancelLoad();
        }
        if (e == null) {
            Ion.with(activity).load(file.getAbsolutePath()).progressDialog(activity.progressDialog).noCache()
                    .followRedirect(true).withBitmap().deepZoom().intoImageView(activity.photoView)
                    .setCallback(new PhotoLoadListener(activity));
        } else {
            Toast.makeText(activity, "Image Download Failed", Toast.LENGTH_SHORT).show();
            if (activity.isNetworkAvailable()) {
                Ion.with(activity).load(activity.imageUrl).progressDialog(activity.progressDialog).noCache()
                        .followRedirect(true).withBitmap().deepZoom().intoImageView(activity.photoView)
                        .setCallback(new UrlLoadListener(activity));
            }
        }
    }
}
