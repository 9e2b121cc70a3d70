/*
 * Identifies one exact version of an input file through its canonical path, device and inode,
 * size, and modification and status-change times in seconds plus nanoseconds. captureStamp fills
 * it from fstat and toJson stores it, so two stamps are equal only when every field matches. That
 * lets a cached result be tied to a file that has not been replaced or changed. The precise flag
 * records whether the nanosecond fields were really available. Stamps without it are still
 * comparable here, but snapshot matching refuses them.
 */
package com.renrania.app;

import java.util.Objects;

public final class CompressionInputStamp {
    public final String path;
    public final long device;
    public final long inode;
    public final long size;
    public final long modifiedSecs;
    /**
     * Holds 0 when the device could not report nanoseconds. In that case precise is false.
     */
    public final long modifiedNanos;
    public final long changedSecs;
    public final long changedNanos;
    /**
     * True only when both nanosecond fields came from the platform. It is part of equality, so a
     * precise stamp never equals an imprecise one with the same other values.
     */
    public final boolean precise;

    public CompressionInputStamp(String path, long device, long inode, long size, long modifiedSecs, long modifiedNanos, long changedSecs, long changedNanos, boolean precise) {
        this.path = path;
        this.device = device;
        this.inode = inode;
        this.size = size;
        this.modifiedSecs = modifiedSecs;
        this.modifiedNanos = modifiedNanos;
        this.changedSecs = changedSecs;
        this.changedNanos = changedNanos;
        this.precise = precise;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompressionInputStamp)) {
            return false;
        }
        CompressionInputStamp other = (CompressionInputStamp) obj;
        // All nine fields must match, so a file that is rewritten in place with the same size
        // still differs through its mtime or ctime.
        if (!Objects.equals(this.path, other.path) || this.device != other.device || this.inode != other.inode || this.size != other.size || this.modifiedSecs != other.modifiedSecs || this.modifiedNanos != other.modifiedNanos || this.changedSecs != other.changedSecs || this.changedNanos != other.changedNanos) {
            return false;
        }
        return this.precise == other.precise;
    }

    public int hashCode() {
        // Chains every field with 31 in the same order that equals compares them, which keeps
        // equal stamps on equal hashes.
        return (((((((((((((((this.path.hashCode() * 31) + Long.hashCode(this.device)) * 31) + Long.hashCode(this.inode)) * 31) + Long.hashCode(this.size)) * 31) + Long.hashCode(this.modifiedSecs)) * 31) + Long.hashCode(this.modifiedNanos)) * 31) + Long.hashCode(this.changedSecs)) * 31) + Long.hashCode(this.changedNanos)) * 31) + Boolean.hashCode(this.precise);
    }

    public String toString() {
        return "CompressionInputStamp(path=" + this.path + ", device=" + this.device + ", inode=" + this.inode + ", size=" + this.size + ", modifiedSecs=" + this.modifiedSecs + ", modifiedNanos=" + this.modifiedNanos + ", changedSecs=" + this.changedSecs + ", changedNanos=" + this.changedNanos + ", precise=" + this.precise + ')';
    }
}
