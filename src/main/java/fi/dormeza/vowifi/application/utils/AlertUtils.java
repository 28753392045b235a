/*
 * Builds AlertDialog.Builder instances with a shared setup: a Material dialog theme on Lollipop
 * and later, the default theme before that, and a cancelable flag. The other overloads build on
 * the two-argument base and add a title, plus an optional message from resources, or a plain
 * string title.
 */
package fi.dormeza.vowifi.application.utils;

import android.app.AlertDialog.Builder;
import android.content.Context;

import fi.dormeza.vowifi.R;

public class AlertUtils
{
    public static Builder getBuilder(Context ctx, boolean cancelable)
    {
        Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new Builder(ctx, R.style
                    .Theme_Lollipop_Material_Dialog_Alert);
        } else {
            builder = new Builder(ctx);
        }
        builder.setCancelable(cancelable);
        return builder;
    }

    public static Builder getBuilder(Context ctx, int titleId, int messageId, boolean cancelable)
    {
        Builder builder = getBuilder(ctx, cancelable);
        builder.setTitle(titleId);
        // A messageId of 0 means no message, because 0 is never a valid resource id.
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        return builder;
    }

    public static Builder getBuilder(Context ctx, int titleId, int messageId)
    {
        return getBuilder(ctx, titleId, messageId, true);
    }

    public static Builder getBuilder(Context ctx, String title)
    {
        // This string-title variant always makes the dialog non-cancelable.
        Builder builder = getBuilder(ctx, false);
        builder.setTitle(title);
        return builder;
    }
}
