/*
 * Shows the photos bundled in the app's assets as a grid of thumbnails, opens a detail screen when
 * one is tapped, and offers "set as wallpaper" and "share" from a long-press menu. The nested
 * adapter and view holder draw the thumbnails and send taps and menu requests back to the
 * activity. A menu item carries the adapter position as its item id, and getPhotoPath turns that
 * position into an asset path. Setting the wallpaper first asks for storage permission; the
 * position waits in pendingPosition until onRequestPermissionsResult resumes the request. The
 * wallpaper is then streamed straight to WallpaperManager, or copied into the Pictures album,
 * added to the media store and offered through a chooser. A receiver registered in onCreate shows
 * a success toast only while wallpaperSetPending is set.
 */
package com.ObviVex.CrossWallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery185136 extends AndromoActivity implements OnPhotoClickListener {
    // Feature flags:
    private static boolean shareEnabled = true;
    /**
     * Computed once, when the class is initialised. Being static, it can be read by the static
     * nested view holder, which uses it to decide whether to attach a context menu at all.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();

    /**
     * Shared by every instance of the activity; hasPreferencesChanged delegates to it.
     */
    private static AndromoActivity.PreferenceChecker preferenceChecker = new AndromoActivity.PreferenceChecker();

    /**
     * Set just before a permission request. The rationale dialog's click handler reads it later,
     * because the handler runs after onContextItemSelected has returned.
     */
    int permissionRequestCode;
    /**
     * Holds the adapter position while the permission request is open; onRequestPermissionsResult
     * passes it to setWallpaper when the permission is granted.
     */
    private int pendingPosition;

    // Wallpaper setting state:
    private boolean wallpaperSetPending = false;
    /**
     * One receiver per activity instance, so it can read and clear this instance's
     * wallpaperSetPending flag.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Binds one square thumbnail per entry of the photo index array. Each bind passes through the
     * shared ThumbnailCache, with a ThumbnailLoadTask for that view.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        // Cache of thumbnail images.
        private ThumbnailCache cache = null;

        private final LayoutInflater inflater;

        String[] photoFiles;
        Resources resources;
        private OnPhotoClickListener clickListener;
        private int thumbnailSize;

        /**
         * Adapter positions taken from this array are used directly as indexes into
         * Gallery185136_photo_files by getPhotoPath. That array must therefore list the same
         * photos in the same order, and it must be at least as long.
         */
        int photoIndexArrayId = R.array.Gallery185136_photo_index_files;

        public PhotoAdapter(Context context, int thumbnailSize, OnPhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            cache = ThumbnailCache.getInstance(context);
            resources = context.getResources();
            // Read once, in the constructor, so getItemCount stays fixed for the adapter's
            // lifetime.
            photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;

        }

        @Override public final int getItemCount() {
            return photoFiles.length;
        }

        @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            PhotoViewHolder realHolder = (PhotoViewHolder) holder;
            if ((realHolder != null) && (realHolder.thumbnail != null)) {
                // The same prefixed asset path serves as the cache key, as the task's file and as
                // the view tag.
                String fileName = "Gallery185136/gallery_893065_772962_185136/" + photoFiles[pos];
                ThumbnailLoadTask task = new ThumbnailLoadTask(realHolder.thumbnail, fileName);
                // The tag records which file this recycled view is waiting for. It is cleared only
                // when the cache hands back a drawable right away; when load returns null, the tag
                // stays set to the file name.
                realHolder.thumbnail.setTag(fileName);
                BitmapDrawable result = cache.load(fileName, task);
                if (result != null) {
                    realHolder.thumbnail.setImageDrawable(result);
                    realHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with the parent so layout params resolve, but not attached, because
            // RecyclerView attaches the view itself.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.index_grid_entry, viewGroup, false);
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        /**
         * Static, so it holds no reference to the activity; taps reach the activity only through
         * the listener passed in.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private OnPhotoClickListener clickListener;

            public PhotoViewHolder(View v, int thumbnailSize, OnPhotoClickListener clickListener) {
                super(v);
                this.clickListener = clickListener;
                v.setOnClickListener(this);
                // No context menu listener is attached when both actions are off, so a long press
                // then does nothing instead of opening an empty menu.
                if (wallpaperEnabled || shareEnabled) {
                    v.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces a square of thumbnailSize pixels, which is the columnWidth computed
                    // in onCreate.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
                            thumbnailSize, thumbnailSize));
                }
            }

            @Override public final void onClick(View v) {
                if (clickListener != null) {
                    // The position is forwarded to the listener; the activity then launches the
                    // content screen at that index.
                    clickListener.onPhotoClick(getAdapterPosition());
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view,
                                                  ContextMenu.ContextMenuInfo menuInfo) {
                // The item id carries the position and the group id carries the action.
                // onContextItemSelected reads both. For example, a long press on the third cell
                // adds items (group 1, id 2) and (group 3, id 2).
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(MENU_GROUP_SET_WALLPAPER, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * -1 means "not loaded yet". onCreate replaces it with the stored style only in that case.
     */
    int layoutStyle = -1;

    // Photo list:
    PhotoAdapter photoAdapter;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    private int selectedPosition = -1;
    /**
     * Width of one grid cell in pixels, and also the thumbnail size given to the adapter; both are
     * fixed in onCreate.
     */
    private int columnWidth = 0;
    private int columnCount = 0;

    // Layout types for the photo list:
    private static final int LINEAR = 0;
    private static final int GRID = 1;
    /**
     * Always GRID as shown, so onCreate builds a GridLayoutManager and adds spacing.
     */
    private int layoutType = GRID;

    // Context menu options:
    private static final int MENU_GROUP_SET_WALLPAPER = 1;
    /**
     * These values are compared against item.getGroupId() in onContextItemSelected; they must not
     * collide with each other.
     */
    private static final int MENU_GROUP_SHARE = 3;

    // Permission request code for setting the wallpaper:
    private static final int REQUEST_SET_WALLPAPER = 2;

    /**
     * The content activity is looked up by class name. If that class cannot be loaded, the
     * exception is swallowed and the tap does nothing. CLEAR_TOP brings an existing instance
     * forward and removes the activities above it, and the position travels in the
     * "index_position" extra.
     */
    @Override
    public final void onPhotoClick(final int position) {
        Class<?> activityClass;
        try {
            activityClass = Class.forName("com.ObviVex.CrossWallpapers.Gallery185136_Content");
            Intent intent = new Intent(this, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException ex) {
            // Failed to start the content activity.
        }
    }

    @Override
    protected final boolean hasCustomMenu() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string array resource instead of being hard-coded here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets the title string for the activity.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Gallery185136_activity_title);
    }

    /**
     * Checks whether the preferences have changed.
     */
    @Override
    protected final boolean hasPreferencesChanged() {
        return preferenceChecker.hasChanged(this, "none");
    }

    /**
     * Show the main layout.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Re-creates the ad layout.
     */
    @Override
    public final void refreshAdLayout() {
        super.refreshAdLayout();
        // Runs after the base refresh, then loads an ad into this screen's own ad container.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position set in onCreateContextMenu; -1 skips every action
        // and falls to the base class.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_WALLPAPER:
                    if (wallpaperEnabled) {
                        // Both values are stored before any permission check. The dialog path and
                        // the system permission callback both return after this method has ended
                        // and need them then.
                        permissionRequestCode = REQUEST_SET_WALLPAPER;
                        pendingPosition = position;
                        // If the permission is already granted, none of this branch runs and
                        // execution reaches setWallpaper below at once.
                        if (ContextCompat.
                                checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Should you show an explanation?
                            if (ActivityCompat.
                                    shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Explain to the user why we need to write to storage
                                final String permissionRationale =
                                        getString(R.string.file_save_permission_request);
                                // One listener serves both buttons. Only the positive button
                                // requests the permission; cancel just closes the dialog, and
                                // pendingPosition is then never used.
                                DialogInterface.OnClickListener dialogClick =
                                        new DialogInterface.OnClickListener() {
                                            @Override public final void onClick(
                                                    DialogInterface dialog, int which) {
                                                switch (which){
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        // Request the permission.
                                                        ActivityCompat.requestPermissions(
                                                                Gallery185136.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                permissionRequestCode);
                                                }
                                            }
                                        };

                                AlertDialog dialog =
                                        new AlertDialog.Builder(this).setMessage(permissionRationale)
                                                .setPositiveButton(android.R.string.ok, dialogClick)
                                                .setNegativeButton(android.R.string.cancel, dialogClick)
                                                .create();
                                dialog.show();
                            } else {
                                // Request permission, but don't show an explanation.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_SET_WALLPAPER);
                            }
                            // Wait for the onRequestPermissionsResult callback.
                            return true;
                        }
                        // Reached only when storage permission was already granted.
                        setWallpaper(position);
                    }
                    return true;

                case 2:
                    return true;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (shareEnabled) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            String assetPath = getPhotoPath(position);
                            Uri imageUri = null;
                            // getPhotoPath returns its "" literal for an empty array entry. In
                            // that case intent is cleared below and nothing is started.
                            if (assetPath != "") {
                                imageUri = Uri.parse(
                                        "content://com.ObviVex.CrossWallpapers.provider.FileAssetProvider/"
                                                + assetPath);
                                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                // Wrapped in a chooser, so the user picks a target each time,
                                // titled with share_using.
                                intent = Intent.createChooser(intent, getString(R.string.share_using));
                            } else {
                                intent = null;
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
            }
        }
        // Position -1, or a group not handled above, goes to the base class.
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register the screen wallpaper change receiver so we can report when setting the wallpaper
        // succeeds.
        IntentFilter screenWallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);

        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        registerReceiver(wallpaperReceiver, screenWallpaperChangeFilter);

        if (layoutStyle == -1) {
            layoutStyle = LayoutSettings.getLayoutStyle(this);
        }

        initLayout();

        // The index of photos is represented by a recycler view.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            final Display display =
                    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Integer division drops remainders, so the double comparison rounds the column count
            // up. Then columnWidth is recomputed so the columns fill the width exactly. On
            // 1080x1920: min(360,640)=360, count 3, width 360. On 1920x1080: min(640,360)=360,
            // 1920/360=5 < 5.33 gives 6 columns, width 1920/6=320.
            columnWidth = Math.min(display.getWidth()/3, display.getHeight()/3);
            columnCount = display.getWidth()/columnWidth;
            if (columnCount < (double) display.getWidth()/columnWidth) {
                ++columnCount;
            }
            columnWidth = display.getWidth()/columnCount;

            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // pick the layout manager for the layout type
            switch (layoutType) {
                case LINEAR:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case GRID:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // specify an adapter
            photoAdapter = new PhotoAdapter(this, columnWidth, this);
            if (layoutType == GRID) {
                // Spacing between cells is only added in grid mode; the linear list gets none.
                recyclerView.addItemDecoration(
                        new SpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(photoAdapter);
        }

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate; without this, the receiver would stay
        // registered after the activity is destroyed.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Called when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_WALLPAPER: {
                // An empty grantResults array means the request was interrupted, so nothing
                // happens. A denial likewise ends silently, with no message.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setWallpaper(pendingPosition);
                }
            }
            break;
            default:
                // Request codes other than the wallpaper one are left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * An inner class, so it can read and reset the activity's pending flag. Resetting it limits
     * each direct set to one toast, and broadcasts arriving when no direct set is pending show
     * nothing.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override public final void onReceive(Context context, Intent intent) {
            // Alert the user that the setting succeeded.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Copies the asset at a position into the public Pictures album and returns a file URI to the
     * copy, or null when the path is empty, no file name could be built or the copy failed. The
     * returned URI is also the one passed to the media scanner.
     */
    private Uri copyImageToGallery(int position, boolean isWallpaper) {
        // The path is "" only when the array entry is empty.
        String imagePath = getPhotoPath(position);
        Uri uri = null;
        File file = null;
        if (imagePath != "") {
            uri = Uri.parse(imagePath);
            if (uri != null) {
                // The last path segment is the asset's file name. For example, ".../x.png" gives
                // "x.png", with extension ".png".
                String fileName = uri.getLastPathSegment();
                String extension = fileName.substring(fileName.lastIndexOf("."));

                // Wallpaper copies are renamed to "wallpaper" but keep the original extension, so
                // x.png is saved as wallpaper.png or, if that exists, wallpaper1.png. Other copies
                // keep their own name.
                if (isWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    extension = ".jpg";
                }

                File saveDirectory = null;
                // From FROYO onward, the platform's public Pictures directory is used; earlier
                // versions build the same Pictures path under the storage root. Both end in the
                // "Cross Wallpapers" album folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    saveDirectory = new File(Environment.
                            getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Cross Wallpapers"
                    );
                } else {
                    saveDirectory = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" +
                            File.separator + "Cross Wallpapers");
                }
                // Create the album directory if it is missing.
                if (!saveDirectory.exists()) {
                    // mkdirs also creates any missing parent directories.
                    saveDirectory.mkdirs();
                }
                String filePath = saveDirectory.getAbsolutePath();
                if (filePath != null) {
                    filePath = uniqueFilePath(filePath, fileName, extension);
                }
                if (filePath != null) {
                    uri = Uri.parse(filePath);
                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }

                if (file != null) {
                    try {
                        // openFd gives a descriptor for the asset, and copyAssetToFile streams it
                        // into the new file. openFd throws FileNotFoundException, an IOException,
                        // for assets stored compressed, so those land in the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(imagePath), file);
                        // Asks the media scanner to index the new file, so it can appear in
                        // gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException io) {
                        io.printStackTrace();
                        // Removes any partly written file and returns null, so callers report a
                        // failure.
                        file.delete();
                        uri = null;
                    }
                }
            }
        }
        return uri;
    }

    private static String uniqueFilePath(String filePath, String filename, String extension) {
        String newFileName = filename + extension;
        File file = new File(filePath, newFileName);

        for (int i = 1; file.exists(); i++) {
            newFileName = filename + i + extension;
            file = new File(filePath, newFileName);
        }
        return "file://" + filePath + File.separator + newFileName;
    }

    /**
     * Copies in 8192-byte chunks. Any IOException from reading, writing or closing is printed and
     * rethrown; deleting dst on failure is left to the caller.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try  {
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output stream flushes the last partial buffer, so the copy is
            // complete only after this block.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Reads the full-size photo array on every call. Position must be a valid index, or the array
     * access throws. An empty entry yields the "" literal, which callers check for; any other
     * entry gets the gallery folder prefix.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles;
        Resources resources = getResources();
        photoFiles = resources.getStringArray(R.array.Gallery185136_photo_files);
        String path = "";
        if (!"".equals(photoFiles[position])) {
            path = "Gallery185136/gallery_893065_772962_185136/" + photoFiles[position];
        }
        return path;
    }

    private void setWallpaper(int position) {
        if (wallpaperEnabled) {
            // The direct stream path is used only below GINGERBREAD and when the helper reports no
            // "set as" support. Every other case copies the image and goes through a chooser.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.supportsSetAsIntent()) {
                // Set the wallpaper directly.
                String imagePath = getPhotoPath(position);

                if (imagePath != "") {
                    try {
                        // Set before setStream, so the wallpaper-changed broadcast finds it and
                        // shows the success toast. It is reset on failure so a later change does
                        // not report success.
                        wallpaperSetPending = true;
                        AssetManager assets = getResources().getAssets();
                        InputStream data = assets.open(imagePath);
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        try {
                            manager.setStream(data);
                        } finally {
                            // Closes the asset stream even when setStream throws.
                            data.close();
                        }
                    } catch (IOException ex) {
                        wallpaperSetPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    String imagePath = getPhotoPath(position);

                    if (imagePath != "") {
                        // Save the wallpaper image to disk so an intent can locate it.
                        Uri uri = copyImageToGallery(position, wallpaperEnabled);
                        if (uri == null) {
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The file URI's path is the absolute file path, which is matched against
                        // the media store's DATA column below.
                        File file = new File(uri.getPath());
                        String filePath = file.getAbsolutePath();

                        // The goal is to make the copied image appear in the 'Set as wallpaper'
                        // launcher.  That intent doesn't work if the image hasn't been added to the
                        // media store.
                        Cursor cursor =
                                getContentResolver().query(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        new String[] {MediaStore.Images.ImageColumns._ID},
                                        MediaStore.Images.ImageColumns.DATA + "=? ",
                                        new String[] {filePath}, null);
                        // An existing media store row is reused as a content URI, so id 42 gives
                        // .../images/media/42. Otherwise a row is inserted for the file if it
                        // exists, and insert returns the new content URI; with no file, the URI is
                        // null and nothing is launched.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id =
                                    cursor.getInt(cursor
                                            .getColumnIndex(MediaStore.MediaColumns._ID));
                            uri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(id));
                        } else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            uri = getContentResolver()
                                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            values);
                        } else {
                            uri = null;
                        }
                        if (cursor != null) {
                            // Closed whichever branch above was taken, including when the cursor
                            // had no rows.
                            cursor.close();
                        }
                        if (uri != null) {
                            // ATTACH_DATA with an image type lets the user pick an app that takes
                            // the image, such as a wallpaper setter. The grant flags let that app
                            // open the content URI.
                            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsIntent.setDataAndType(uri, "image/*");
                            setAsIntent.putExtra("mimeType", "image/*");
                            setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(setAsIntent,
                                    getString(R.string.set_as_chooser_title));
                            // The chooser is started in a new task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException ex) {
                                // Default to setting the wallpaper directly.
                                if (WallpaperHelper.useFallback()) {
                                    WallpaperHelper.applyFallback(this);
                                } else {
                                    try {

                                        if (imagePath != "") {
                                            try {
                                                wallpaperSetPending = true;
                                                AssetManager assets = getResources().getAssets();
                                                InputStream data = assets.open(imagePath);
                                                WallpaperManager manager = WallpaperManager.getInstance(this);
                                                try {
                                                    manager.setStream(data);
                                                } finally {
                                                    data.close();
                                                }
                                            } catch (IOException e) {
                                                wallpaperSetPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
