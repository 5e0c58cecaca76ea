/*
 * Hands an intent to the given activity's startActivity, adding nothing around the call.
 */
package com.ObviVex.CrossWallpapers;

import android.app.Activity;
import android.content.Intent;

final class ActivityLauncher {
    private ActivityLauncher() {
    }

    static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
