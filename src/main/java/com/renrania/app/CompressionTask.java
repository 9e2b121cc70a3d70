package com.renrania.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Assertions;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Фоновая задача: проверяет вход, готовит план кодирования и запускает сжатие видео для активного экспорта.
 */
public final class CompressionTask implements Runnable {

    public final Context $context;

    public final String $input;

    public final String $output;

    public final HandlerThread $transcodeThread;

    public final int $audioBitrate;

    public final AtomicBoolean $cancellation;

    public final int $fps;

    public final String $inputInfoJson;

    public final String $jobId;

    public final AtomicReference $progressPublisherRef;

    public final double $sensitivity;

    public final int $targetHeight;

    public final int $targetWidth;

    public final long $taskStartedAtMillis;

    public final AtomicReference $transformerRef;

    public final Handler $uiHandler;

    public final int $videoBitrate;

    public final File $videoTempFile;

    public final MainActivity.Companion.ActiveExport $export;

    public CompressionTask(MainActivity.Companion.ActiveExport activeExport, String input, String inputInfoJson, String jobId, double sensitivity, int targetWidth, int targetHeight, int videoBitrate, int audioBitrate, int fps, Context context, AtomicBoolean cancellation, HandlerThread transcodeThread, long taskStartedAtMillis, String output, Handler uiHandler, AtomicReference progressPublisherRef, AtomicReference transformerRef, File videoTempFile) {
        this.$export = activeExport;
        this.$input = input;
        this.$inputInfoJson = inputInfoJson;
        this.$jobId = jobId;
        this.$sensitivity = sensitivity;
        this.$targetWidth = targetWidth;
        this.$targetHeight = targetHeight;
        this.$videoBitrate = videoBitrate;
        this.$audioBitrate = audioBitrate;
        this.$fps = fps;
        this.$context = context;
        this.$cancellation = cancellation;
        this.$transcodeThread = transcodeThread;
        this.$taskStartedAtMillis = taskStartedAtMillis;
        this.$output = output;
        this.$uiHandler = uiHandler;
        this.$progressPublisherRef = progressPublisherRef;
        this.$transformerRef = transformerRef;
        this.$videoTempFile = videoTempFile;
    }

