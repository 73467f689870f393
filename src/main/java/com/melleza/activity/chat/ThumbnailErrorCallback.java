/*
 * Handles a failed thumbnail compression by printing the stack trace and toasting the message. The
 * upload chain is not started in that case.
 */
package com.melleza.activity.chat;

import io.reactivex.functions.Consumer;

class ThumbnailErrorCallback implements Consumer {
    final ThumbnailCallback callback;

    ThumbnailErrorCallback(ThumbnailCallback callback) {
        this.callback = callback;
    }

    public void onThumbnailError(Throwable throwable) {
        throwable.printStackTrace();
        callback.activity.showToast(throwable.getMessage());
    }

        @Override
        public void accept(Object o) {
            onThumbnailError((Throwable) o);
        }
}
