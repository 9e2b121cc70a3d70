/*
 * Runs one video compression export on a background thread. It checks that the export is still
 * preparing, then takes video info from a verified snapshot or a fresh probe. It inspects the
 * source and confirms the file's stamp did not change during inspection. It combines the source
 * size, rotation and frame rate with the requested quality, size, fps and bitrate into an encoding
 * plan. It then builds an H.264/AAC Transformer with a custom encoder factory and listener, moves
 * the lifecycle into encoding and starts the Transformer, after which the listener and a poller on
 * the shared handler take over.
 */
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

    public final Context context;

    public final String input;

    public final String output;

    /**
     * Its looper is given to the Transformer, which uses that looper for its listener callbacks.
     */
    public final HandlerThread transcodeThread;

    public final int fps;

    /**
     * One flag instance is shared by the encoder factory, the encoder-selection callback and the
     * Transformer listener, so all three read and write the same state.
     */
    public final AtomicBoolean parametersUnsupported;

    public final int bitrateKbps;

    /**
     * Video info snapshot, used only when parseSnapshot accepts it for this jobId and the current
     * file stamp; otherwise the file is probed again.
     */
    public final String inputInfoJson;

    public final String jobId;

    /**
     * Shared reference handed only to the encoder-selection callback.
     */
    public final AtomicReference parameters;

    public final double keyFrameIntervalSecs;

    /**
     * The requested width, height, fps, bitrate and quality are combined with the source info by
     * CompressionEncodingPolicy to form the plan.
     */
    public final int width;

    public final int quality;

    /**
     * Paired with jobId in the cancel check and passed to the listener and poller along with it.
     */
    public final long generation;

    /**
     * Shared reference handed to the Transformer listener.
     */
    public final AtomicReference encoderName;

    /**
     * Handed to the encoder-selection callback, and the progress poller is posted on it.
     */
    public final Handler handler;

    public final int height;

    public final File outputFile;

    public final MainActivity.Companion.ActiveExport export;

    /**
     * Only stores the arguments; all work happens in run.
     */
    public CompressionTask(MainActivity.Companion.ActiveExport export, String input, String inputInfoJson, String jobId, double keyFrameIntervalSecs, int quality, int width, int height, int fps, int bitrateKbps, Context context, AtomicBoolean parametersUnsupported, HandlerThread transcodeThread, long generation, String output, Handler handler, AtomicReference parameters, AtomicReference encoderName, File outputFile) {
        this.export = export;
        this.input = input;
        this.inputInfoJson = inputInfoJson;
        this.jobId = jobId;
        this.keyFrameIntervalSecs = keyFrameIntervalSecs;
        this.quality = quality;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrateKbps = bitrateKbps;
        this.context = context;
        this.parametersUnsupported = parametersUnsupported;
        this.transcodeThread = transcodeThread;
        this.generation = generation;
        this.output = output;
        this.handler = handler;
        this.parameters = parameters;
        this.encoderName = encoderName;
        this.outputFile = outputFile;
    }

    /**
     * Each early return releases the export and every thrown error ends in failExport. On success,
     * progress is handed to a poller posted on the export's handler.
     */
    @Override
    public final void run() {
        // One empty list is used for the audio effects and, when no resize is needed, for the
        // video effects as well.
        List noEffects = Collections.emptyList();
        try {
            // Work starts only from PREPARING; in any other phase the export is released and
            // nothing is encoded.
            if (export.lifecycle.getPhase() != CompressionLifecycle.Phase.PREPARING) {
                MainActivity.Companion.releaseExport(export);
                return;
            }
            // This stamp is compared with a second one taken after inspection.
            CompressionInputStamp stamp = CompressionInputMetadata.captureStamp(input);
            // A null result means the snapshot was not accepted and the file is probed instead.
            JSONObject verified = CompressionInputMetadata.parseSnapshot(inputInfoJson, jobId, stamp);
            JSONObject videoInfo;
            if (verified == null) {
                // The probe gets the stamped file size and returns JSON text, which is parsed here
                // so both branches yield a JSONObject.
                videoInfo = new JSONObject(MainActivity.Companion.probeVideo(stamp.size, input));
            } else {
                videoInfo = verified;
            }
            // Inspection gets a deadline 10 000 ms after the current elapsed time: started at 50
            // 000 ms, it must finish by 60 000 ms.
            CompressionMediaProbe sourceProbe = CompressionMediaInspector.inspectMedia(input, true, SystemClock.elapsedRealtime() + 10000, new SourcePhaseFunction(export));
            // Файл не должен меняться, пока его исследуют.
            if (!stamp.equals(CompressionInputMetadata.captureStamp(input))) {
                throw new CompressionInspectionFailure("compression_audio_load");
            }
            // The key-frame interval must be finite and within 1 to 2 s inclusive. NaN fails
            // because every comparison with it is false.
            if (!Double.isFinite(keyFrameIntervalSecs) || !(1.0 <= keyFrameIntervalSecs) || !(keyFrameIntervalSecs <= 2.0)) {
                throw new CompressionParameterFailure("compression_parameters_invalid");
            }
            // A missing or NaN framerate becomes null and a missing rotation becomes 0. A missing
            // width or height makes getInt throw, which ends the export as compression_failed.
            CompressionEncodingPlan plan = CompressionEncodingPolicy.createPlan(new CompressionEncodingSource(videoInfo.getInt("width"), videoInfo.getInt("height"), videoInfo.optInt("rotation", 0), Double.isNaN(videoInfo.optDouble("framerate", Double.NaN)) ? null : Double.valueOf(videoInfo.optDouble("framerate", Double.NaN))), new CompressionEncodingRequest(quality, width, height, fps, bitrateKbps));
            MainActivity.Companion.logCompressionStage(context, export, "starting_encoder", "video_encoder_settings_start");
            // The callback receives verified, which is null when the video was probed again rather
            // than taken from the snapshot.
            EncoderFactoryFunction onEncoderSelected = new EncoderFactoryFunction(parameters, quality, verified, parametersUnsupported, handler, export);
            // The factory and the callback share the same unsupported flag; the plan and the
            // key-frame interval go only to the factory.
            CompressionEncoderFactory encoderFactory = new CompressionEncoderFactory(context, plan, keyFrameIntervalSecs, parametersUnsupported, onEncoderSelected);
            MainActivity.Companion.logCompressionStage(context, export, "starting_encoder", "transformer_build_start");
            Transformer.Builder builder = new Transformer.Builder(context);
            builder.setLooper(transcodeThread.getLooper());
            builder.setVideoMimeType(MimeTypes.VIDEO_H264);
            builder.setAudioMimeType(MimeTypes.AUDIO_AAC);
            builder.setEncoderFactory(encoderFactory);
            // The listener receives both the output path and outputFile, along with the plan, the
            // source probe, jobId and generation.
            builder.addListener(new MediaTransformerListener(parametersUnsupported, export, encoderName, context, outputFile, output, plan, sourceProbe, jobId, generation));
            Transformer transformer = builder.build();
            // Stored on the export before beginEncoding, so it is already set once the lifecycle
            // enters encoding.
            export.transformer = transformer;
            // The cancel check runs only when the context is the MainActivity itself; for any
            // other context it is skipped.
            MainActivity activity = context instanceof MainActivity ? (MainActivity) context : null;
            if (activity != null && activity.isCompressionCanceled(jobId, generation)) {
                MainActivity.Companion.failExport(export, "compression_canceled");
            }
            // If beginEncoding returns false, the export is released and the Transformer is never
            // started.
            if (!export.lifecycle.beginEncoding()) {
                MainActivity.Companion.releaseExport(export);
                return;
            }
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(new File(input)));
            // The video effects stay empty only when encoded and display sizes match, e.g. 1280x720
            // for both. A plan encoded at 720x1280 but shown at 1280x720 takes a Presentation built
            // from plan.width and plan.height.
            List videoEffects = plan.width == plan.displayWidth && plan.height == plan.displayHeight ? noEffects : ImmutableList.of(Presentation.createForWidthAndHeight(plan.width, plan.height, Presentation.LAYOUT_SCALE_TO_FIT));
            EditedMediaItem.Builder itemBuilder = new EditedMediaItem.Builder(mediaItem);
            // Effects takes audio processors first and video effects second, so audio always gets
            // the empty list.
            itemBuilder.setEffects(new Effects(noEffects, videoEffects));
            Integer frameRateLimit = plan.frameRateLimit;
            // The limit is applied only when the plan sets one, and it must be positive.
            if (frameRateLimit != null) {
                int frameRate = frameRateLimit.intValue();
                Assertions.checkArgument(frameRate > 0);
                itemBuilder.setFrameRate(frameRate);
            }
            MainActivity.Companion.logCompressionStage(context, export, "starting_encoder", "transformer_start_call");
            transformer.start(itemBuilder.build(), output);
            // Set only after start returns without throwing.
            export.startReturned.set(true);
            MainActivity.Companion.logCompressionStage(context, export, "compressing", "transformer_started");
            ProgressHolder progressHolder = new ProgressHolder();
            // The first poll runs 500 ms after the start call, on the export's handler.
            handler.postDelayed(new PollerTask(export, context, jobId, generation, transformer, progressHolder, outputFile, new AtomicBoolean(true), handler), 500);
        } catch (CompressionInspectionFailure e) {
            MainActivity.Companion.failExport(export, e.reason);
        } catch (CompressionParameterFailure e2) {
            MainActivity.Companion.failExport(export, e2.reason);
        } catch (Throwable th) {
            // The two typed failures report their own reason strings. Anything else, such as JSON
            // errors or a failed frame-rate argument check, is reported as compression_failed.
            MainActivity.Companion.failExport(export, "compression_failed");
        }
    }
}
