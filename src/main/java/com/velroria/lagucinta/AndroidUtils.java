/*
 * Static helpers with no instances: one reads the label resource id from the app's
 * ApplicationInfo, the other resolves a string id to its text.
 */
package com.velroria.lagucinta;

import android.content.Context;

/** Facts about the app. */
public final class AndroidUtils {
    private AndroidUtils() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