    /**
     * Each early return releases the export and every thrown error ends in failExport. On success,
     * progress is handed to a poller posted on the UI handler.
     */
    @Override
    public final void run() {
        MainActivity.Companion.ActiveExport $export = this.$export;
        String $input = this.$input;
        String $inputInfoJson = this.$inputInfoJson;
        String $jobId = this.$jobId;
        double $sensitivity = this.$sensitivity;
        int $targetWidth = this.$targetWidth;
        int $targetHeight = this.$targetHeight;
        int $videoBitrate = this.$videoBitrate;
        int $audioBitrate = this.$audioBitrate;
        int $fps = this.$fps;
        Context $context = this.$context;
        AtomicBoolean $cancellation = this.$cancellation;
        HandlerThread $transcodeThread = this.$transcodeThread;
        long $taskStartedAtMillis = this.$taskStartedAtMillis;
        String $output = this.$output;
        Handler $uiHandler = this.$uiHandler;
        AtomicReference $progressPublisherRef = this.$progressPublisherRef;
        AtomicReference $transformerRef = this.$transformerRef;
        File $videoTempFile = this.$videoTempFile;
        List prefer = Collections.emptyList();
        try {
            // Only an export still in PREPARING goes on. Any other phase means it has already
            // moved on, so it is released without reporting a failure.
            if ($export.lifecycle.getPhase() != CompressionLifecycle.Phase.PREPARING) {
                MainActivity.Companion.releaseExport($export);
                return;
            }
            // The stamp is taken before the snapshot is checked against it. A null snapshot falls
            // back to probing the file itself, using the size from the same stamp.
            CompressionInputStamp stamp = CompressionInputMetadata.captureStamp($input);
            JSONObject verified = CompressionInputMetadata.parseSnapshot($inputInfoJson, $jobId, stamp);
            JSONObject videoInfo;
            if (verified == null) {
                long inputSize = stamp.size;
                videoInfo = new JSONObject(MainActivity.Companion.probeVideo(inputSize, $input));
            } else {
                videoInfo = verified;
            }
            // The deadline is 10000 ms of elapsedRealtime from now. That clock is monotonic, so
            // wall-clock changes cannot shorten or stretch it.
            CompressionMediaProbe sourceProbe = CompressionMediaInspector.inspectMedia($input, true, SystemClock.elapsedRealtime() + 10000, new SourcePhaseFunction($export));
            // Файл не должен меняться, пока его исследуют.
            if (!stamp.equals(CompressionInputMetadata.captureStamp($input))) {
                throw new CompressionInspectionFailure("compression_audio_load");
            }
            // Sensitivity must be finite and within 1 to 2 inclusive. NaN fails because every
            // comparison with it is false.
            if (!Double.isFinite($sensitivity) || !(((double) 1) <= $sensitivity) || !($sensitivity <= ((double) 2))) {
                throw new CompressionParameterFailure("compression_parameters_invalid");
            }
            // Width and height are required, and getInt throws when they are missing, which ends
            // in compression_failed. Rotation defaults to 0. A missing or NaN frame rate becomes
            // null, not a number.
            CompressionEncodingPlan plan = CompressionEncodingPolicy.createPlan(new CompressionEncodingSource(videoInfo.getInt("width"), videoInfo.getInt("height"), videoInfo.optInt("rotation", 0), Double.isNaN(videoInfo.optDouble("framerate", Double.NaN)) ? null : Double.valueOf(videoInfo.optDouble("framerate", Double.NaN))), new CompressionEncodingRequest($targetWidth, $targetHeight, $videoBitrate, $audioBitrate, $fps));
            MainActivity.Companion.logCompressionStage($context, $export, "starting_encoder", "video_encoder_settings_start");
            EncoderFactoryFunction onEncoderSelected = new EncoderFactoryFunction($progressPublisherRef, $targetWidth, verified, $cancellation, $uiHandler, $export);
            CompressionEncoderFactory encoderFactory = new CompressionEncoderFactory($context, plan, $sensitivity, $cancellation, onEncoderSelected);
            MainActivity.Companion.logCompressionStage($context, $export, "starting_encoder", "transformer_build_start");
            Transformer.Builder builder = new Transformer.Builder($context);
            // Transformer callbacks run on the transcode thread's looper, not on the UI thread.
            builder.setLooper($transcodeThread.getLooper());
            builder.setVideoMimeType(MimeTypes.VIDEO_H264);
            builder.setAudioMimeType(MimeTypes.AUDIO_AAC);
            builder.setEncoderFactory(encoderFactory);
            builder.addListener(new MediaTransformerListener($cancellation, $export, $transformerRef, $context, $videoTempFile, $output, plan, sourceProbe, $jobId, $taskStartedAtMillis));
            Transformer transformer = builder.build();
            // The transformer is stored on the export before encoding starts, so code holding the
            // export can reach it.
            $export.transformer = transformer;
            MainActivity cancelled = $context instanceof MainActivity ? (MainActivity) $context : null;
            // This check only runs when the context is the activity itself. Any other context
            // skips it.
            if (cancelled != null && cancelled.isCompressionCanceled($jobId, $taskStartedAtMillis)) {
                MainActivity.Companion.failExport($export, "compression_canceled");
            }
            // A false result means the lifecycle refused the move to encoding, so the export is
            // released and nothing starts.
            if (!$export.lifecycle.beginEncoding()) {
                MainActivity.Companion.releaseExport($export);
                return;
            }
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(new File($input)));
            // The list stays prefer only when encoded and display sizes match, e.g. 1280x720 for
            // both. A plan encoded at 720x1280 but shown at 1280x720 takes the list built from
            // plan.width and plan.height.
            List list = plan.width == plan.displayWidth && plan.height == plan.displayHeight ? prefer : ImmutableList.of(Presentation.createForWidthAndHeight(plan.width, plan.height, Presentation.LAYOUT_SCALE_TO_FIT));
            EditedMediaItem.Builder builder2 = new EditedMediaItem.Builder(mediaItem);
            builder2.setEffects(new Effects(prefer, list));
            Number number = plan.frameRateLimit;
            // The limit is applied only when the plan sets one. intValue() truncates, so 29.97
            // becomes 29, and the value must be positive.
            if (number != null) {
                int intValue = number.intValue();
                Assertions.checkArgument(intValue > 0);
                builder2.setFrameRate(intValue);
            }
            MainActivity.Companion.logCompressionStage($context, $export, "starting_encoder", "transformer_start_call");
            transformer.start(builder2.build(), $output);
            $export.cancelRequested.set(true);
            MainActivity.Companion.logCompressionStage($context, $export, "compressing", "transformer_started");
            ProgressHolder progressHolder = new ProgressHolder();
            // The first poll runs 500 ms after the start call, on the UI handler.
            $uiHandler.postDelayed(new PollerTask($export, $context, $jobId, $taskStartedAtMillis, transformer, progressHolder, $videoTempFile, new AtomicBoolean(true), $uiHandler), 500);
        } catch (CompressionInspectionFailure e) {
            MainActivity.Companion.failExport($export, e.reason);
        } catch (CompressionParameterFailure e2) {
            MainActivity.Companion.failExport($export, e2.reason);
        } catch (Throwable th) {
            MainActivity.Companion.failExport($export, "compression_failed");
        }
    }
}
