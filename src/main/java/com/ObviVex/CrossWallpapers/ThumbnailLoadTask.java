/*
 * ThumbnailCache.load starts this task only on a cache miss. The view's tag is expected to hold
 * the file name that the view waits for, and the task clears the tag once it draws. A missing
 * asset or an undecodable one ends in a null result, and then neither the cache nor the view is
 * touched.
 */
package com.ObviVex.CrossWallpapers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a thumbnail asset off the main thread, scaled down to about the size of its view, keeps
 * it in the cache and draws it into the view if the view still waits for that file.
 */
final class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView imageView;
    private final String fileName;
    private final Resources resources;
    private final int size;

    ThumbnailLoadTask(ImageView imageView, String fileName) {
        this.imageView = imageView;
        this.fileName = fileName;
        resources = imageView.getResources();
        // The layout width in pixels is the target size. When there are no layout params, or the
        // width is the negative MATCH_PARENT or WRAP_CONTENT value, size is not positive and the
        // loop below never samples.
        size = imageView.getLayoutParams() != null ? imageView.getLayoutParams().width : 0;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight. Each decode opens the asset again,
            // because a pass uses up its stream.
            options.inJustDecodeBounds = true;
            decode(options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Example: a 480x800 photo for a 120-pixel view. 480/2=240 and 480/4=120 both reach
            // 120, but 480/8=60 does not, so inSampleSize ends at 4 and the result is 120x200.
            while (size > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            return new BitmapDrawable(resources, decode(options));
        } catch (IOException ex) {
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        InputStream in = resources.getAssets().open(fileName);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable thumbnail) {
        if (thumbnail == null || thumbnail.getBitmap() == null) {
            return;
        }
        // The thumbnail is cached even when the view has moved on to another file, so the next
        // load of this file is a cache hit.
        ThumbnailCache.getInstance(imageView.getContext()).put(fileName, thumbnail);
        if (fileName.equals(imageView.getTag())) {
            imageView.setImageDrawable(thumbnail);
            // A null tag marks that the view has no load pending.
            imageView.setTag(null);
        }
    }
}
