/*
 * Robolectric tests of MainActivity's video import, content-URI inspection and video probe, run
 * against real files in the app's cache folder. The Videos provider serves those files under the
 * "videos.test" authority, and ShadowMediaExtractor supplies the tracks the probe reads. Import
 * must copy a URI to a path, creating or replacing the file and returning the byte count as a
 * string, and must leave no file behind when it fails. The probe JSON must come from the first
 * video and first audio track and carry the file's stamp. A saved snapshot is reused only when its
 * job id matches and the stamp is unchanged. setUp resets NativeCore, builds the activity and only
 * then registers the provider, so each test sees fresh state.
 */
package com.renrania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import com.renrania.host.NativeCore;

import java.io.*;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoImportProbeTest {
    private MainActivity activity;
    private File cache;

    /** Serves the cache folder's files; only .mp4 ones have a name, size and type. */
    public static class Videos extends ContentProvider {
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), String.valueOf(uri.getLastPathSegment()));
        }

        @Override public boolean onCreate() { return true; }
        /**
         * A file without the .mp4 ending, such as "raw", gets a null type, which inspect must
         * report as an empty mime_type.
         */
        @Override public String getType(Uri uri) { return uri.toString().endsWith(".mp4") ? "video/mp4" : null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // A missing file yields a cursor with the requested columns but no rows.
            MatrixCursor cursor = new MatrixCursor(projection);
            File file = file(uri);
            if (!file.isFile()) return cursor;
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                // For a non-.mp4 file every column is null; for an .mp4 file the SIZE column gets
                // the length and every other column, including the display name, gets "My " plus
                // the name, so clip.mp4 reads as "My clip.mp4".
                row.add(!file.getName().endsWith(".mp4") ? null : column.equals(OpenableColumns.SIZE) ? file.length() : "My " + file.getName());
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode is ignored and the file is always opened read-only; a missing file makes
            // ParcelFileDescriptor.open throw FileNotFoundException, which the missing-source case
            // expects.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Before
    public void setUp() {
        NativeCore.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(Videos.class, "videos.test");
        cache = activity.getCacheDir();
    }

    private File write(String name, byte[] bytes) throws IOException {
        // Files.write with no options creates or truncates, so rewriting a name replaces its old
        // bytes.
        return Files.write(new File(cache, name).toPath(), bytes).toFile();
    }

    /**
     * Writes 4096 zero bytes, registers the tracks in the order given under that path's
     * DataSource, then probes with declaredSize; track order matters because the probe must pick
     * the first video and first audio track, and a declaredSize other than 4096 must fail.
     */
    private String probe(String name, long declaredSize, MediaFormat... tracks) throws IOException {
        String path = write(name, new byte[4096]).getPath();
        for (MediaFormat track : tracks) ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), track, new byte[16]);
        return activity.getVideoInfoJson(path, declaredSize);
    }

    private static MediaFormat video(String mime, int rotation) {
        MediaFormat format = MediaFormat.createVideoFormat(mime, 1920, 1080);
        // A negative rotation leaves KEY_ROTATION unset, so the probe must report rotation as
        // null.
        if (rotation >= 0) format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        return format;
    }

    @Test
    public void importCopiesTheContentUriIntoANewOrReplacedFileAndReturnsTheByteCount() throws Exception {
        // Seed 7 makes the 600,000 bytes the same on every run.
        byte[] clip = new byte[600_000];
        new Random(7).nextBytes(clip);
        write("clip.mp4", clip);
        write("short.mp4", new byte[] {1, 2, 3});
        // imports/today is never created by the test, so the import itself must create the missing
        // parent folders.
        File destination = new File(cache, "imports/today/video.mp4");
        assertEquals("600000", activity.importVideoToPath("content://videos.test/clip.mp4", destination.getPath()));
        assertArrayEquals(clip, Files.readAllBytes(destination.toPath()));
        // The 3-byte import over the 600,000-byte file proves the destination is truncated rather
        // than overwritten in place.
        assertEquals("3", activity.importVideoToPath("content://videos.test/short.mp4", destination.getPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void anEmptyBrokenOrMissingSourceThrowsAndLeavesNoFile() throws Exception {
        write("empty.mp4", new byte[0]);
        // This stream is registered with the shadow resolver for broken.mp4, which has no file, so
        // the import reads from it instead of the provider.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse("content://videos.test/broken.mp4"), new InputStream() {
            private int sent;

            @Override
            public int read() throws IOException {
                // Returns 7 for the first 1000 reads and throws on the 1001st, so the failure
                // comes after some bytes may already be written.
                if (sent++ < 1000) return 7;
                throw new IOException("connection lost");
            }
        });
        String destination = new File(cache, "video.mp4").getPath();
        // A null expected message marks the missing case, which is checked by exception type
        // instead.
        String[][] cases = {{"empty.mp4", "Imported video is empty"}, {"broken.mp4", "connection lost"}, {"missing.mp4", null}};
        for (String[] source : cases) {
            // Rewritten before every case, so the final check proves a failed import removes an
            // existing destination, not merely that it never created one.
            write("video.mp4", new byte[] {9, 9});
            Exception thrown = assertThrows(Exception.class, () -> activity.importVideoToPath("content://videos.test/" + source[0], destination));
            if (source[1] == null) assertTrue(thrown instanceof FileNotFoundException);
            else assertEquals(source[1], thrown.getMessage());
            assertFalse(source[0], new File(destination).exists());
        }
    }

    @Test
    public void inspectReportsTheProvidersNameTypeAndSizeWithFallbacks() throws Exception {
        write("clip.mp4", new byte[1234]);
        write("raw", new byte[10]);
        // The expected text has video\/mp4 because org.json escapes slashes when writing JSON.
        assertEquals("{\"file_name\":\"My clip.mp4\",\"mime_type\":\"video\\/mp4\",\"file_size\":1234}",
                activity.inspectContentUriJson("content://videos.test/clip.mp4"));
        // With a null name, type and size from the provider, "raw" can only come from the URI's
        // last segment; the missing type and size become "" and -1.
        assertEquals("{\"file_name\":\"raw\",\"mime_type\":\"\",\"file_size\":-1}", activity.inspectContentUriJson("content://videos.test/raw"));
        // With no last segment at all, the name falls back to "upload.bin".
        assertEquals("{\"file_name\":\"upload.bin\",\"mime_type\":\"\",\"file_size\":-1}", activity.inspectContentUriJson("content://videos.test"));
    }

    @Test
    public void probeReportsTheFirstVideoAndAudioTracksAndTheFilesStamp() throws Exception {
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        audio.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
        MediaFormat first = video("video/avc", -1);
        first.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        first.setLong(MediaFormat.KEY_DURATION, 12_500_000L);
        first.setInteger(MediaFormat.KEY_BIT_RATE, 2_500_999);
        // The tracks are audio, then avc, then an hevc track rotated 90; the expected codec h264
        // and null rotation show the later video track is ignored.
        JSONObject info = new JSONObject(probe("probe.mp4", 4096, audio, first, video("video/hevc", 90)));
        // Compared with a fresh stamp of the same path, so the stamp must depend only on the
        // file's current state.
        assertEquals(CompressionInputMetadata.toJson(CompressionInputMetadata.captureStamp(cache + "/probe.mp4")).toString(),
                info.remove("_input_stamp").toString());
        // Robolectric's clock does not advance between the probe and this call, so the observed
        // time must equal elapsedRealtime exactly.
        assertEquals(SystemClock.elapsedRealtime(), ((Number) info.remove("_observed_ms")).longValue());
        // 12,500,000 µs gives 12.5 s, and 2,500,999 bps gives 2500 kbps, so kbps is truncated
        // rather than rounded; 128,000 bps gives 128.
        assertEquals("{\"width\":1920,\"height\":1080,\"rotation\":null,\"display_width\":1920,\"display_height\":1080,"
                + "\"duration_secs\":12.5,\"bitrate_kbps\":2500,\"framerate\":30,\"codec\":\"h264\",\"pixel_format\":null,"
                + "\"has_audio\":true,\"audio_codec\":\"aac\",\"audio_bitrate_kbps\":128,\"audio_sample_rate\":44100,"
                + "\"audio_channels\":2,\"file_size_bytes\":4096}", info.toString());
    }

    @Test
    public void probeRotatesTheDisplaySizeReadsFloatRatesNamesCodecsAndRefusesBadInput() throws Exception {
        MediaFormat rotated = video("video/hevc", 270);
        rotated.setFloat(MediaFormat.KEY_FRAME_RATE, 29.97f);
        JSONObject info = new JSONObject(probe("rotated.mp4", 4096, rotated, MediaFormat.createAudioFormat("audio/opus", 48000, 1)));
        // Rotation 270 swaps the display size to 1080x1920, and the mime subtypes hevc and opus
        // are reported as they are.
        assertEquals("1080x1920 270 hevc opus", info.getInt("display_width") + "x" + info.getInt("display_height") + " "
                + info.getInt("rotation") + " " + info.getString("codec") + " " + info.getString("audio_codec"));
        assertEquals(29.97, info.getDouble("framerate"), 1e-4);
        // Rotation 180 keeps 1920 wide, and the unknown mime video/x-foo is reported as "x-foo".
        info = new JSONObject(probe("other.mp4", 4096, video("video/x-foo", 180)));
        assertEquals("1920 x-foo false", info.getInt("display_width") + " " + info.getString("codec") + " " + info.getBoolean("has_audio"));
        // With no audio track, the audio fields are null; with no frame rate or bit rate set,
        // framerate and bitrate_kbps are null too.
        assertTrue(info.isNull("audio_codec") && info.isNull("audio_sample_rate") && info.isNull("framerate") && info.isNull("bitrate_kbps"));
        // A file with only an audio track is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> probe("audio.m4a", 4096, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)));
        // A declared size of 4095 against a 4096-byte file fails with the reason
        // compression_audio_load.
        assertEquals("compression_audio_load", assertThrows(CompressionInspectionFailure.class, () -> probe("size.mp4", 4095, video("video/avc", 0))).reason);
    }

    private JSONObject reuse(String info, String job) throws Exception {
        String snapshot = new JSONObject().put("job_id", "job-1").put("info", new JSONObject(info)).toString();
        // Wraps the probe output as a job-1 snapshot and checks it against a freshly captured
        // stamp of stamp.mp4; the caller passes the job id to match.
        return CompressionInputMetadata.parseSnapshot(snapshot, job, CompressionInputMetadata.captureStamp(cache + "/stamp.mp4"));
    }

    @Test
    public void aStampThatChangesFailsTheProbeAndVoidsItsSnapshot() throws Exception {
        String info = probe("stamp.mp4", 4096, video("video/avc", 0));
        // A matching job and an unchanged file give back the info as it was probed.
        assertEquals(new JSONObject(info).toString(), String.valueOf(reuse(info, "job-1")));
        // A different job id voids the snapshot even though the file is unchanged.
        assertNull(reuse(info, "job-2"));
        // The file is touched over and over, its size unchanged, while it is probed.
        File file = new File(cache, "stamp.mp4");
        Thread toucher = new Thread(() -> {
            // Starts an hour before the current time and steps by 1000 ms, so every write gives a
            // new modified time while the size stays 4096.
            for (long t = file.lastModified() - 3_600_000; !Thread.currentThread().isInterrupted(); t += 1000) file.setLastModified(t);
        });
        toucher.start();
        CompressionInspectionFailure changed = null;
        for (int i = 0; i < 500 && changed == null; i++) {
            try {
                activity.getVideoInfoJson(file.getPath(), 4096);
            } catch (Exception e) {
                // The cast makes any other exception type fail the test.
                changed = (CompressionInspectionFailure) e;
            }
        }
        // Interrupt and a bounded join stop the touching before the assertions and before the next
        // test.
        toucher.interrupt();
        toucher.join(5000);
        // If none of the 500 probes noticed a change, changed is still null and this line fails
        // with a NullPointerException.
        assertEquals("compression_audio_load", changed.reason);
        // The file's stamp now differs from the snapshot's, so even the matching job id gets null.
        assertNull(reuse(info, "job-1"));
    }
}
