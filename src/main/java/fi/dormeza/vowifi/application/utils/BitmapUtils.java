/*
 * Crops a bitmap to a centered region no larger than the requested size. If the crop cannot be
 * made, it returns the original bitmap.
 */
package fi.dormeza.vowifi.application.utils;

import android.graphics.Bitmap;
import android.util.Log;

public class BitmapUtils
{
    private static final String DTAG = BitmapUtils.class.getSimpleName();

    public static Bitmap crop(Bitmap original, int croppedWidth, int croppedHeight)
    {
        int originalHeight = original.getHeight();
        int originalWidth = original.getWidth();

        // Don't upscale.
        int widthSize = originalWidth > croppedWidth ? croppedWidth : originalWidth;
        int heightSize = originalHeight > croppedHeight ? croppedHeight : originalHeight;
        // The offsets center the crop window. For example, 400x300 cropped to 200x200 gives x=100
        // and y=50, while a 150-wide original keeps width 150 at x=0.
        int x = originalWidth > croppedWidth ? (originalWidth - croppedWidth) / 2 : 0;
        int y = originalHeight > croppedHeight ? (originalHeight - croppedHeight) / 2 : 0;

        // Fall back to the original bitmap if cropping runs out of memory.
        try {
            Bitmap cropped = Bitmap.createBitmap(original, x, y, widthSize, heightSize);
            if (cropped != null) {
                return cropped;
            } else {
                return original;
            }
        } catch (OutOfMemoryError error) {
            // If the copy does not fit in memory, the error is logged and the uncropped bitmap is
            // used instead.
            Log.e(DTAG, "OutOfMemoryError", error);
            return original;
        }
    }
}
