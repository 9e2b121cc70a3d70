/*
 * Tracks one compression job through a synchronized phase machine. beginEncoding moves the job
 * from PREPARING to ENCODING. requestStop moves any of PREPARING, ENCODING or VERIFYING to
 * STOPPING and records a reason. From there finishStopping settles on CANCELED or FAILED, and
 * quarantine instead settles on QUARANTINED. markSucceeded moves VERIFYING to SUCCEEDED. Each
 * guarded method checks the current phase first and does nothing when it does not match, so calls
 * made out of order or twice are harmless. The methods lock on the instance, but phase and reason
 * are public fields and can also be written without the lock.
 */
package com.renrania.app;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;

public final class CompressionLifecycle {
    /**
     * Whitelist of reason codes that requestStop will store unchanged. It keeps insertion order
     * and is filled once, when the class loads.
     */
    public static final LinkedHashSet knownReasons;
    public Phase phase = Phase.PREPARING;
    public String reason;

    public static final class Companion {
    }

    public enum Phase {
        PREPARING,
        ENCODING,
        VERIFYING,
        STOPPING,
        SUCCEEDED,
        FAILED,
        CANCELED,
        QUARANTINED
    }

    static {
        String[] reasons = {"compression_failed", "compression_canceled", "compression_timeout", "compression_audio_load", "compression_audio_format", "compression_audio_read", "compression_audio_write", "compression_finalize", "compression_audio_verify", "compression_video_verify", "compression_parameters_invalid", "compression_parameters_unsupported"};
        LinkedHashSet known = new LinkedHashSet();
        for (int i = 0; i < reasons.length; i++) {
            known.add(reasons[i]);
        }
        knownReasons = known;
    }

    public final synchronized boolean beginEncoding() {
        if (this.phase != Phase.PREPARING) {
            return false;
        }
        this.phase = Phase.ENCODING;
        return true;
    }

    public final synchronized Phase getPhase() {
        return this.phase;
    }

    public final synchronized void quarantine() {
        if (this.phase != Phase.STOPPING) {
            return;
        }
        this.phase = Phase.QUARANTINED;
        this.reason = "compression_stop_unconfirmed";
    }

    public final synchronized boolean requestStop(String reason) {
        // Stopping is allowed only from the three active phases. A second call while already
        // STOPPING returns false and keeps the first reason.
        if (!Arrays.asList(Phase.PREPARING, Phase.ENCODING, Phase.VERIFYING).contains(this.phase)) {
            return false;
        }
        if (!knownReasons.contains(reason)) {
            // An unknown or null reason is replaced with the generic code, so requestStop("oops")
            // records compression_failed.
            reason = "compression_failed";
        }
        this.reason = reason;
        this.phase = Phase.STOPPING;
        return true;
    }

    public final synchronized boolean isTerminal() {
        // QUARANTINED and STOPPING are not counted as terminal here.
        return this.phase == Phase.SUCCEEDED || this.phase == Phase.FAILED || this.phase == Phase.CANCELED;
    }

    public final synchronized void finishStopping() {
        if (this.phase != Phase.STOPPING) {
            return;
        }
        // Only the cancel reason leads to CANCELED. Every other stored reason, timeout included,
        // ends in FAILED.
        this.phase = Objects.equals(this.reason, "compression_canceled") ? Phase.CANCELED : Phase.FAILED;
    }

    public final synchronized boolean markSucceeded() {
        if (this.phase != Phase.VERIFYING) {
            return false;
        }
        this.phase = Phase.SUCCEEDED;
        return true;
    }
}
