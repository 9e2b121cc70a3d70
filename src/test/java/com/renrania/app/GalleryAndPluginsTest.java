/*
 * Runs MainActivity and the download and fs plug-ins against a MediaStoreProvider registered under
 * the media authority, so gallery and download inserts land in a store whose rows, contents and
 * counts the tests query back. Plug-in calls are made by building an Invoke from JSON arguments,
 * calling the plug-in method directly, then reading what the Invoke was resolved or rejected with.
 * Setting the provider's full flag makes later copies fail, which drives the failure paths.
 * getFileDescriptor results are checked by reading the returned descriptor through /proc/self/fd.
 */
package com.renrania.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.tauri.plugin.Invoke;

import com.plugin.download.DownloadPlugin;
import com.plugin.fs.FsPlugin;
import com.renrania.host.MediaStoreProvider;
import com.renrania.host.NativeCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Saving to the gallery, the download plug-in's publishDownload and the fs plug-in's getFileDescriptor. */
@RunWith(RobolectricTestRunner.class)
public class GalleryAndPluginsTest {
    /**
     * Kept so tests can set full, after which copies into the provider fail.
     */
    private MediaStoreProvider media;
    private MainActivity activity;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        NativeCore.reset();
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        resolver = activity.getContentResolver();
    }

    /**
     * Writes text into a new file in the cache directory and returns it as the source of a save or
     * publish.
     */
    private File file(String name, String text) throws IOException {
        return Files.writeString(new File(activity.getCacheDir(), name).toPath(), text).toFile();
    }

    /**
     * Reads the first row behind a single-item URI into ContentValues; the test fails if there is
     * no row.
     */
    private ContentValues row(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        }
    }

    /**
     * Counts the rows of a whole collection, asking only for _id.
     */
    private int count(Uri collection) {
        try (Cursor cursor = resolver.query(collection, new String[] { "_id" }, null, null, null)) {
            return cursor.getCount();
        }
    }

    private String bytes(Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /**
     * Passes the arguments as a JSON object as a caller would, then returns the Invoke so the test
     * can read its resolved or rejected value right after publishDownload returns.
     */
    private Invoke publish(File source, String name, String mime, boolean toGallery) throws Exception {
        Invoke invoke = new Invoke(new JSONObject().put("sourcePath", source.getPath()).put("fileName", name)
                .put("mimeType", mime).put("toGallery", toGallery).toString());
        new DownloadPlugin(activity).publishDownload(invoke);
        return invoke;
    }

    private ContentValues published(File source, String name, String mime, boolean toGallery) throws Exception {
        return row(Uri.parse(publish(source, name, mime, toGallery).getResolved().getString("uri")));
    }

    /**
     * Asks for a read-only descriptor; the resolved object carries fd, and for an asset stored
     * whole also offset and length.
     */
    private JSONObject descriptor(String uri) throws Exception {
        Invoke invoke = new Invoke(new JSONObject().put("uri", uri).put("mode", "r").toString());
        new FsPlugin(activity).getFileDescriptor(invoke);
        return invoke.getResolved();
    }

    // What the caller of getFileDescriptor reads through the descriptor it was given (Linux hosts).
    private static byte[] readFd(int fd, long offset, int length) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile("/proc/self/fd/" + fd, "r")) {
            // A negative length reads the whole file; callers pair it with offset 0, since after a
            // seek past 0 fewer bytes remain than the file length and readFully would throw
            // EOFException.
            byte[] bytes = new byte[length < 0 ? (int) file.length() : length];
            file.seek(offset);
            file.readFully(bytes);
            return bytes;
        }
    }

    /**
     * One-line summary of a row; is_pending 0 means the item was finished and made visible.
     */
    private static String describe(ContentValues row) {
        return row.get("_display_name") + " " + row.get("mime_type") + " in " + row.get("relative_path") + ", pending " + row.get("is_pending");
    }

    @Test
    public void savesVideoToGallery() throws Exception {
        Uri uri = Uri.parse(activity.saveVideoToGallery(file("out.mp4", "video bytes").getPath(), "clip.mp4"));
        // Videos go into the primary external volume's video collection, in DCIM/Camera/ under the
        // given name.
        assertTrue(uri.toString().startsWith("content://media/external_primary/video/media/"));
        assertEquals("clip.mp4 video/mp4 in DCIM/Camera/, pending 0", describe(row(uri)));
        assertEquals("video bytes", bytes(uri));
    }

    @Test
    public void galleryRules() throws Exception {
        // A blank name falls back to the file's own.
        Uri uri = Uri.parse(activity.saveVideoToGallery(file("own.mp4", "v").getPath(), " "));
        assertEquals("own.mp4", row(uri).get("_display_name"));
        // One video so far; none of the failed saves below may change this count.
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        // A missing or empty file is refused before anything is inserted; a failed copy removes the item.
        String missing = new File(activity.getCacheDir(), "none.mp4").getPath();
        assertThrows(IllegalArgumentException.class, () -> activity.saveVideoToGallery(missing, "x.mp4"));
        String empty = file("empty.mp4", "").getPath();
        assertThrows(IllegalArgumentException.class, () -> activity.saveVideoToGallery(empty, "x.mp4"));
        // From here every copy into the provider fails.
        media.full = true;
        String full = file("full.mp4", "v").getPath();
        assertThrows(IOException.class, () -> activity.saveVideoToGallery(full, "x.mp4"));
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void publishesDownloadToGallery() throws Exception {
        // With toGallery and an image type the item goes to the images collection, not Downloads.
        Uri uri = Uri.parse(publish(file("src.jpg", "jpeg"), "photo.jpg", "image/jpeg", true).getResolved().getString("uri"));
        assertTrue(uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        assertEquals("photo.jpg image/jpeg in DCIM/Camera/, pending 0", describe(row(uri)));
        assertEquals("jpeg", bytes(uri));
    }

    @Test
    public void downloadNamesAndPlaces() throws Exception {
        File source = file("src.bin", "data");
        // Trace: the first photo.jpg is free; the second collides and becomes photo (1).jpg; photo
        // (3).jpg is free and kept; asked again it becomes photo (4).jpg, so a counter already in
        // the name is raised instead of a second one being appended.
        String[] expected = { "photo.jpg", "photo (1).jpg", "photo (3).jpg", "photo (4).jpg" };
        String[] asked = { "photo.jpg", "photo.jpg", "photo (3).jpg", "photo (3).jpg" };
        for (int i = 0; i < asked.length; i++) {
            ContentValues row = published(source, asked[i], "image/jpeg", false);
            assertEquals(expected[i] + " in Download/", row.get("_display_name") + " in " + row.get("relative_path"));
        }
        // All four, renamed or not, are separate rows in Downloads.
        assertEquals(4, count(MediaStore.Downloads.EXTERNAL_CONTENT_URI));

        // The same name in the gallery is free; only images and videos go there.
        ContentValues row = published(source, "photo.jpg", "image/jpeg", true);
        assertEquals("photo.jpg in DCIM/Camera/", row.get("_display_name") + " in " + row.get("relative_path"));
        assertEquals("DCIM/Camera/", published(source, "v.mp4", "video/mp4", true).get("relative_path"));
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        // A PDF with toGallery set still goes to Download/, raising the Downloads count from 4 to
        // 5.
        assertEquals("Download/", published(source, "a.pdf", "application/pdf", true).get("relative_path"));
        assertEquals(5, count(MediaStore.Downloads.EXTERNAL_CONTENT_URI));

        // Below API 29 there is no Downloads collection: the item goes to the files collection
        // with its path in Download.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 only around this one call and restored in finally so later tests
        // keep the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            row = published(source, "old.pdf", "application/pdf", false);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "old.pdf");
        // On this path the row records the absolute file path in the public Download directory as
        // _data, and it is the only row in the files collection.
        assertEquals(download.getPath(), row.get("_data"));
        assertEquals(1, count(MediaStore.Files.getContentUri("external")));
    }

    @Test
    public void downloadFailuresReject() throws Exception {
        File missing = new File(activity.getCacheDir(), "gone.pdf");
        // A missing source rejects the call with its path in the message, resolves nothing and
        // inserts no row.
        Invoke invoke = publish(missing, "gone.pdf", "application/pdf", false);
        assertNull(invoke.getResolved());
        assertEquals("Source file not found: " + missing.getPath(), new JSONObject(invoke.getRejected()).getString("error"));
        assertEquals(0, count(MediaStore.Downloads.EXTERNAL_CONTENT_URI));

        media.full = true;
        // With the store full the call is rejected with the message No space left on device and
        // resolves nothing.
        invoke = publish(file("big.pdf", "pdf"), "big.pdf", "application/pdf", false);
        assertNull(invoke.getResolved());
        assertEquals("No space left on device", new JSONObject(invoke.getRejected()).getString("error"));
    }

    @Test
    public void getsFileDescriptors() throws Exception {
        // The app ships no assets here; the framework's, which its AssetManager sees too, stand in.
        // An asset stored whole in the package opens in place: the descriptor is of the package
        // file, and the result tells where in it the asset lies.
        String stored = "images/clock_font.png";
        byte[] expected;
        try (InputStream in = activity.getAssets().open(stored)) {
            expected = in.readAllBytes();
        }
        JSONObject asset = descriptor("asset://localhost/" + stored);
        assertEquals(expected.length, asset.getInt("length"));
        // Reading length bytes from offset in the package file must give exactly the asset's
        // bytes.
        assertArrayEquals(expected, readFd(asset.getInt("fd"), asset.getLong("offset"), asset.getInt("length")));

        // A compressed asset is copied to cache/_assets and that copy is opened.
        String compressed = "geoid_map/README.md";
        // openFd refusing this asset shows it is compressed, so the copy path is the one tested.
        assertThrows(IOException.class, () -> activity.getAssets().openFd(compressed));
        try (InputStream in = activity.getAssets().open(compressed)) {
            expected = in.readAllBytes();
        }
        assertArrayEquals(expected, readFd(descriptor("asset://localhost/" + compressed).getInt("fd"), 0, -1));
        // The copy keeps the asset's relative path below cache/_assets.
        assertArrayEquals(expected, Files.readAllBytes(new File(activity.getCacheDir(), "_assets/" + compressed).toPath()));

        // Any other URI goes through the content resolver.
        String item = publish(file("p.jpg", "gallery item"), "p.jpg", "image/jpeg", true).getResolved().getString("uri");
        assertEquals("gallery item", new String(readFd(descriptor(item).getInt("fd"), 0, -1), UTF_8));
    }

    @Test
    public void assetNamesThatLeaveTheCacheFolderAreRefused() {
        // A path that climbs out with .. is refused with its text in the message, and no file
        // appears where it would have led.
        IOException refused = assertThrows(IOException.class, () -> descriptor("asset://localhost/../escape.txt"));
        assertEquals("Invalid asset path: ../escape.txt", refused.getMessage());
        assertFalse(new File(activity.getCacheDir(), "escape.txt").exists());
    }
}
