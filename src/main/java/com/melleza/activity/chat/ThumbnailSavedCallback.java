/*
 * Stores the finished thumbnail on the activity and starts the upload, passing the timestamp base
 * name and extension that named both local files.
 */
package com.melleza.activity.chat;

import io.reactivex.functions.Consumer;

import java.io.File;

class ThumbnailSavedCallback implements Consumer {
    final ThumbnailCallback callback;

    ThumbnailSavedCallback(ThumbnailCallback callback) {
        this.callback = callback;
    }

    public void onThumbnailSaved(File thumbnail) {
        // Must come before startUpload, because UploadCompleteListener later uploads
        // thumbnailFile.
        SettingsActivity.setThumbnailFile(callback.activity, thumbnail);
        SettingsActivity.startUpload(callback.activity, 0, callback.baseName, callback.extension);
    }

        @Override
        public void accept(Object o) { onThumbnailSaved((File) o); }
    }
