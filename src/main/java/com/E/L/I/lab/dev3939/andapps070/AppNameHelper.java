package com.E.L.I.lab.dev3939.andapps070;

import android.content.Context;

/**
 * The app's name, the fallback of the screens' share text ("Listening to %s").
 */
public final class AppNameHelper {

    private AppNameHelper() {
    }

    /**
     * The id of the string resource that names the app.
     */
    public static int getDefaultNameId(Context context) {
        // The context is not consulted; this is always the app_name resource.
        return R.string.app_name;
    }

    public static String getAppName(Context context, int nameId) {
        // An id that names no string resource makes getString throw Resources.NotFoundException.
        return context.getString(nameId);
    }
}
