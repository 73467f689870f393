package com.melleza.library.live.profileedit;

import android.graphics.Bitmap;

import java.io.File;

import id.zelory.compressor.Compressor;
import io.reactivex.functions.Consumer;

/**
 * The compressed original is ready: keeps it, writes the thumbnail (at most 140 x 140, WEBP) of the cropped photo
 * into the Thumb folder under the same name, and starts the upload.
 */
class CompressedImageConsumer implements Consumer<File> {
    private final SettingsActivity activity;
    private final String imageName;
    private final String ext;

    CompressedImageConsumer(SettingsActivity activity, String imageName, String ext) {
        this.activity = activity;
        this.imageName = imageName;
        this.ext = ext;
    }

    @Override
    public void accept(File file) throws Exception {
        activity.compressedFile = file;
        activity.outputFile = new Compressor(activity.getApplicationContext())
                .setMaxWidth(140)
                .setMaxHeight(140)
                .setQuality(85)
                .setCompressFormat(Bitmap.CompressFormat.WEBP)
                .setDestinationDirectoryPath(activity.imageDirectory + "/Thumb")
                .compressToFile(activity.croppedFile, imageName + "." + ext);
        activity.uploadImage(0, imageName, ext);
    }
}
