/*
 * Reads the layout style as an int from the app's default shared preferences, and falls back to 0
 * while nothing is stored under its key.
 */
package com.ObviVex.CrossWallpapers;

import android.content.Context;
import android.preference.PreferenceManager;

final class LayoutSettings {
    private static final String KEY_LAYOUT_STYLE = "layout_style";
    private static final int DEFAULT_LAYOUT_STYLE = 0;

    private LayoutSettings() {
    }

    static int getLayoutStyle(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(KEY_LAYOUT_STYLE, DEFAULT_LAYOUT_STYLE);
    }
}
