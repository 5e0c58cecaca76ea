/*
 * isWallpaperDisabled always returns false, so the wallpaper feature stays on.
 */
package com.ObviVex.CrossWallpapers;

final class FeatureFlags {
    private FeatureFlags() {
    }

    static boolean isWallpaperDisabled() {
        return false;
    }
}
