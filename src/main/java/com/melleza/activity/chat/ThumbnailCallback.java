/*
 * Receives the compressed original from compressImage and stores it on the activity. It then
 * starts a second compression that makes the thumbnail, whose result goes to
 * ThumbnailSavedCallback and whose error goes to ThumbnailErrorCallback. baseName and extension
 * carry the timestamp name to both files and to the upload.
 */
package com.melleza.activity.chat;

import android.graphics.Bitmap;

import id.zelory.compressor.Compressor;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

class ThumbnailCallback implements Consumer {
    final SettingsActivity activity;
    final String baseName;
    final String extension;

    ThumbnailCallback(SettingsActivity activity, String baseName, String extension) {
        this.activity = activity;
        this.baseName = baseName;
        this.extension = extension;
    }

    public void createThumbnail(File file) {
            // compressedFile must be set before the thumbnail finishes, because uploadImage
            // uploads it as soon as ThumbnailSavedCallback runs.
            SettingsActivity.setCompressedFile(activity, file);
            // Makes a WEBP at most 140x140 at quality 85 in baseDir/Thumb, named like the
            // original. Its source is selectedFile, the cropped image, and the Disposable is
            // stored so onDestroy can cancel it.
            SettingsActivity.setThumbTask(this.activity, new Compressor(activity.getApplicationContext())
                    .setMaxWidth(140)
                    .setMaxHeight(140)
                    .setQuality(85)
                    .setCompressFormat(Bitmap.CompressFormat.WEBP)
                    .setDestinationDirectoryPath(SettingsActivity.getBaseDir(this.activity) + "/Thumb")
                    .compressToFileAsFlowable(SettingsActivity.getSelectedFile(this.activity), baseName + "." + extension)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ThumbnailSavedCallback(this), new ThumbnailErrorCallback(this)));
        }

        @Override
        public void accept(Object o) {
            // Consumer is used raw, so the File arrives as Object and is cast here.
            createThumbnail((File) o);
        }
}
