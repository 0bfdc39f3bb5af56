package com.E.L.I.lab.dev3939.andapps070;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes of the screens' controls, read from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute names, 0 when the theme has none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour written directly in the theme comes back in data. Otherwise the attribute
        // refers to a colour resource that has to be looked up.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /**
     * The theme (style) resource a theme attribute names, 0 when the theme has none.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The colour of active controls in the context's theme.
     */
    public static int getControlColor(Context context) {
        return resolveColor(context, R.attr.colorControlActivated);
    }

    /**
     * The colour of inactive controls in the context's theme; without one, the active colour at
     * half its alpha.
     */
    public static int inactiveColorFor(Context context, int activeColor) {
        int color = resolveColor(context, R.attr.colorControlNormal);
        // A fully transparent black (0) resolved from the theme is treated as missing too.
        if (color == 0) {
            // Halves the alpha and keeps the RGB bits. For example, 0xFF2196F3 becomes 0x7F2196F3.
            color = (activeColor & 0x00FFFFFF) | ((activeColor >>> 25) << 24);
        }
        return color;
    }
}
