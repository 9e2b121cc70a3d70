/*
 * Turns a source description and a request into a CompressionEncodingPlan, or throws
 * CompressionParameterFailure. It checks ranges and rotates the source size into display
 * orientation. It then scales the size down uniformly to fit an optional bounding box and rounds
 * both sides down to even numbers. It decides whether the requested rate is a real limit, and
 * derives a bitrate from quality and pixel count unless one was given.
 */
package com.renrania.app;

import java.util.Arrays;

public final class CompressionEncodingPolicy {
    public static CompressionEncodingPlan createPlan(CompressionEncodingSource source, CompressionEncodingRequest request) throws CompressionParameterFailure {
        int sourceHeight = source.height;
        Double sourceFps = source.fps;
        int maxHeight = request.height;
        int bitrateKbps = request.bitrateKbps;
        int fps = request.fps;
        int quality = request.quality;
        // Brings any rotation into 0..359: -90 becomes 270, and 450 becomes 90.
        int rotation = (source.rotation % 360 + 360) % 360;
        int sourceWidth = source.width;
        // Accepted ranges: sizes 2 to 8192, right-angle rotations, quality 0 to 2, fps 0 to 240,
        // and bitrate 0 (automatic) or 100 to 100000 kbps.
        if (2 <= sourceWidth && sourceWidth < 8193 && 2 <= sourceHeight && sourceHeight < 8193
                && Arrays.asList(0, 90, 180, 270).contains(rotation)
                && quality >= 0 && quality < 3 && fps >= 0 && fps < 241
                && (bitrateKbps == 0 || 100 <= bitrateKbps && bitrateKbps < 100001)) {
            if (sourceFps != null) {
                double sourceFpsValue = sourceFps;
                if (Double.isInfinite(sourceFpsValue) || Double.isNaN(sourceFpsValue)
                        || !(sourceFpsValue >= 0.1) || !(sourceFpsValue <= 240.0)) {
                    throw new CompressionParameterFailure("compression_parameters_invalid");
                }
            }
            // Dimensions as displayed, after applying the rotation.
            int displayWidth;
            int displayHeight;
            if (rotation != 90 && rotation != 270) {
                displayWidth = sourceWidth;
                displayHeight = sourceHeight;
            } else {
                displayWidth = sourceHeight;
                displayHeight = sourceWidth;
            }
            int maxWidth = request.width;
            double scale;
            // Both bounds at 0 means no bounding box; a single 0 fails the range check below.
            if (maxWidth == 0 && maxHeight == 0) {
                scale = 1.0;
            } else {
                if (2 > maxWidth || maxWidth >= 8193 || 2 > maxHeight || maxHeight >= 8193) {
                    throw new CompressionParameterFailure("compression_parameters_invalid");
                }
                // The scale never exceeds 1. Example: display 1920x1080 in a 1280x1280 box gives
                // min(0.667, 1.185), so 1280x720.
                scale = Math.min(1.0, Math.min((double) maxWidth / displayWidth, (double) maxHeight / displayHeight));
            }
            // Round down to even dimensions.
            int width = (int) Math.floor(displayWidth * scale) / 2 * 2;
            // Example: 1000x563 at scale 1 becomes 1000x562.
            int height = (int) Math.floor(displayHeight * scale) / 2 * 2;
            if (width < 2 || height < 2) {
                throw new CompressionParameterFailure("compression_parameters_invalid");
            }
            // A limit applies only when the requested rate is positive and the source rate is
            // unknown or higher. A 60 fps source with a request of 30 gives 30; a 24 fps source
            // with a request of 30 gives null.
            Integer frameRateLimit = fps <= 0 || sourceFps != null && !(fps < sourceFps.doubleValue()) ? null : Integer.valueOf(fps);
            // The effective rate is the limit if there is one, else the source rate, else 30.
            double effectiveFps = frameRateLimit != null ? frameRateLimit.intValue() : sourceFps != null ? sourceFps.doubleValue() : 30.0;
            // Reference bitrates are 3500, 5500 and 8500 kbps for quality 0, 1 and 2; quality 0
            // has a floor of 1200 kbps, the others 1800.
            int referenceKbps = quality != 0 ? quality != 2 ? 5500 : 8500 : 3500;
            int minimumKbps;
            if (quality == 0) {
                minimumKbps = 1200;
            } else {
                minimumKbps = 1800;
            }
            if (bitrateKbps <= 0) {
                // Scale the reference bitrate by pixel count relative to 1920x1080.
                bitrateKbps = (int) Math.floor((double) referenceKbps * width * height / 2.0736E06);
                if (bitrateKbps < minimumKbps) {
                    bitrateKbps = minimumKbps;
                }
            }
            // The largest automatic value, about 275093 kbps at 8192x8192 and quality 2, still
            // fits in an int after multiplying by 1000.
            return new CompressionEncodingPlan(source, request, displayWidth,
                    displayHeight, width, height, effectiveFps, frameRateLimit, bitrateKbps * 1000);
        }
        throw new CompressionParameterFailure("compression_parameters_invalid");
    }
}
