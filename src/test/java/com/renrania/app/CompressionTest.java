/*
 * Robolectric tests of the video compression path: the encoding plan math, the encoder check in
 * CompressionEncoderFactory, verification in MediaTransformerListener.onCompleted, and full
 * compressVideo runs on a background thread ending in timeout or cancel. Inputs are blank files
 * whose tracks are registered with ShadowMediaExtractor, and encoders are fake codecs added to
 * ShadowMediaCodecList. Results are read from the JSON string compressVideo returns and from the
 * stages and log kept by the NativeCore stub.
 */
package com.renrania.app;

import static org.junit.Assert.*;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.transformer.*;

import com.renrania.app.MainActivity.Companion.ActiveExport;
import com.renrania.host.NativeCore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CompressionTest {
    // The host's extractor cannot seek, so a track outlasts the inspector's 4 + 1 reads of up to 2 MiB.
    private static final byte[] SAMPLES = new byte[(8 << 20) + 1];
    /**
     * The reason code expected whenever an encoder cannot meet the plan or an output disagrees
     * with it.
     */
    private static final String UNSUPPORTED = "compression_parameters_unsupported";
    private MainActivity activity;
    private File input;
    private File output;

    @Before
    public void setUp() throws Exception {
        NativeCore.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default input is a 64-byte file with a 1920x1080 H.264 track and an AAC track; the
        // default encoder supports VBR and CBR, bitrates up to 40000000 and sizes up to 1920.
        input = file("input.mp4", 64, track("video/avc", 1920, 1080, 0), track("audio/mp4a-latm", 0, 0, 0));
        output = new File(activity.getCacheDir(), "output.mp4");
        encoders(encoder("VBR,CBR", "1-40000000", 1920));
    }

    @After
    public void tearDown() {
        // Clears the encoder cache that encoders() filled and the static active export, so the
        // next test sees neither.
        EncoderUtil.clearCachedEncoders();
        MainActivity.Companion.getActiveExport().set(null);
    }

    /** A phone's H.264 encoder: bitrate modes, bitrate range, sizes up to max. */
    private static MediaCodecInfo encoder(String modes, String bitrates, int max) {
        // Starts from a 64x64 video format and adds capability keys for bitrate modes, bitrate
        // range and maximum size; the codec advertises one High profile at level 5.1 and surface
        // input.
        MediaFormat caps = track("video/avc", 64, 64, 0);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel51;
        caps.setString("feature-bitrate-modes", modes);
        caps.setString("bitrate-range", bitrates);
        caps.setInteger("max-width", max);
        caps.setInteger("max-height", max);
        return MediaCodecInfoBuilder.newBuilder().setName("c2.phone.avc.encoder").setIsEncoder(true).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps).setIsEncoder(true).setProfileLevels(
                        new CodecProfileLevel[] {level}).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build();
    }

    private static void encoders(MediaCodecInfo... codecs) {
        // Resets the codec list so that only the given codecs exist, then clears the cache so the
        // new list takes effect.
        ShadowMediaCodecList.reset();
        for (MediaCodecInfo codec : codecs) ShadowMediaCodecList.addCodec(codec);
        EncoderUtil.clearCachedEncoders();
    }

    private static MediaFormat track(String mime, int width, int height, int rotation) {
        // A width of 0 means an audio track, always 48 kHz stereo; video tracks also carry a
        // rotation.
        if (width == 0) return MediaFormat.createAudioFormat(mime, 48000, 2);
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        return format;
    }

    private File file(String name, int size, MediaFormat... tracks) throws Exception {
        File file = Files.write(new File(activity.getCacheDir(), name).toPath(), new byte[size]).toFile();
        for (MediaFormat t : tracks) ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), t, SAMPLES);
        return file;
    }

    private FutureTask<String> compress(String job, long generation) throws Exception {
        // The job info wraps getVideoInfoJson for the input; compressVideo runs on its own thread
        // because its FutureTask completes only when the export ends.
        String info = new JSONObject().put("job_id", job).put("info", new JSONObject(activity.getVideoInfoJson(input.getPath(), 64))).toString();
        FutureTask<String> run = new FutureTask<>(() -> activity.compressVideo(job, generation, input.getPath(), output.getPath(), 1, 1280, 1280, 0, 0, info, 1.0, 600));
        new Thread(run).start();
        String started = "reportCompressionStage " + job + " compressing transformer_started";
        // Waits up to 400 × 50 ms = 20 s for the transformer_started stage before handing the task
        // back.
        for (int i = 0; i < 400 && !NativeCore.log.contains(started); i++) Thread.sleep(50);
        assertTrue(started, NativeCore.log.contains(started));
        return run;
    }

    private static String result(String error) {
        // Example: result("busy") expects error_code compression_busy with resources_released
        // true.
        return "{\"error_code\":\"compression_" + error + "\",\"resources_released\":true}";
    }

    private static String state(ActiveExport export) {
        String phase = export.lifecycle.getPhase().name();
        // A finished job is shown as just SUCCEEDED; other phases add the lifecycle reason, as in
        // STOPPING compression_video_verify.
        return phase.equals("SUCCEEDED") ? phase : phase + " " + export.lifecycle.reason;
    }

    @Test
    public void compressStartsTheTransformerAndEndsWhenTheOutputStopsGrowing() throws Exception {
        // A stale one-byte output is written first; it is gone by the time the transformer has
        // started.
        Files.write(output.toPath(), new byte[] {1});
        FutureTask<String> run = compress("job-1", 1);
        // A second job started while one is running is refused as busy, and the stage list shows
        // only job-1's four start stages.
        assertEquals(result("busy"), activity.compressVideo("job-2", 1, input.getPath(), output.getPath(), 1, 0, 0, 0, 0, "{}", 1.0, 600));
        assertEquals("[starting_encoder:video_encoder_settings_start, starting_encoder:transformer_build_start, starting_encoder:"
                + "transformer_start_call, compressing:transformer_started]", NativeCore.stages.toString());
        assertFalse(output.exists());
        // The output grows until 40 s, so the export ends 60 s after the poll that saw it grow.
        for (int halfSeconds = 1; halfSeconds <= 200; halfSeconds++) {
            assertFalse(run.isDone());
            // The file grows at 20 s and at 40 s; every half second the main looper advances 500
            // ms and the export's handler gets a chance to run its due poll.
            if (halfSeconds % 40 == 0 && halfSeconds <= 80) Files.write(output.toPath(), new byte[halfSeconds]);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            CountDownLatch polled = new CountDownLatch(1); // lets the export's looper run the poll that is due
            ActiveExport export = MainActivity.Companion.getActiveExport().get();
            if (export != null && export.getHandler().post(polled::countDown)) polled.await(5, TimeUnit.SECONDS);
        }
        // From 40 s the 60 s output stall window runs out near 100 s, within the 200 half-seconds,
        // so the run ends as timeout with the output removed and no active export.
        assertEquals(result("timeout"), run.get(10, TimeUnit.SECONDS));
        assertTrue(NativeCore.stages.contains("processing:output_stalled"));
        assertFalse(output.exists());
        assertNull(MainActivity.Companion.getActiveExport().get());
    }

    @Test
    public void cancelByTheAppOrTheCoreEndsTheExportAsCanceled() throws Exception {
        FutureTask<String> run = compress("job-1", 1);
        Files.write(output.toPath(), new byte[] {1});
        // Cancels with the wrong generation or the wrong job are ignored, so the run is still
        // going after 600 ms.
        activity.cancelVideoCompression("job-1", 2);
        activity.cancelVideoCompression("job-0", 1);
        Thread.sleep(600);
        assertFalse(run.isDone());
        activity.cancelVideoCompression("job-1", 1);
        assertEquals(result("canceled"), run.get(10, TimeUnit.SECONDS));
        assertFalse(output.exists());

        run = compress("job-2", 2);
        // A system timeout on the service also cancels the running job, which is logged with
        // timeout=true.
        Robolectric.buildService(LongRunningTaskService.class).create().get().onTimeout(1, 0);
        assertEquals(result("canceled"), run.get(10, TimeUnit.SECONDS));
        assertTrue(NativeCore.log.contains("handleCompressionAction job-2 2 timeout=true accepted=true"));
    }

    private static CompressionEncodingPlan plan(int width, int height, int rotation, Double fps, int... r) throws Exception {
        // Exactly five request values are read; passing fewer throws
        // ArrayIndexOutOfBoundsException.
        return CompressionEncodingPolicy.createPlan(new CompressionEncodingSource(width, height, rotation, fps), new CompressionEncodingRequest(r[0], r[1], r[2], r[3], r[4]));
    }

    private static String sizes(int width, int height, int rotation, Double fps, int... request) {
        try {
            CompressionEncodingPlan p = plan(width, height, rotation, fps, request);
            return p.width + "x" + p.height + " " + p.videoBitrateBps + " " + p.frameRateLimit + " " + p.effectiveFps;
        } catch (Exception e) {
            // A plan that fails is shown as its message, so invalid requests can be compared as
            // strings.
            return e.getMessage();
        }
    }

    @Test
    public void planFitsTheDisplaySizeInTheBoxAndScalesTheBitrate() {
        // A 1920x1080 source rotated 90 displays as 1080x1920, which fits the 1280 box as
        // 720x1280.
        assertEquals("720x1280 2444000 null 30.0", sizes(1920, 1080, 90, 30.0, 1, 1280, 1280, 0, 0));
        assertEquals("1920x1080 8500000 30 30.0", sizes(1921, 1081, -180, 60.0, 2, 0, 0, 30, 0));
        assertEquals("640x360 1200000 24 24.0", sizes(640, 360, 0, null, 0, 0, 0, 24, 0));
        // A 333-pixel box gives 332x332, and a 30 fps request on a 25 fps source leaves
        // frameRateLimit null.
        assertEquals("332x332 4000000 null 25.0", sizes(1000, 1000, 0, 25.0, 1, 333, 4000, 30, 4000));
        // All four calls fail as compression_parameters_invalid; one of them uses a 45 degree
        // rotation.
        String invalid = sizes(4, 2, 0, 30.0, 1, 1280, 0, 0, 0) + sizes(4, 2, 0, 30.0, 1, 0, 0, 0, 50) + sizes(4, 2, 45, 30.0, 1, 0, 0, 0, 0)
                + sizes(4, 2, 0, 30.0, 1, 2, 2, 0, 0);
        assertEquals("compression_parameters_invalid".repeat(4), invalid);
    }

    /**
     * Runs CompressionEncoderFactory for a video Format of the given size and frame rate against
     * only the given codecs, and returns the chosen settings as digits, plus the export state when
     * the run departed.
     */
    private String encode(CompressionEncodingPlan plan, int width, int height, float fps, MediaCodecInfo... codecs) throws Exception {
        encoders(codecs);
        AtomicBoolean departed = new AtomicBoolean();
        AtomicReference<JSONObject> chosen = new AtomicReference<>();
        ActiveExport export = new ActiveExport("job-1", 1, output);
        try {
            new CompressionEncoderFactory(activity, plan, 1.0, departed, new EncoderFactoryFunction(chosen, 1, null, departed, new Handler(Looper.getMainLooper()), export))
                    .createForVideoEncoding(new Format.Builder().setSampleMimeType("video/avc").setWidth(width).setHeight(height).setFrameRate(fps).build(), null);
        } catch (ExportException e) {
            // A refusal before departure shows as the exception's toString; after departure it
            // shows as the cause's message.
            return departed.get() ? e.getCause().getMessage() : e.toString();
        }
        ShadowLooper.idleMainLooper();
        return chosen.get().toString().replaceAll("[^0-9,]", "") + (departed.get() ? " " + state(export) : "");
    }

    @Test
    public void encoderMustMeetThePlanOrTheRunIsRefused() throws Exception {
        MediaCodecInfo phone = encoder("VBR,CBR", "1-40000000", 1920);
        CompressionEncodingPlan hd = plan(1920, 1080, 0, 30.0, 1, 1280, 1280, 0, 0);
        CompressionEncodingPlan unknownRate = plan(1920, 1080, 0, null, 1, 1280, 1280, 24, 0);
        assertEquals("1280,720,0,30000,2444000,1,0", encode(hd, 1280, 720, 30, phone));
        assertEquals("720,1280,0,30000,2444000,1,0", encode(hd, 720, 1280, 30, phone));
        // When the format has no frame rate, the plan's 24 fps limit is used, which appears as
        // 24000.
        assertEquals("1280,720,0,24000,2444000,1,0", encode(unknownRate, 1280, 720, Format.NO_VALUE, phone));
        // A 60 fps input against the 30 fps plan still gets settings, but the export stops as
        // unsupported.
        assertEquals("1280,720,0,60000,2444000,1,0 STOPPING " + UNSUPPORTED, encode(hd, 1280, 720, 60, phone));
        // A 1920x1080 format does not match the 1280x720 plan and is refused.
        assertEquals(UNSUPPORTED, encode(hd, 1920, 1080, 30, phone));
        // An encoder with only CBR, one capped at 2000000 below the 2444000 plan bitrate, and one
        // limited to 640 pixels are all refused.
        for (MediaCodecInfo codec : new MediaCodecInfo[] {encoder("CBR", "1-40000000", 1920), encoder("VBR", "1-2000000", 1920), encoder("VBR", "1-40000000", 640)}) {
            assertEquals(UNSUPPORTED, encode(hd, 1280, 720, 30, codec));
        }
    }

    private String verify(long sourceUs, String name, MediaFormat... tracks) throws Exception {
        File out = file(name, 100, tracks);
        // The source video declares sourceUs and is 1920x1080 rotated 90; the source audio
        // declares 1 s.
        CompressionMediaProbe source = new CompressionMediaProbe(new CompressionTrackProbe("video/avc", sourceUs, 0, 0, 1, 0, 0, 1920, 1080, 90),
                new CompressionTrackProbe("audio/mp4a-latm", 1_000_000L, 0, 0, 1, 48000, 2, 0, 0, 0));
        ActiveExport export = new ActiveExport("job-1", 1, out);
        export.lifecycle.beginEncoding();
        // onCompleted verifies the file's registered tracks and moves the lifecycle to SUCCEEDED,
        // or to STOPPING with a reason.
        new MediaTransformerListener(new AtomicBoolean(), export, new AtomicReference<>(), activity, out, out.getPath(),
                plan(1920, 1080, 90, 30.0, 1, 1280, 1280, 0, 0), source, "job-1", 1)
                .onCompleted(new Composition.Builder(new EditedMediaItemSequence.Builder(new EditedMediaItem.Builder(
                        MediaItem.fromUri("file:///input.mp4")).build()).build()).build(), new ExportResult.Builder().build());
        return state(export);
    }

    @Test
    public void verificationPassesOnlyAnOutputMatchingPlanAndSource() throws Exception {
        MediaFormat h264 = track("video/avc", 1280, 720, 90);
        MediaFormat aac = track("audio/mp4a-latm", 0, 0, 0);
        // A rotated 1280x720 H.264 track plus AAC passes and reports 100 percent progress.
        assertEquals("SUCCEEDED", verify(1_000_000, "ok.mp4", h264, aac));
        assertEquals(List.of(100.0), NativeCore.progress);
        // An unrotated output is refused as unsupported rather than as a video verification
        // failure.
        assertEquals("STOPPING " + UNSUPPORTED, verify(1_000_000, "landscape.mp4", track("video/avc", 1280, 720, 0), aac));
        assertEquals("STOPPING compression_video_verify", verify(1_000_000, "hevc.mp4", track("video/hevc", 1280, 720, 90), aac));
        // A 5 s source gets a 2 s slack, so an output that matched the 1 s source no longer falls
        // within 3 to 7 s.
        assertEquals("STOPPING compression_video_verify", verify(5_000_000, "short.mp4", h264, aac));
        // Dropping the AAC track fails audio verification because the source has audio.
        assertEquals("STOPPING compression_audio_verify", verify(1_000_000, "mute.mp4", h264));
    }
}
