/*
 * Two JPEG helpers. One shrinks a JPEG, reading its dimensions before decoding any pixels so that
 * small images are returned untouched. The other copies a fixed set of EXIF tags from in-memory
 * JPEG bytes onto a saved file.
 */
package com.elderex.camera2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtil {
    private static final String[] EXIF_TAGS = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION};

    /** Scales the JPEG so its longer side is at most size; returns the same array when it already fits. */
    public static byte[] resizeSource(byte[] jpeg, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (longer <= size) {
            return jpeg;
        }
        Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Both sides scale by size/longer, multiplying before dividing; for example, 4000×3000
        // with size 1000 becomes 1000×750.
        Bitmap resized = Bitmap.createScaledBitmap(source, bounds.outWidth * size / longer, bounds.outHeight * size / longer, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        resized.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    public static void copyExif(byte[] source, File target) throws IOException {
        ExifInterface from = new ExifInterface(new ByteArrayInputStream(source));
        ExifInterface to = new ExifInterface(target.getAbsolutePath());
        for (String tag : EXIF_TAGS) {
            String value = from.getAttribute(tag);
            // Tags missing from the source are skipped, leaving the target's own value in place.
            if (value != null) {
                to.setAttribute(tag, value);
            }
        }
        to.saveAttributes();
    }
}
