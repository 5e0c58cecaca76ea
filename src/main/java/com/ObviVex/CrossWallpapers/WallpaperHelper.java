package com.ObviVex.CrossWallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * Platform answers for setting the wallpaper.
 */
final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /** ACTION_ATTACH_DATA, the "set as" intent, is part of every platform version. */
    static boolean supportsSetAsIntent() {
        return true;
    }

    /** The default, when no activity takes "set as", is to set the wallpaper directly. */
    static boolean useFallback() {
        // Always false here.
        return false;
    }

    /** Hands the choice to the system's wallpaper picker. */
    static void applyFallback(Activity activity) {
        // Throws ActivityNotFoundException when no app handles the wallpaper picker action.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
