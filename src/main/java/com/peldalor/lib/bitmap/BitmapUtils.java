package com.peldalor.lib.bitmap;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import com.peldalor.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saving bitmaps as JPEG files and reading a photo's EXIF rotation.
 */
public class BitmapUtils {

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        return saveBitmap(bitmap, new File(path));
    }

    /**
     * Writes a JPEG in the quality chosen in the settings ("imageQuality", 60 by default).
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        int quality = Utils.prefs.getInt("imageQuality", 60);
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) the EXIF data of a file asks for;
     * 0 when it has none or cannot be read.
     */
    public static int GetExifOrientation(String path) {
        try {
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }
}
