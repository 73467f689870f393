package com.melleza.activity.chat;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import gc.a_2;

import java.io.File;

/**
 * Second stage of the image send. Records the compressed original, then compresses the cropped
 * source again, not the compressed original, into the Thumb folder under the same key name.
 */
class ThumbnailCompressor implements jc.c_2 {
    final ChatActivity activity;
    final String baseName;
    final String extension;

    ThumbnailCompressor(ChatActivity activity, String baseName, String extension) {
        this.activity = activity;

        this.baseName = baseName;
        this.extension = extension;
    }

    /**
     * The new task is stored on the activity so onDestroy can dispose it.
     */
    public void onOriginalCompressed(@NonNull File originalFile) {
        ChatActivity.setOriginalFile(activity, originalFile);
        ChatActivity.setThumbnailTask(activity, new dc.a_2(activity.getApplicationContext())
                .f(130)
                .e(130)
                .g(85)
                .c(Bitmap.CompressFormat.WEBP)
                .d(ChatActivity.getMediaDirectory(activity)+"/Images/Sent/Thumb")
                .b(ChatActivity.getSelectedImageFile(activity), baseName +"."+extension)
                .m(uc.a_2.a())
                .g(a_2.a())
                .i(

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
