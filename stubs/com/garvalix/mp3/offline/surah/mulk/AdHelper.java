// Stand-in for the ad network SDK: it loads no ad.
package com.garvalix.mp3.offline.surah.mulk;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Loads ads into a screen's ad layout. This stand-in loads none and leaves the layout empty and
 * hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Loads a content ad into layout (may be null). */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        loadAd(activity, layout, AdConfig.AdType.BANNER);
    }

    /** Loads an ad of the given type into layout (may be null). */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdType type) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** Called when the player screen comes back to the front. */
    public static void onRestart() {
    }
}
