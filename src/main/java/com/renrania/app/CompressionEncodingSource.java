/*
 * Holds an immutable description of a source video's width, height, rotation and optional frame
 * rate, with value-based equality, hashing and a readable text form for comparing or logging.
 */
package com.renrania.app;

import java.util.Objects;

public final class CompressionEncodingSource {
    public final int width;
    public final int height;
    public final int rotation;
    /**
     * Boxed so that an unknown frame rate is null; equals and hashCode both treat null as an
     * ordinary value.
     */
    public final Double fps;

    public CompressionEncodingSource(int width, int height, int rotation, Double fps) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.fps = fps;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompressionEncodingSource)) {
            return false;
        }
        CompressionEncodingSource other = (CompressionEncodingSource) obj;
        if (this.width != other.width || this.height != other.height || this.rotation != other.rotation) {
            return false;
        }
        // Objects.equals makes two null frame rates equal and a null never equal to a set value.
        return Objects.equals(this.fps, other.fps);
    }

    public int hashCode() {
        // Combines the three ints with the usual multiplier of 31 and leaves room for fps; for
        // width 2, height 3, rotation 0 this gives ((2*31+3)*31+0)*31 = 62465 before the fps hash
        // is added.
        int result = ((((Integer.hashCode(this.width) * 31) + Integer.hashCode(this.height)) * 31) + Integer.hashCode(this.rotation)) * 31;
        return result + (this.fps == null ? 0 : this.fps.hashCode());
    }

    public String toString() {
        return "CompressionEncodingSource(width=" + this.width + ", height=" + this.height + ", rotation=" + this.rotation + ", fps=" + this.fps + ')';
    }
}
