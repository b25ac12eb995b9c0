package com.valsavan.quraan;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Supplies the action-bar background for a kind of screen.
 */
final class ThemeHelper {
    /** The background of list screens, made on first use */
    private Drawable listBackground = null;

    /**
     * Gets the action-bar background for a kind of screen.
     *
     * @param context A context to read the colour with
     * @param kind The kind of screen; "list" is the only kind
     * @return The background, or null for an unknown kind
     */
    Drawable getBackground(Context context, String kind) {
        if (!"list".equals(kind)) {
            return null;
        }
        if (listBackground == null) {
            listBackground = new ColorDrawable(context.getResources().getColor(R.color.actionbar_background_list));
        }
        return listBackground;
    }
}
