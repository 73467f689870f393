/*
 * Final compression step: stores the compressed thumbnail on the activity, then starts the upload
 * with the message key and extension carried by ThumbnailCompressor.
 */
package com.melleza.activity.chat;

import androidx.annotation.NonNull;

import java.io.File;

class UploadStarter implements io.reactivex.functions.Consumer {
    final ThumbnailCompressor compressor;

    UploadStarter(ThumbnailCompressor compressor) {
        this.compressor = compressor;
    }

    public void onThumbnailCompressed(@NonNull File thumbnailFile) {
        ChatActivity.setThumbnailFile(compressor.activity, thumbnailFile);
        // thumbnailFile is set first, and uploadImage then needs both compressed files to be in
        // place.
        ChatActivity.uploadImageFromActivity(compressor.activity, 0, compressor.baseName, compressor.extension);
    }

    @Override
    public void accept(@NonNull Object o) {
        onThumbnailCompressed((File) o);
    }
}
