package com.melleza.activity.chat;

import android.graphics.Bitmap;

import java.io.File;

import jc.c_2;

// Compression callback — starts thumbnail compression on success.
class ImageCompressCallback implements c_2 {
    final GroupActivity groupActivity;
    final String key;
    final String extension;

    ImageCompressCallback(GroupActivity groupActivity, String key, String extension) {
        this.groupActivity = groupActivity;
        this.key = key;
        this.extension = extension;
    }

    /**
     * Keeps the compressed original, then builds the thumbnail from the uncompressed
     * selectedImageFile under the same key.ext in Thumb. Failures go to CompressErrorCallback.
     */
    public void onImageCompressed(File file) {
        groupActivity.compressedFile = file;
        // thumbDisposable lets onDestroy end this chain.
        groupActivity.thumbDisposable = new dc.a_2(groupActivity.getApplicationContext())
                .f(130)
                .e(130)
                .g(85)
                .c(Bitmap.CompressFormat.WEBP)
                .d(groupActivity.mediaPath + "/Images/Sent/Thumb")
                .b(groupActivity.selectedImageFile, key + "." + extension)
                .m(uc.a_2.a())
                .g(gc.a_2.a())
                .i(new ThumbnailCompressCallback(this), new CompressErrorCallback(this));
    }

    @Override
    public void accept(Object o) {
        onImageCompressed((File) o);
    }
}
