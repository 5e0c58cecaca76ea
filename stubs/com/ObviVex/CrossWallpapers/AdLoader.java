// Stand-in for the ad network, which is not rebuilt here: it shows no ad and lets the app run.
package com.ObviVex.CrossWallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader {
    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }
}
