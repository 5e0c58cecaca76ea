/*
 * Robolectric tests that drive the gallery screen from taps and menu picks down to the files,
 * intents, toasts and provider bytes they produce. Each test starts from the same state: an empty
 * thumbnail cache, AsyncTask work run inline, an in-memory media store, and an open gallery whose
 * pending main-looper work is already drained. Context menus are built through the real cell
 * views, and copies are compared byte for byte against the assets under FOLDER. The wallpaper
 * tests cover the granted, asked, explained and direct-set paths, and the last tests reach the
 * share provider and the base activity's preference check.
 */
package com.ObviVex.CrossWallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class Gallery185136Test {
    private static final String FOLDER = "Gallery185136/gallery_893065_772962_185136/";
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Gallery185136 activity;
    private RecyclerView grid;

    @Before
    public void openGallery() throws ReflectiveOperationException {
        // The app's one cache outlives a test in the host's class loader: each test starts empty.
        Field cache = ThumbnailCache.class.getDeclaredField("instance");
        // The field is private, so reflection has to open it before the static value can be
        // cleared by setting it on a null receiver.
        cache.setAccessible(true);
        cache.set(null, null);
        // The background part of each AsyncTask runs at once on the calling thread. Its result
        // still arrives through the main looper, which the idle below drains so that the
        // thumbnails are drawn before any test looks at them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers the media store under MediaStore.AUTHORITY, so the copy that the wallpaper
        // path indexes lands in its in-memory table.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        activity = Robolectric.setupActivity(Gallery185136.class);
        shadowOf(Looper.getMainLooper()).idle();
        grid = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    // A cell per index entry, each with its thumbnail once the load is done.
    @Test
    public void galleryShowsEveryThumbnail() {
        String[] index = activity.getResources().getStringArray(R.array.Gallery185136_photo_index_files);
        assertEquals(index.length, grid.getChildCount());
        for (int i = 0; i < index.length; i++) {
            ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail);
            Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            assertEquals(120, bitmap.getWidth());
            // A null tag shows that the load task drew its own file and cleared the pending name.
            assertNull(thumbnail.getTag());
        }
    }

    // A load that finishes after its view has moved on to another file leaves the view alone.
    @Test
    public void lateThumbnailSkipsRecycledView() {
        // A new ImageView has no layout params, so the task decodes at full size without sampling.
        ImageView view = new ImageView(activity);
        // The tag names another file, so onPostExecute caches the result but leaves the view
        // empty.
        view.setTag("another file");
        String file = FOLDER + "photo_2.jpg";
        new ThumbnailLoadTask(view, file).execute();
        // Runs the posted onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        // Passing a null task works only because the entry is found: load touches the task only on
        // a miss.
        assertNotNull(ThumbnailCache.getInstance(activity).load(file, null));
    }

    // The long-press menu of a cell.
    @Test
    public void longPressMenuOffersWallpaperAndShare() {
        // Builds the menu of the third cell.
        ContextMenuBuilder menu = contextMenu(2);
        assertEquals("Photo", menu.getHeaderTitle());
        assertEquals(2, menu.size());
        assertEquals("Set as wallpaper", menu.getItem(0).getTitle());
        assertEquals("Share", menu.getItem(1).getTitle());
        assertEquals(2, menu.getItem(0).getItemId());
        assertEquals(2, menu.getItem(1).getItemId());
    }

    // A tap opens the photo of that cell.
    @Test
    public void tapOpensThePhoto() {
        // Clicks the second cell, so the started intent should carry position 1.
        grid.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery185136_Content.class.getName(), started.getComponent().getClassName());
        // The default of -1 tells an absent extra apart from a real position 0.
        assertEquals(1, started.getIntExtra("index_position", -1));
        Gallery185136_Content content =
                Robolectric.buildActivity(Gallery185136_Content.class, started).setup().get();
        ImageView photo = (ImageView) content.findViewById(R.id.photo);
        Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The full photo is 480x800 and is not sampled, unlike the thumbnails.
        assertEquals(480, bitmap.getWidth());
        assertEquals(800, bitmap.getHeight());
    }

    // With the permission the photo is copied, indexed and handed to "set as".
    @Test
    public void setWallpaperCopiesPhotoAndStartsSetAs() throws IOException {
        // With the permission already granted, no request is made and the copy happens at once.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        // Item 0 of the first cell's menu; cell 0 maps to photo_1.jpg.
        activity.onContextItemSelected(contextMenu(0).getItem(0));
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Cross Wallpapers");
        // The saved file must match the asset byte for byte.
        assertArrayEquals(asset("photo_1.jpg"), read(new FileInputStream(new File(folder, "wallpaper.jpg"))));
        // The media scanner broadcast is the first one sent.
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Set as", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
        // The media table starts empty, so the first inserted row gets _id 1 and the URI ends in
        // /1.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", setAs.getData().toString());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masking with both grant flags checks that each one is set, whatever other flags the
        // intent carries.
        assertEquals(grants, setAs.getFlags() & grants);

        // wallpaper.jpg already exists, so saving the third cell's photo_3.jpg has to go to
        // wallpaper1.jpg instead.
        activity.onContextItemSelected(contextMenu(2).getItem(0));
        assertArrayEquals(asset("photo_3.jpg"), read(new FileInputStream(new File(folder, "wallpaper1.jpg"))));
    }

    // Without the permission it is asked for; a refusal ends there, a grant goes on.
    @Test
    public void setWallpaperAsksPermissionFirst() {
        // Without the permission, choosing the item makes a request under code 2.
        activity.onContextItemSelected(contextMenu(1).getItem(0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(WRITE, request.requestedPermissions);
        // Empties the queue of started activities, so the null check below sees only starts that
        // the results cause.
        shadowOf(activity).getNextStartedActivity();

        activity.onRequestPermissionsResult(2, WRITE, new int[] {PackageManager.PERMISSION_DENIED});
        // An empty result array, such as a cancelled request gives, is treated like a denial.
        activity.onRequestPermissionsResult(2, WRITE, new int[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Only a grant carries the pending save on to the set-as chooser.
        activity.onRequestPermissionsResult(2, WRITE, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent setAs = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
    }

    // Where Android asks for it, the rationale comes before the request.
    @Test
    public void setWallpaperExplainsBeforeAsking() {
        // With the rationale flag on, the explanation dialog has to come before any request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE[0], true);
        activity.onContextItemSelected(contextMenu(0).getItem(0));
        // No request has been made while the dialog is open.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking the button may post work, so the looper is drained before the request is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    // With no "set as" activity the wallpaper is set directly, and its change is
    // reported once.
    @Test
    public void setWallpaperDirectlyAndReportChangeOnce() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        // startActivity now throws when no activity resolves the intent, as it does on a device,
        // so the set-as start fails and the app sets the wallpaper directly.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.onContextItemSelected(contextMenu(1).getItem(0));
        // A width of 480 means the full photo, not a thumbnail, became the system wallpaper.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(480, wallpaper.getWidth());
        // Nothing is reported before the system's change broadcast arrives.
        assertNull(ShadowToast.getLatestToast());

        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // A second broadcast must not add a second toast.
        activity.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
        // Exactly one toast, even after two broadcasts.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // "share" sends the photo's URI, and the app's provider serves the photo's bytes.
    @Test
    public void shareServesThePhotoThroughTheProvider() throws IOException {
        // Item 1 of the third cell's menu is Share.
        activity.onContextItemSelected(contextMenu(2).getItem(1));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the provider's class name, and the path is the asset's own path under
        // FOLDER.
        assertEquals("content://com.ObviVex.CrossWallpapers.provider.FileAssetProvider/" + FOLDER
                + "photo_3.jpg", uri.toString());
        assertEquals("image/jpeg", activity.getContentResolver().getType(uri));
        assertArrayEquals(asset("photo_3.jpg"), read(activity.getContentResolver().openInputStream(uri)));
        // The appended path names no asset, so opening it must throw. The AssertionError is not a
        // FileNotFoundException, so the catch below does not swallow it.
        try {
            activity.getContentResolver().openInputStream(Uri.withAppendedPath(uri, "missing.jpg"));
            throw new AssertionError("no asset, no stream");
        } catch (FileNotFoundException expected) {
        }
    }

    // The base rebuilds a screen only when a preference differs from its last check.
    @Test
    public void preferenceCheckerSeesOnlyChanges() {
        AndromoActivity.PreferenceChecker checker = new AndromoActivity.PreferenceChecker();
        // Nothing is stored yet, so the value is null and no earlier value exists, which reads as
        // unchanged.
        assertFalse(checker.hasChanged(activity, "layout_style"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("layout_style", 1).commit();
        // Null then 1 counts as a change.
        assertTrue(checker.hasChanged(activity, "layout_style"));
        // 1 then 1 again does not count as a change.
        assertFalse(checker.hasChanged(activity, "layout_style"));
    }

    /**
     * Host stand-in for the device's media store as a legacy-storage app (target SDK 25) sees it:
     * Robolectric's own fake refuses every "_data" column, which such an app may write.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Passing null creates the database in memory, so it disappears with the provider.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // An INTEGER PRIMARY KEY column is the row id, so the id that insert returns is the
            // new _id.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return db.query("images", columns, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // SQLiteDatabase.insert returns -1 on failure, which would produce a URI ending in
            // /-1.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /**
     * Returns the menu that the cell at this position builds when it is long-pressed.
     */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The view fills the menu through the context-menu listener registered on it, which is the
        // same route a real long press takes.
        grid.getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private byte[] asset(String name) throws IOException {
        return read(activity.getAssets().open(FOLDER + name));
    }

    /**
     * Reads the stream to its end into a byte array and closes it, even when a read throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, and any count of bytes before that is
            // copied as it comes.
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
