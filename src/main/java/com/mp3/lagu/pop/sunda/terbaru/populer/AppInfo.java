/*
 * Gives the app's name for share texts. getDefaultTitleRes reads the label's resource id, and
 * getDefaultTitle turns an id into text or falls back to the label the package manager reports.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.content.Context;

/**
 * The app's name, which a share text names when it has nothing else to say.
 */
final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The string resource of the app's label, 0 when the label is not a resource.
     */
    static int getDefaultTitleRes(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The label titleRes names, or the app's label as the system shows it.
     */
    static String getDefaultTitle(Context context, int titleRes)
    {
        // Both 0 and -1 mean no resource, so getDefaultTitle(context, getDefaultTitleRes(context))
        // works whether the label is a resource or not.
        return titleRes != 0 && titleRes != -1 ? context.getString(titleRes)
            : String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
