/*
 * Shows a short or long toast for a string resource, placed at the top of the screen with a
 * 200-pixel downward offset.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.widget.Toast;

public class Toasts {
    private Toasts() {
    }

    public static void showShortToast(Context context, @StringRes int string) {
        showToast(context, string, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context context, @StringRes int string) {
        showToast(context, string, Toast.LENGTH_LONG);
    }

    private static void showToast(Context context, @StringRes int string, int duration) {
        Toast textToast = Toast.makeText(context, string, duration);
        // The offset is given in raw pixels, so it is not scaled for screen density.
        textToast.setGravity(Gravity.TOP, 0, 200);
        textToast.show();
    }
}
