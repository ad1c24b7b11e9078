package com.quanotra.SmartEco.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Helpers for the squares' views.
 */
public final class SquareWidgetUtil {

    private SquareWidgetUtil() {
    }

    /** The image of the file at path scaled to width x height; null when it cannot be read. */
    public static Bitmap loadScaledBitmap(String path, int width, int height) {
        Bitmap original = BitmapFactory.decodeFile(path);
        if (original == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(original, width, height, true);
        if (scaled != original) {
            original.recycle();
        }
        return scaled;
    }
}
