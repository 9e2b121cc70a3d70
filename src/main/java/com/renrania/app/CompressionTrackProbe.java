/*
 * Holds one track's probe result in immutable fields, which CompressionMediaPolicy reads for its
 * codec and length checks.
 */
package com.renrania.app;

/**
 * One probed track. durationUs is null when the container declares none; sample times are in
 * microseconds and sampleCount counts the distinct times that were read. Sample rate and channel
 * count are 0 for video, width, height and rotation are 0 for audio.
 */
public final class CompressionTrackProbe {
    public final String mime;
    /**
     * Boxed so that a missing declared duration can be null; CompressionMediaPolicy.lengthUs then
     * falls back to lastSampleUs - firstSampleUs.
     */
    public final Long durationUs;
    public final long firstSampleUs;
    public final long lastSampleUs;
    /**
     * CompressionMediaPolicy reads only mime, durationUs, firstSampleUs and lastSampleUs; the
     * size, rate and channel fields are carried for other readers.
     */
    public final int sampleCount;
    public final int sampleRate;
    public final int channelCount;
    public final int width;
    public final int height;
    public final int rotationDegrees;

    public CompressionTrackProbe(String mime, Long durationUs, long firstSampleUs, long lastSampleUs, int sampleCount,
            int sampleRate, int channelCount, int width, int height, int rotationDegrees) {
        this.mime = mime;
        this.durationUs = durationUs;
        this.firstSampleUs = firstSampleUs;
        this.lastSampleUs = lastSampleUs;
        this.sampleCount = sampleCount;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }
}
