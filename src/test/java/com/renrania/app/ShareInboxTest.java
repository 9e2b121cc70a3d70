/*
 * Drives MainActivity's share handling under Robolectric in both directions. Incoming SEND and
 * SEND_MULTIPLE intents, whose streams come from a MediaStoreProvider registered as media, are
 * copied into cache/share_inbox and listed in manifest.json there, so the tests poll
 * listIncomingSharesJson through awaitInbox before asserting. uniqueFile and queryShareFileInfo
 * are called directly to pin the naming rules. Outgoing shares go through shareLocalFilesJson,
 * which starts a chooser whose wrapped SEND or SEND_MULTIPLE intent carries the app's FileProvider
 * URIs.
 */
package com.renrania.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.renrania.host.MediaStoreProvider;
import com.renrania.host.NativeCore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The share inbox (SEND / SEND_MULTIPLE into cache/share_inbox) and sharing files out. */
@RunWith(RobolectricTestRunner.class)
public class ShareInboxTest {
    /**
     * Used to create the shared items and to read back the URIs shared out; it sees the provider
     * registered in setUp.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        NativeCore.reset();
        // Shared items come from another app's provider: here the media store stand-in's.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // FileProvider keeps its roots in a static map that outlives a test (each has its own folders)
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Inserts a Downloads row with the given display name and type, either of which may be null,
     * and writes text as its content, giving a URI to pass in EXTRA_STREAM.
     */
    private Uri item(String name, String mime, String text) throws Exception {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("mime_type", mime);
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(text.getBytes(UTF_8));
        }
        return uri;
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    /**
     * Creates missing parent folders first and returns the path string that the share-out tests
     * pass as JSON.
     */
    private static String write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        return Files.writeString(file.toPath(), text).toString();
    }

    // The copy runs on a thread of its own: wait (10 s at most) until the inbox lists `count` entries.
    private static JSONArray awaitInbox(MainActivity activity, int count) throws Exception {
        JSONArray entries = new JSONArray(activity.listIncomingSharesJson());
        for (int i = 0; i < 500 && entries.length() < count; i++) {
            Thread.sleep(20);
            entries = new JSONArray(activity.listIncomingSharesJson());
        }
        // Fails with the count actually listed if the copy did not finish in time.
        assertEquals(count, entries.length());
        return entries;
    }

    private static Intent sendMultiple(Uri... uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    private static String json(String... items) {
        return new JSONArray(Arrays.asList(items)).toString();
    }

    /**
     * The activity started last is the chooser; this returns the SEND intent it wraps.
     */
    private static Intent chosen(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void receivesSharesAtCreateAndAsNewIntent() throws Exception {
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L); // the clock the app reads here
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, item("clip.mp4", "video/mp4", "first"));
        // setup() runs the create path, so the share is taken from the launching intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, send).setup();
        MainActivity activity = controller.get();
        // Once the share is taken, the activity's intent is replaced by a MAIN one.
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        JSONObject entry = awaitInbox(activity, 1).getJSONObject(0);
        String inbox = activity.getCacheDir() + "/share_inbox/";
        // The entry keeps the original name and type; size is in bytes, and "first" is 5.
        assertEquals(inbox + "clip.mp4 clip.mp4 5 video/mp4",
                entry.get("path") + " " + entry.get("name") + " " + entry.get("size") + " " + entry.get("mime"));
        assertEquals("first", read(new File(inbox + "clip.mp4")));
        // shared_at is in seconds: 1_700_000_000_000 ms divided by 1000, with 60 s allowed.
        assertEquals(1_700_000_000L, entry.getLong("shared_at"), 60);

        // The same name again, and a stream that cannot be opened between two good ones.
        Uri missing = Uri.parse("content://media/external/downloads/999");
        // Delivered to the running activity as a new intent; the unopenable URI is skipped while
        // the two good items are still copied.
        controller.newIntent(sendMultiple(item("clip.mp4", "video/mp4", "second"), missing, item("n.txt", "text/plain", "x")));
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        // Entries keep arrival order, so the renamed second clip sits at index 1 after the first
        // share, and n.txt at index 2.
        assertEquals(inbox + "clip (1).mp4", awaitInbox(activity, 3).getJSONObject(1).get("path"));
        assertEquals("second x", read(new File(inbox + "clip (1).mp4")) + " " + read(new File(inbox + "n.txt")));
    }

    @Test
    public void listsAndUpdatesTheInbox() throws Exception {
        Intent multiple = sendMultiple(item("a.jpg", "image/jpeg", "a"), item("b.jpg", "image/jpeg", "b"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, multiple).setup().get();
        JSONArray entries = awaitInbox(activity, 2);
        File manifest = new File(activity.getCacheDir(), "share_inbox/manifest.json");
        // The list call returns the manifest file's text unchanged.
        assertEquals(read(manifest), activity.listIncomingSharesJson());
        File first = new File(entries.getJSONObject(0).getString("path"));
        File second = new File(entries.getJSONObject(1).getString("path"));

        // With true the listed file is deleted along with its entry; the call returns what remains
        // and the manifest is rewritten to match.
        String kept = activity.updateIncomingSharesJson(json(first.getPath()), true);
        assertEquals(new JSONArray().put(entries.get(1)).toString(), kept);
        assertEquals(kept, read(manifest));
        assertFalse(first.exists());
        // With false only the entry goes and the file stays on disk.
        assertEquals("[]", activity.updateIncomingSharesJson(json(second.getPath()), false));
        assertEquals("[]", read(manifest));
        assertTrue(second.exists());
    }

    @Test
    public void namesAndManifestRules() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = Files.createTempDirectory("inbox").toFile();
        for (String taken : new String[] { "clip.mp4", "clip (1).mp4", ".cfg" }) {
            write(new File(dir, taken), "");
        }
        // clip.mp4 and clip (1).mp4 are taken, so numbering moves on to (2).
        assertEquals("clip (2).mp4", MainActivity.uniqueFile(dir, "clip.mp4").getName());
        // With only a leading dot there is no extension to keep, so the counter goes after the
        // whole name.
        assertEquals(".cfg (1)", MainActivity.uniqueFile(dir, ".cfg").getName());

        // Path parts are stripped and reserved characters replaced; no type falls back to octet-stream.
        kotlin.Pair<String, String> info = activity.queryShareFileInfo(item("dir/a:b*c?\"<d>|.txt", null, ""));
        // Trace: dir/ is dropped, leaving a:b*c?"<d>|.txt, and each of : * ? " < > | becomes an
        // underscore.
        assertEquals("a_b_c___d__.txt", info.getFirst());
        assertEquals("application/octet-stream", info.getSecond());

        // A missing or broken manifest reads as empty, and the next share replaces it.
        assertEquals("[]", activity.listIncomingSharesJson());
        write(new File(activity.getCacheDir(), "share_inbox/manifest.json"), "{broken");
        assertEquals("[]", activity.listIncomingSharesJson());
        // A second activity takes this share, and the first lists it because both use the same
        // cache folder; an item with no display name is stored as shared_file.
        Robolectric.buildActivity(MainActivity.class, sendMultiple(item(null, "image/png", "png"))).setup();
        assertEquals("shared_file", awaitInbox(activity, 1).getJSONObject(0).getString("name"));
    }

    @Test
    public void sharesLocalFilesThroughAChooser() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String video = write(new File(activity.getCacheDir(), "share_inbox/a.mp4"), "aa");
        String movie = write(new File(activity.getFilesDir(), "b.mov"), "bbb");
        // The result is the number of files shared, as a string.
        assertEquals("2", activity.shareLocalFilesJson(json(video, movie), json("video/mp4", "video/quicktime")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser itself carries the read grant along with the wrapped intent.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("video/*", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The streams are the app's FileProvider URIs; the ClipData carries each for the read grant.
        ClipData clip = chooser.getClipData();
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(uris, Arrays.asList(clip.getItemAt(0).getUri(), clip.getItemAt(1).getUri()));
        // The URIs read back the files' contents, from cache/share_inbox and from the files folder
        // alike.
        assertEquals("aa bbb", read(uris.get(0)) + " " + read(uris.get(1)));
    }

    @Test
    public void shareOutRules() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String photo = write(new File(activity.getFilesDir(), "p.png"), "png");
        String clip = write(new File(activity.getCacheDir(), "c.mp4"), "mp4");
        String gone = new File(activity.getFilesDir(), "gone.png").getPath();

        // One readable file of two: a single SEND of it.
        assertEquals("1", activity.shareLocalFilesJson(json(gone, photo), json("image/png")));
        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("png", read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        // Types with no common prefix, or none at all, give */*.
        activity.shareLocalFilesJson(json(photo, clip), json("image/png", "video/mp4"));
        assertEquals("*/*", chosen(activity).getType());
        activity.shareLocalFilesJson(json(photo, clip), "[]");
        assertEquals("*/*", chosen(activity).getType());

        // No paths, or no readable ones, throw before anything starts, as the null next activity
        // confirms.
        assertThrows(IllegalArgumentException.class, () -> activity.shareLocalFilesJson("[]", "[]"));
        assertThrows(IllegalArgumentException.class, () -> activity.shareLocalFilesJson(json(gone), json("image/png")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
