// Stand-in for uCrop (com.github.yalantis:ucrop), not the library: no crop screen, the image is only
// scaled down to the max result size by UCropActivity and written to the destination uri.
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public class UCrop {

    public static final int REQUEST_CROP = 69;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";
    static final String EXTRA_COMPRESSION_FORMAT_NAME = "com.yalantis.ucrop.CompressionFormatName";
    static final String EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.CompressionQuality";

    private final Intent cropIntent = new Intent();

    private UCrop(Uri source, Uri destination) {
        cropIntent.putExtra(EXTRA_INPUT_URI, source);
        cropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        if (options.compressionFormat != null) {
            cropIntent.putExtra(EXTRA_COMPRESSION_FORMAT_NAME, options.compressionFormat.name());
        }
        if (options.compressionQuality != null) {
            cropIntent.putExtra(EXTRA_COMPRESSION_QUALITY, options.compressionQuality.intValue());
        }
        return this;
    }

    /**
     * Ignores the ratio, unlike uCrop, which passes it to its crop screen.
     */
    public UCrop withAspectRatio(float x, float y) {
        return this;
    }

    /**
     * Does nothing here; uCrop would use the source image's aspect ratio.
     */
    public UCrop useSourceImageAspectRatio() {
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        cropIntent.putExtra(EXTRA_MAX_SIZE_X, width);
        cropIntent.putExtra(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public void start(Context context, Fragment fragment, int requestCode) {
        cropIntent.setClass(context, UCropActivity.class);
        fragment.startActivityForResult(cropIntent, requestCode);
    }

    public static class Options {

        private Bitmap.CompressFormat compressionFormat;
        private Integer compressionQuality;

        public void setCompressionFormat(Bitmap.CompressFormat format) {
            compressionFormat = format;
        }

        public void setCompressionQuality(int compressQuality) {
            compressionQuality = compressQuality;
        }

        /**
         * These color and freestyle setters are ignored here; in uCrop they style and configure
         * the crop screen.
         */
        public void setToolbarColor(int color) {
        }

        public void setStatusBarColor(int color) {
        }

        public void setToolbarWidgetColor(int color) {
        }

        public void setActiveControlsWidgetColor(int color) {
        }

        public void setFreeStyleCropEnabled(boolean enable) {
        }
    }
}
