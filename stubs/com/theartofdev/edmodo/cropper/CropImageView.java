// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper), not served here: the option enums and
// the crop result that the app reads.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public final class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }

    public enum RequestSizeOptions { NONE, SAMPLING, RESIZE_INSIDE, RESIZE_FIT, RESIZE_EXACT }

    private CropImageView() {
    }

    /** The cropped image file, or the error that stopped the crop. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
