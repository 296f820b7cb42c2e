package com.LanmeVel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads a theme that an attribute of the screen's theme names (the stations use
 * R.attr.toolbar_theme) and the colours the player controls take from it.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource the attribute points to in the context's theme; 0 when the theme lacks it. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (android:textColorPrimary); black when it has none. */
    public static int getTextColor(Context themedContext) {
        return readColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour (android:textColorSecondary), or the fallback. */
    public static int getSecondaryColor(Context themedContext, int fallback) {
        return readColor(themedContext, android.R.attr.textColorSecondary, fallback);
    }

    private static int readColor(Context themedContext, int attr, int fallback) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
