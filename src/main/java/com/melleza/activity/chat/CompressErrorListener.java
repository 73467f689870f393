/*
 * Error consumer for the thumbnail compression started by ThumbnailCompressor: accept casts the
 * RxJava error to Throwable, prints its stack trace and toasts its message through the owning
 * ChatActivity.
 */
package com.melleza.activity.chat;

import androidx.annotation.NonNull;

class CompressErrorListener implements io.reactivex.functions.Consumer {
    final ThumbnailCompressor compressor;

    CompressErrorListener(ThumbnailCompressor compressor) {
        this.compressor = compressor;
    }

    public void onCompressError(@NonNull Throwable throwable) {
        throwable.printStackTrace();
        compressor.activity.showToast(throwable.getMessage());
    }

    @Override
    public void accept(@NonNull Object o) {
        onCompressError((Throwable) o);
    }
}
