/*
 * Stateless helpers that look attributes up in a context's theme, following references. They turn
 * the result into a resource id or a colour int, with a fallback when the theme lacks the
 * attribute.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screens' theme.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource an attribute of the theme points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource rather than an
        // intermediate attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context createThemedContext(Context context, int themeRes)
    {
        // Lookups on the result use themeRes, and the wrapped context stays the base for
        // everything else.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, or the controls' default 0xdfffffff.
     */
    static int getPrimaryTextColor(Context themed)
    {
        return textColor(themed, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The theme's secondary text colour, or fallback.
     */
    static int getSecondaryTextColor(Context themed, int fallback)
    {
        return textColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * A colour attribute of the theme, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A colour given inline is returned as it is. Otherwise the resolved resource, such as a
        // colour state list file, is loaded, and a value with no resource id gives 0.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    private static int textColor(Context themed, int attr, int fallback)
    {
        TypedArray attributes = themed.obtainStyledAttributes(new int[] {attr});
        ColorStateList colors = attributes.getColorStateList(0);
        // The colour list has already been read, so the array can be recycled before it is used.
        attributes.recycle();
        return colors != null ? colors.getDefaultColor() : fallback;
    }
}
