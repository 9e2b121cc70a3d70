/*
 * Value holding a user's compression choices, compared field by field. As
 * CompressionEncodingPolicy reads them, quality picks a bitrate tier, width and height of 0 mean
 * no bounding box, fps of 0 means no rate limit, and bitrateKbps of 0 means automatic.
 */
package com.renrania.app;

public final class CompressionEncodingRequest {
    /**
     * The policy accepts 0, 1 or 2.
     */
    public final int quality;
    public final int width;
    public final int height;
    /**
     * Treated as a limit only when it is below the source rate.
     */
    public final int fps;
    public final int bitrateKbps;

    public CompressionEncodingRequest(int quality, int width, int height, int fps, int bitrateKbps) {
        this.quality = quality;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrateKbps = bitrateKbps;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompressionEncodingRequest)) {
            return false;
        }
        CompressionEncodingRequest request = (CompressionEncodingRequest) o;
        if (quality != request.quality) {
            return false;
        }
        if (width != request.width) {
            return false;
        }
        if (height != request.height) {
            return false;
        }
        if (fps != request.fps) {
            return false;
        }
        // The five int fields fully define equality.
        return bitrateKbps == request.bitrateKbps;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with a multiplier of 31, in the same order as equals compares
        // them.
        int result = Integer.hashCode(quality) * 31;
        result = (Integer.hashCode(width) + result) * 31;
        result = (Integer.hashCode(height) + result) * 31;
        result = (Integer.hashCode(fps) + result) * 31;
        return Integer.hashCode(bitrateKbps) + result;
    }

    @Override
    public final String toString() {
        return "CompressionEncodingRequest(quality=" + quality + ", width=" + width + ", height=" + height + ", fps="
                + fps + ", bitrateKbps=" + bitrateKbps + ")";
    }
}
