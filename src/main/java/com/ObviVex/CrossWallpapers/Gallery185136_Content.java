package com.ObviVex.CrossWallpapers;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the full photo of the position that the gallery hands on in "index_position".
 */
public class Gallery185136_Content extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_content);
        setTitle(R.string.Gallery185136_activity_title);
        // Defaults to 0, the first photo, when the extra is missing; a position past the array's
        // end throws.
        int position = getIntent().getIntExtra("index_position", 0);
        String path = "Gallery185136/gallery_893065_772962_185136/"
                + getResources().getStringArray(R.array.Gallery185136_photo_files)[position];
        try {
            InputStream in = getAssets().open(path);
            try {
                ((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
            } finally {
                // Closed in finally, so the asset is released even if setting the bitmap throws.
                in.close();
            }
        } catch (IOException ex) {
            // The photo stays empty when its asset can't be read.
        }
    }
}
