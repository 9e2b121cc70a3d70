/*
 * Media3 encoder factory that hands audio to a default factory but builds every video encoder from
 * a CompressionEncodingPlan. A video request first checks the format's size against the plan and
 * settles a frame rate. Device H.264 ("video/avc") encoders are then filtered to those supporting
 * the planned bitrate, size, rate and VBR mode, and a non-fallback encoder is built from that
 * list. Any failed check sets the shared unsupported flag and throws an ExportException. A
 * configured format that drifts from the plan only sets the flag, and listener receives the
 * configured format.
 */
package com.renrania.app;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.metrics.LogSessionId;

import androidx.media3.common.Format;
import androidx.media3.transformer.Codec;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EncoderUtil;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.VideoEncoderSettings;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

public final class CompressionEncoderFactory implements Codec.EncoderFactory {
    public final Context context;
    public final CompressionEncodingPlan plan;
    public final DefaultEncoderFactory encoderFactory;
    /**
     * Seconds between key frames, passed to the encoder settings as a float.
     */
    public final double keyFrameIntervalSecs;
    /**
     * Invoked with the configuration format of each video encoder this factory creates.
     */
    public final Function1 listener;
    /**
     * The caller passes this flag in, so it can read it after encoding; this factory only ever
     * sets it to true.
     */
    public final AtomicBoolean unsupported;

    public CompressionEncoderFactory(Context context, CompressionEncodingPlan plan, double keyFrameIntervalSecs, AtomicBoolean unsupported, Function1 listener) {
        this.context = context;
        this.plan = plan;
        this.keyFrameIntervalSecs = keyFrameIntervalSecs;
        this.unsupported = unsupported;
        this.listener = listener;
        // Used as is for audio, with default settings.
        this.encoderFactory = new DefaultEncoderFactory.Builder(context).build();
    }

    /**
     * Sets the flag before throwing, so the caller sees it even if the exception is caught
     * upstream; this method never returns normally.
     */
    public static final void failUnsupported(CompressionEncoderFactory factory) {
        try {
            factory.unsupported.set(true);
            throw ExportException.createForCodec(new IllegalArgumentException("compression_parameters_unsupported"), ExportException.ERROR_CODE_ENCODING_FORMAT_UNSUPPORTED,
                    new ExportException.CodecInfo("video/avc", true, false, null));
        } catch (Throwable thrown) {
            // Lets the checked ExportException leave failUnsupported, which does not declare it.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public final boolean audioNeedsEncoding() {
        return this.encoderFactory.audioNeedsEncoding();
    }

    @Override
    public final boolean videoNeedsEncoding() {
        // Video is re-encoded even when the input already matches, so the plan's bitrate, VBR mode
        // and key-frame interval always apply.
        return true;
    }

    @Override
    public final Codec createForAudioEncoding(Format format, LogSessionId logSessionId) throws ExportException {
        return this.encoderFactory.createForAudioEncoding(format, logSessionId);
    }

    @Override
    public final Codec createForVideoEncoding(Format format, LogSessionId logSessionId) throws ExportException {
        Format encoderFormat = format;
        float formatFrameRate = format.frameRate;
        int formatHeight = format.height;
        int formatWidth = format.width;
        int videoBitrateBps = this.plan.videoBitrateBps;
        int height = this.plan.height;
        int width = this.plan.width;
        // The input must match the planned size in either orientation.
        if ((formatWidth != width || formatHeight != height) && (formatWidth != height || formatHeight != width)) {
            failUnsupported(this);
            throw null;
        }
        double fps = formatFrameRate;
        try {
            int requestedFps = this.plan.request.fps;
            // With no source rate known at planning time, the format's rate is used. An unknown
            // rate (-1) becomes 30, capped by a positive request: a request of 24 gives 24, and 0
            // gives 30.
            if (this.plan.source.fps == null) {
                if (fps == -1.0) {
                    fps = 30.0;
                    if (requestedFps > 0) {
                        fps = Math.min(30.0, requestedFps);
                    }
                }
                // The rate must be finite, within 0.1 to 240, and at most 0.1 above a positive
                // request; a 60 fps format with a request of 30 fails.
                if (Double.isInfinite(fps) || Double.isNaN(fps) || !(0.1 <= fps) || !(fps <= 240.0)
                        || requestedFps > 0 && fps > requestedFps + 0.1) {
                    throw new CompressionParameterFailure("compression_parameters_unsupported");
                }
            } else {
                // With a known source rate, the plan's effective rate wins over the format's rate.
                fps = this.plan.effectiveFps;
            }
        } catch (CompressionParameterFailure failure) {
            failUnsupported(this);
            throw null;
        }
        // Only an unknown format rate is filled in; a known rate stays in the encoder format, even
        // when it differs from fps.
        if (formatFrameRate == -1.0F) {
            Format.Builder formatBuilder = format.buildUpon();
            formatBuilder.setFrameRate((float) fps);
            encoderFormat = formatBuilder.build();
        }
        ImmutableList<MediaCodecInfo> codecsForType = EncoderUtil.getSupportedEncoders("video/avc");
        ArrayList<MediaCodecInfo> supportedCodecs = new ArrayList<>();
        int size = codecsForType.size();
        for (int index = 0; index < size; index++) {
            MediaCodecInfo codec = codecsForType.get(index);
            boolean result;
            try {
                MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType("video/avc");
                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                MediaCodecInfo.EncoderCapabilities encoderCapabilities;
                boolean supported;
                // A codec qualifies only if it passes all four checks: bitrate in range, size and
                // rate supported at fps, encoder capabilities present, and VBR supported.
                if (videoCapabilities != null && (videoCapabilities.getBitrateRange().contains(Integer.valueOf(videoBitrateBps))
                        && videoCapabilities.areSizeAndRateSupported(formatWidth, formatHeight, fps))
                        && (encoderCapabilities = capabilities.getEncoderCapabilities()) != null
                        && encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
                    supported = true;
                } else {
                    supported = false;
                }
                result = supported;
            } catch (Throwable thrown) {
                // A codec whose capabilities cannot be read counts as unsupported.
                result = false;
            }
            if (result) {
                supportedCodecs.add(codec);
            }
        }
        if (supportedCodecs.isEmpty()) {
            failUnsupported(this);
            throw null;
        }
        // The key-frame interval comes from the constructor value.
        VideoEncoderSettings videoFormatConfig = new VideoEncoderSettings.Builder().setBitrate(this.plan.videoBitrateBps).setBitrateMode(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR).setiFrameIntervalSeconds((float) this.keyFrameIntervalSecs).setMaxBFrames(0).build();
        DefaultEncoderFactory.Builder builder = new DefaultEncoderFactory.Builder(this.context);
        builder.setRequestedVideoEncoderSettings(videoFormatConfig);
        builder.setVideoEncoderSelector(new CodecSelector(supportedCodecs));
        // With fallback off, the chosen codec must take these exact settings rather than adjusted
        // ones.
        builder.setEnableFallback(false);
        Codec encoder = builder.build().createForVideoEncoding(encoderFormat, logSessionId);
        Format configuredFormat = encoder.getConfigurationFormat();
        // Flag the run when the encoder did not honour the planned bitrate or frame rate.
        if (configuredFormat.averageBitrate != videoBitrateBps || Math.abs(configuredFormat.frameRate - fps) > 0.1) {
            this.unsupported.set(true);
        }
        // The listener receives the format even when the flag was just set, and the encoder is
        // still returned.
        this.listener.invoke(configuredFormat);
        return encoder;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of erasure the cast is unchecked, so the original Throwable is thrown unchanged.
        throw (T) thrown;
    }
}
