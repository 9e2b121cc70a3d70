package com.renrania.app;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.metrics.LogSessionId;

import e1.E0_2;
import e1.L_2;
import e1.V_2;
import e1.W_2;
import e1.q_2;
import e1.u_2;

import f0.o_2;
import f0.p_2;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import v2.N_2;

/**
 * Builds video encoders limited to the plan's size, bitrate and VBR mode. The other path goes to
 * the wrapped factory unchanged.
 */
public final class CompressionEncoderFactory implements e1.l_2 {
    public final Context context;
    public final CompressionEncodingPlan plan;
    public final u_2 encoderFactory;
    public final double frameRate;
    public final L2.l_2 listener;
    /**
     * Shared with the caller and set whenever the plan cannot be met or the encoder departs from
     * it.
     */
    public final AtomicBoolean unsupported;

    public CompressionEncoderFactory(Context context, CompressionEncodingPlan compressionEncodingPlan, double d, AtomicBoolean atomicBoolean, L2.l_2 listener) {
        M2.g_2.e("context", context);
        this.context = context;
        this.plan = compressionEncodingPlan;
        this.frameRate = d;
        this.unsupported = atomicBoolean;
        this.listener = listener;
        u_2 defaultEncoderFactory = new u_2(context);
        this.encoderFactory = new u_2(defaultEncoderFactory);
    }

    /**
     * Never returns normally, so the "throw null" after each call is unreachable. The flag is set
     * before the throw so the caller sees it however the error is wrapped.
     */
    public static final void failUnsupported(CompressionEncoderFactory factory) {
        try {
            factory.unsupported.set(true);
            throw W_2.c(new IllegalArgumentException("compression_parameters_unsupported"), 4003,
                    new V_2("video/avc", true, false, null));
        } catch (Throwable thrown) {
            // Lets the checked W_2 leave r, which does not declare it.
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public final boolean d() {
        return this.encoderFactory.d();
    }

    @Override
    public final boolean h() {
        return true;
    }

    @Override
    public final q_2 l(p_2 format, LogSessionId logSessionId) throws W_2 {
        return this.encoderFactory.e(format, logSessionId);
    }

    @Override
    public final q_2 r(p_2 format, LogSessionId logSessionId) {
        p_2 encoderFormat = format;
        float formatFrameRate = format.z;
        int formatHeight = format.w;
        int formatWidth = format.v;
        CompressionEncodingPlan compressionEncodingPlan = this.plan;
        int videoBitrateBps = compressionEncodingPlan.videoBitrateBps;
        int height = compressionEncodingPlan.height;
        int width = compressionEncodingPlan.width;
        // The input must match the planned size in either orientation.
        if ((formatWidth != width || formatHeight != height) && (formatWidth != height || formatHeight != width)) {
            // A 1280x720 plan accepts either 1280x720 or 720x1280 input; anything else fails.
            failUnsupported(this);
            throw null;
        }
        double fps = formatFrameRate;
        try {
            int requestedFps = compressionEncodingPlan.request.fps;
            // With no source frame rate, a missing format rate (-1) becomes 30, capped by a
            // positive request. For example, a request of 24 gives 24. The result must lie in
            // 0.1..240 and may exceed the request by at most 0.1.
            if (compressionEncodingPlan.source.fps == null) {
                if (fps == -1.0) {
                    fps = 30.0;
                    if (requestedFps > 0) {
                        fps = Math.min(30.0, requestedFps);
                    }
                }
                if (Double.isInfinite(fps) || Double.isNaN(fps) || !(0.1 <= fps) || !(fps <= 240.0)
                        || requestedFps > 0 && fps > requestedFps + 0.1) {
                    throw new CompressionParameterFailure("compression_parameters_unsupported");
                }
            } else {
                // With a known source rate, the plan's effective rate replaces the format's.
                fps = compressionEncodingPlan.effectiveFps;
            }
        } catch (CompressionParameterFailure failure) {
            failUnsupported(this);
            throw null;
        }
        // The rate is filled in only when the format lacks one. A format that already has a rate
        // is passed on unchanged.
        if (formatFrameRate == -1.0F) {
            o_2 formatBuilder = format.a();
            formatBuilder.y = (float) fps;
            encoderFormat = new p_2(formatBuilder);
        }
        N_2 codecsForType = L_2.c.b("video/avc");
        ArrayList supportedCodecs = new ArrayList<>();
        int size = codecsForType.size();
        for (int index = 0; index < size; index++) {
            Object codec = codecsForType.get(index);
            MediaCodecInfo mediaCodecInfo = (MediaCodecInfo) codec;
            Object result;
            try {
                MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType("video/avc");
                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                MediaCodecInfo.EncoderCapabilities encoderCapabilities;
                boolean supported;
                // A codec qualifies only if it takes the exact bitrate, the input size at this
                // rate, and VBR mode.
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
                result = new C2.d_2(thrown);
            }
            // A codec whose capabilities cannot be read counts as unsupported.
            if (result instanceof C2.d_2) {
                result = Boolean.FALSE;
            }
            if ((Boolean) result) {
                supportedCodecs.add(codec);
            }
        }
        // No codec qualifies, so the run fails instead of falling back to one that ignores the
        // plan.
        if (supportedCodecs.isEmpty()) {
            failUnsupported(this);
            throw null;
        }
        // The configured frame rate comes from the constructor value, not the fps checked above.
        E0_2 videoFormatConfig = new E0_2(compressionEncodingPlan.videoBitrateBps, 1, -1, -1, (float) this.frameRate, -1, -1, -1L, 0, -1, -1);
        u_2 defaultEncoderFactory = new u_2(this.context);
        defaultEncoderFactory.n = videoFormatConfig;
        defaultEncoderFactory.m = new CodecSelector(supportedCodecs);
        defaultEncoderFactory.p = false;
        q_2 encoder = new u_2(defaultEncoderFactory).f(encoderFormat, logSessionId);
        p_2 configuredFormat = encoder.c;
        M2.g_2.d("getConfigurationFormat(...)", configuredFormat);
        // Flag the run when the encoder did not honour the planned bitrate or frame rate.
        if (configuredFormat.h != videoBitrateBps || Math.abs(configuredFormat.z - fps) > 0.1) {
            this.unsupported.set(true);
        }
        ((MainActivity$Companion$compressVideo$task$1$encoderFactory$1) this.listener).b(configuredFormat);
        return encoder;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so the original Throwable is thrown unchanged.
        throw (T) thrown;
    }
}
