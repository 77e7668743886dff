/*
 * Hides a screen's ad layout so it takes no space; loadAd does this on every call and keeps
 * nothing between calls.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: the ad area stays empty and takes
 * no room.
 */
final class AdHelper
{
    private AdHelper()
    {
    }

    static void loadAd(Activity activity, LinearLayout adLayout)
    {
        // A screen with no ad area can pass null.
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /** Forgets loaded ads, so the next loadAd loads new ones. */
    static void reset()
    {
    }
}
