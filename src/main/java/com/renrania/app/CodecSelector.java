/*
 * Limits Media3's encoder choice to a fixed list of codecs: the transformer asks
 * selectEncoderInfos for a MIME type and gets back the codecs from that list that support it.
 */
package com.renrania.app;

import android.media.MediaCodecInfo;

import androidx.media3.transformer.EncoderSelector;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Encoder selector limited to the given codecs: for a MIME type it returns those of them that
 * support it, in the given order.
 */
public final class CodecSelector implements EncoderSelector {
    public final List<MediaCodecInfo> codecs;

    public CodecSelector(List<MediaCodecInfo> codecs) {
        this.codecs = codecs;
    }

    @Override
    public final ImmutableList<MediaCodecInfo> selectEncoderInfos(String mimeType) {
        ImmutableList.Builder<MediaCodecInfo> selected = ImmutableList.builder();
        for (MediaCodecInfo codec : this.codecs) {
            // The MIME comparison ignores case, and the break keeps a codec that lists the type
            // twice from being added twice; an empty result means no listed codec fits.
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    selected.add(codec);
                    break;
                }
            }
        }
        return selected.build();
    }
}
