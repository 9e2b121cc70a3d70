/*
 * Pairs the video and audio probes of one file so CompressionMediaPolicy can compare a source with
 * its output; only audio is null-checked there.
 */
package com.renrania.app;

/**
 * What CompressionMediaInspector found in one file: its first video track and, when the file has
 * one, its first audio track (null otherwise).
 */
public final class CompressionMediaProbe {
    public final CompressionTrackProbe video;
    public final CompressionTrackProbe audio;

    public CompressionMediaProbe(CompressionTrackProbe video, CompressionTrackProbe audio) {
        this.video = video;
        this.audio = audio;
    }
}
