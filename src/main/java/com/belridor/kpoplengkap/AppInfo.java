/*
 * Resolves the app's display name: getSourceId picks a string resource, and getSourceName turns it
 * into text.
 */
package com.belridor.kpoplengkap;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's name, which the screens share when there is nothing else to share.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label.
     */
    public static int getSourceId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the manifest gives the label as a literal string, so
        // R.string.app_name is used instead.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getSourceName(Context context, int sourceId) {
        try {
            return context.getString(sourceId);
        } catch (Resources.NotFoundException e) {
            // An id with no string behind it falls back to the label the package manager reports.
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        }
    }
}
