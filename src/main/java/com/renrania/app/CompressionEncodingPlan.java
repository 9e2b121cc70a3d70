/*
 * Immutable value holding one compression run's settings: the source and request it came from, the
 * display size after rotation, the even output size, the effective frame rate, an optional rate
 * limit, and the bitrate in bits per second. equals, hashCode and toString cover all nine fields.
 * hashCode calls source and request directly, so these must be non-null, while frameRateLimit may
 * be null.
 */
package com.renrania.app;

import java.util.Objects;

public final class CompressionEncodingPlan {
    public final CompressionEncodingSource source;
    public final CompressionEncodingRequest request;
    /**
     * Source size after swapping for a 90 or 270 degree rotation, before any scaling.
     */
    public final int displayWidth;
    public final int displayHeight;
    public final double effectiveFps;
    /**
     * Null when the request sets no limit below the source rate.
     */
    public final Integer frameRateLimit;
    public final int height;
    /**
     * Bits per second, which the policy sets to kbps times 1000.
     */
    public final int videoBitrateBps;
    public final int width;

    public CompressionEncodingPlan(CompressionEncodingSource source, CompressionEncodingRequest request, int displayWidth,
            int displayHeight, int width, int height, double effectiveFps, Integer frameRateLimit, int videoBitrateBps) {
        this.source = source;
        this.request = request;
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.width = width;
        this.height = height;
        this.effectiveFps = effectiveFps;
        this.frameRateLimit = frameRateLimit;
        this.videoBitrateBps = videoBitrateBps;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompressionEncodingPlan)) {
            return false;
        }
        CompressionEncodingPlan plan = (CompressionEncodingPlan) o;
        if (!Objects.equals(source, plan.source)) {
            return false;
        }
        if (!Objects.equals(request, plan.request)) {
            return false;
        }
        if (displayWidth != plan.displayWidth) {
            return false;
        }
        if (displayHeight != plan.displayHeight) {
            return false;
        }
        if (width != plan.width) {
            return false;
        }
        if (height != plan.height) {
            return false;
        }
        // Double.compare counts NaN as equal to itself and 0.0 as different from -0.0, consistent
        // with Double.hashCode.
        if (Double.compare(effectiveFps, plan.effectiveFps) != 0) {
            return false;
        }
        if (!Objects.equals(frameRateLimit, plan.frameRateLimit)) {
            return false;
        }
        return videoBitrateBps == plan.videoBitrateBps;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with a multiplier of 31; a null frameRateLimit adds 0.
        int result = source.hashCode() * 31;
        result = (request.hashCode() + result) * 31;
        result = (Integer.hashCode(displayWidth) + result) * 31;
        result = (Integer.hashCode(displayHeight) + result) * 31;
        result = (Integer.hashCode(width) + result) * 31;
        result = (Integer.hashCode(height) + result) * 31;
        result = (Double.hashCode(effectiveFps) + result) * 31;
        Integer frameRateLimit = this.frameRateLimit;
        result = (result + (frameRateLimit == null ? 0 : frameRateLimit.hashCode())) * 31;
        return Integer.hashCode(videoBitrateBps) + result;
    }

    @Override
    public final String toString() {
        return "CompressionEncodingPlan(source=" + source + ", request=" + request + ", displayWidth=" + displayWidth
                + ", displayHeight=" + displayHeight + ", width=" + width + ", height=" + height + ", effectiveFps="
                + effectiveFps + ", frameRateLimit=" + frameRateLimit + ", videoBitrateBps=" + videoBitrateBps + ")";
    }
}
