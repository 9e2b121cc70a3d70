/*
 * Decides whether a compressed output is acceptable by comparing its probed tracks with the
 * source's; video is checked first, so a file that fails both checks reports the video reason.
 */
package com.renrania.app;

/**
 * Checks a finished output against the probe of its source. A track passes when it has the codec
 * the transformer was asked for (H.264 video, AAC audio), lasts as long as the source track within
 * the slack, and its last sample reaches its own declared end within the same slack.
 */
public final class CompressionMediaPolicy {
    /**
     * Null when the output is acceptable, else compression_video_verify for a video problem or
     * compression_audio_verify when the source's audio is missing or wrong in the output.
     */
    public static String verifyCompressedMedia(CompressionMediaProbe source, CompressionMediaProbe output) {
        if (!"video/avc".equals(output.video.mime) || !matches(source.video, output.video)) {
            return "compression_video_verify";
        }
        // When the source has no audio this check is skipped, so the output's audio track, present
        // or not, never fails the file.
        if (source.audio != null && (output.audio == null || !"audio/mp4a-latm".equals(output.audio.mime)
                || !matches(source.audio, output.audio))) {
            return "compression_audio_verify";
        }
        return null;
    }

    /**
     * The declared duration, or the span of the samples read when the container declares none.
     */
    static long lengthUs(CompressionTrackProbe track) {
        // Example: with no declared duration and samples at 0 and 9.9 s, the length is 9.9 s.
        return track.durationUs != null ? track.durationUs : track.lastSampleUs - track.firstSampleUs;
    }

    /**
     * The slack is 2 s or 5% of the source length, whichever is larger, so a 60 s source accepts
     * 58..62 s and a frame-rate cap or the audio encoder's padding never fails a good output.
     */
    static boolean matches(CompressionTrackProbe source, CompressionTrackProbe output) {
        long expectedUs = lengthUs(source);
        long outputUs = lengthUs(output);
        long slackUs = Math.max(2_000_000L, expectedUs / 20);
        // The second test catches a truncated file: for a 60 s source the slack is max(2 s, 3 s) =
        // 3 s, so an output declaring 60 s must have samples spanning at least 57 s.
        return Math.abs(outputUs - expectedUs) <= slackUs
                && output.lastSampleUs - output.firstSampleUs >= outputUs - slackUs;
    }
}
