package com.peldalor.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images scaled down to fit a maximum size, reading no more pixels than needed.
 */
public class BitmapResizerFactory {

    /**
     * @param rotate apply the EXIF rotation of the file to the pixels
     * @param exact  also enlarge an image smaller than maxWidth x maxHeight until it fits that
     *               size (keeping the aspect ratio); otherwise small images keep their size
     * @return the bitmap, or null if the file cannot be decoded
     */
    public static Bitmap scaleDownBitmap(String path, int maxWidth, int maxHeight, Bitmap.Config config,
                                         boolean rotate, boolean exact) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        prepare(options, maxWidth, maxHeight, config);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        int degrees = 0;
        if (rotate) {
            degrees = BitmapUtils.GetExifOrientation(path);
        }
        return finish(bitmap, maxWidth, maxHeight, degrees, exact);
    }

    public static Bitmap scaleDownBitmap(Context context, Uri uri, int maxWidth, int maxHeight, Bitmap.Config config,
                                         boolean rotate, boolean exact) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            prepare(options, maxWidth, maxHeight, config);
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            int degrees = 0;
            if (rotate) {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    degrees = in == null ? 0 : new ExifInterface(in).getRotationDegrees();
                }
            }
            return finish(bitmap, maxWidth, maxHeight, degrees, exact);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns bounds-only options into decoding options with the largest power-of-two sample size
     * that still gives at least the maximum size, or the full image if it is smaller.
     */
    private static void prepare(BitmapFactory.Options options, int maxWidth, int maxHeight, Bitmap.Config config) {
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
    }

    /**
     * Scales the decoded bitmap to fit the maximum size and rotates it.
     */
    private static Bitmap finish(Bitmap bitmap, int maxWidth, int maxHeight, int degrees, boolean exact) {
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale > 1f && !exact) {
            scale = 1f;
        }
        if (scale == 1f && degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
