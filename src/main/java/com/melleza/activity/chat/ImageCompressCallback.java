/*
 * Second step of the image send chain. After compressImage writes the upload copy, this callback
 * receives that file, stores it in GroupActivity.compressedFile and starts the thumbnail
 * compression. Success goes to ThumbnailCompressCallback and failure to CompressErrorCallback, and
 * both read this object's activity, key and extension.
 */
package com.melleza.activity.chat;

import android.graphics.Bitmap;

import java.io.File;

import io.reactivex.functions.Consumer;

// Compression callback — starts thumbnail compression on success.
class ImageCompressCallback implements Consumer {
    final GroupActivity groupActivity;
    final String key;
    final String extension;

    ImageCompressCallback(GroupActivity groupActivity, String key, String extension) {
        this.groupActivity = groupActivity;
        this.key = key;
        this.extension = extension;
    }

    public void onImageCompressed(File file) {
        groupActivity.compressedFile = file;
        // The thumbnail is made from the cropped selectedImageFile, not from the compressed copy.
        // It is WEBP at quality 85, within 130 by 130, and saved in Images/Sent/Thumb under the
        // same <key>.<extension> name. The disposable is stored so onDestroy can cancel it.
        groupActivity.thumbDisposable = new id.zelory.compressor.Compressor(groupActivity.getApplicationContext())
                .setMaxWidth(130)
                .setMaxHeight(130)
                .setQuality(85)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .setDestinationDirectoryPath(groupActivity.mediaPath + "/Images/Sent/Thumb")
                .compressToFileAsFlowable(groupActivity.selectedImageFile, key + "." + extension)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ThumbnailCompressCallback(this), new CompressErrorCallback(this));
    }

    @Override
    public void accept(Object o) {
        onImageCompressed((File) o);
    }
}
