/*
 * Success consumer for the original-image compression in compressAndUploadImage. It stores the
 * compressed original on the activity, then compresses the cropped source (not the compressed
 * original) into a WEBP of at most 130 × 130 at quality 85 in Sent/Thumb under the same key and
 * extension. The Disposable is kept on the activity so onDestroy can dispose it, and UploadStarter
 * and CompressErrorListener get this instance to reach activity, baseName and extension.
 */
package com.melleza.activity.chat;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;

class ThumbnailCompressor implements io.reactivex.functions.Consumer {
    final ChatActivity activity;
    final String baseName;
    final String extension;

    ThumbnailCompressor(ChatActivity activity, String baseName, String extension) {
        this.activity = activity;

        this.baseName = baseName;
        this.extension = extension;
    }

    public void onOriginalCompressed(@NonNull File originalFile) {
        ChatActivity.setOriginalFile(activity, originalFile);
        // originalFile is set before the thumbnail starts, because uploadImage reads it once
        // UploadStarter fires.
        ChatActivity.setThumbnailTask(activity, new id.zelory.compressor.Compressor(activity.getApplicationContext())
                .setMaxWidth(130)
                .setMaxHeight(130)
                .setQuality(85)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .setDestinationDirectoryPath(ChatActivity.getMediaDirectory(activity)+"/Images/Sent/Thumb")
                .compressToFileAsFlowable(ChatActivity.getSelectedImageFile(activity), baseName + "." +extension)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(

                        new UploadStarter(this),
                        // Handle thumbnail compression errors
                        new CompressErrorListener(this)
                ));
    }

    @Override
    public void accept(@NonNull Object o) {
        onOriginalCompressed((File) o);
    }
}
