/*
 * Static helpers that each resolve one theme attribute from a Context and recycle any TypedArray
 * they obtain.
 */
package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {}

    static int getColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // -1 comes back when the theme lacks the attribute.
        int color = values.getColor(0, -1);
        // The array goes back to the pool and must not be read afterwards.
        values.recycle();
        return color;
    }

    /**
     * 0 when the theme doesn't set the attribute.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows attribute references, so resourceId is that of the resource finally
        // reached.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getStyledContext(Context context, int themeRes) {
        // The wrapper lays the theme over the given context without changing that context.
        return new ContextThemeWrapper(context, themeRes);
    }

    static int getPrimaryTextColor(Context context) {
        // Where this attribute is a colour state list, TypedArray.getColor returns its default
        // colour.
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The fallback stands when the theme has no secondary text colour.
     */
    static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
