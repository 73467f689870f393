/*
 * Third step of the image send chain. It stores the finished thumbnail in
 * GroupActivity.thumbnailFile and calls uploadImage with the key and extension carried by the
 * ImageCompressCallback.
 */
package com.melleza.activity.chat;

import java.io.File;

import io.reactivex.functions.Consumer;

// Thumbnail compression callback — starts image upload.
class ThumbnailCompressCallback implements Consumer {
    final ImageCompressCallback imageCallback;

    ThumbnailCompressCallback(ImageCompressCallback imageCallback) {
        this.imageCallback = imageCallback;
    }

    public void onThumbnailCompressed(File file) {
        imageCallback.groupActivity.thumbnailFile = file;
        imageCallback.groupActivity.uploadImage(0, imageCallback.key, imageCallback.extension);
    }

    @Override
    public void accept(Object o) {
        onThumbnailCompressed((File) o);
    }
}
