package com.ObviVex.CrossWallpapers;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: puts up the screen's layout and title, and rebuilds the screen when
 * its preferences changed while it was away.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean hasCustomMenu();

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract boolean hasPreferencesChanged();

    protected abstract void setContentLayout();

    /**
     * The layout is set first, then the title from the subclass.
     */
    protected void initLayout() {
        setContentLayout();
        setTitle(getActivityTitle());
    }

    /**
     * Re-creates the ad layout; the base holds no ad views, so its part is empty.
     */
    public void refreshAdLayout() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a screen whose preferences changed is recreated; an unchanged one keeps its state.
        if (hasPreferencesChanged()) {
            recreate();
        }
    }

    /**
     * Remembers the value each preference had at its last check.
     */
    public static class PreferenceChecker {
        private final Map<String, Object> seen = new HashMap<String, Object>();

        /**
         * Records the key's current value and reports whether it differs from the last check. The
         * first check compares against null, so an unset key gives false and a set one gives true.
         */
        public boolean hasChanged(Context context, String key) {
            Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
            Object last = seen.put(key, value);
            return last == null ? value != null : !last.equals(value);
        }
    }
}
