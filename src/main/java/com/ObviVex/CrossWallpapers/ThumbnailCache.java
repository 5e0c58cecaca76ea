package com.ObviVex.CrossWallpapers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;

/**
 * The app's one cache of decoded thumbnails, by asset path, sized to an eighth of the heap.
 */
final class ThumbnailCache {
    private static ThumbnailCache instance;

    /**
     * Capacity and entry sizes are both in bytes: a 64 MB heap gives an 8 MB cache.
     */
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return value.getBitmap().getByteCount();
                }
            };

    private ThumbnailCache() {
    }

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    static synchronized ThumbnailCache getInstance(Context context) {
        if (instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail, or starts the task that loads it and returns null.
     */
    BitmapDrawable load(String fileName, ThumbnailLoadTask task) {
        // On a miss the task runs on the shared pool, and the caller shows nothing until it ends.
        // The task must then be non-null and not yet executed, because an AsyncTask runs only
        // once.
        BitmapDrawable cached = cache.get(fileName);
        if (cached == null) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return cached;
    }

    void put(String fileName, BitmapDrawable thumbnail) {
        cache.put(fileName, thumbnail);
    }
}
