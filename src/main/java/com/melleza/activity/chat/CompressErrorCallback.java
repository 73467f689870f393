/*
 * Error consumer for the thumbnail compression started in ImageCompressCallback. It prints the
 * stack trace and shows the throwable's message as a short toast on the owning GroupActivity.
 */
package com.melleza.activity.chat;

import io.reactivex.functions.Consumer;

// Error callback for compression failures — shows error message.
class CompressErrorCallback implements Consumer {
    final ImageCompressCallback imageCallback;

    CompressErrorCallback(ImageCompressCallback imageCallback) {
        this.imageCallback = imageCallback;
    }

    public void onCompressError(Throwable th) {
        th.printStackTrace();
        imageCallback.groupActivity.showMessage(th.getMessage());
    }

    @Override
    public void accept(Object o) {
        onCompressError((Throwable) o);
    }
}
