// Stand-in for Android Image Cropper (com.theartofdev.edmodo.cropper), not served here: builds the crop screen's
// options and starts CropImageActivity for result 203; reads its result back from the returned intent.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result that CropImageActivity returned, or null when the intent holds none. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT);
    }

    /** The options of one crop; the stand-in screen applies the title, aspect ratio and requested size. */
    public static final class ActivityBuilder {
        private final Bundle options = new Bundle();

        ActivityBuilder() {
        }

        /**
         * Ignored here, as are the other setters that only return this; the library keeps each
         * such option and applies it on its crop screen.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setActivityTitle(CharSequence title) {
            options.putCharSequence("title", title);
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            return this;
        }

        /**
         * The RequestSizeOptions argument is ignored here, and the activity always scales down to
         * fit inside width by height; the library acts on the option it is given.
         */
        public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions how) {
            options.putInt("reqWidth", width);
            options.putInt("reqHeight", height);
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonIcon(int drawableRes) {
            return this;
        }

        public ActivityBuilder setAutoZoomEnabled(boolean enabled) {
            return this;
        }

        public ActivityBuilder setMaxZoom(int maxZoom) {
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allow) {
            return this;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean enabled) {
            return this;
        }

        public ActivityBuilder setShowCropOverlay(boolean show) {
            return this;
        }

        public ActivityBuilder setBackgroundColor(int color) {
            return this;
        }

        public ActivityBuilder setBorderLineColor(int color) {
            return this;
        }

        public ActivityBuilder setBorderCornerColor(int color) {
            return this;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            return this;
        }

        public ActivityBuilder setBorderLineThickness(float thickness) {
            return this;
        }

        public ActivityBuilder setBorderCornerThickness(float thickness) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            options.putInt("aspectX", x);
            options.putInt("aspectY", y);
            return this;
        }

        public ActivityBuilder setGuidelinesColor(int color) {
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(activity, CropImageActivity.class)
                    .putExtra(CROP_IMAGE_EXTRA_OPTIONS, options), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** What CropImageActivity hands back: the cropped file's uri, or the error. */
    public static final class ActivityResult extends CropImageView.CropResult implements Parcelable {
        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult(in.readParcelable(Uri.class.getClassLoader()), (Exception) in.readSerializable());
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };

        ActivityResult(Uri uri, Exception error) {
            super(uri, error);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the uri and error are parcelled; the library's result also carries the original
            // uri, crop points, crop rect, rotation and sample size.
            dest.writeParcelable(getUri(), flags);
            dest.writeSerializable(getError());
        }
    }
}
