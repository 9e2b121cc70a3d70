/*
 * Decides which timeout, if any, ends an export, using its start time, a total budget and the last
 * times the percent and the output size advanced. Every timestamp starts at startedAt, so both
 * stall windows count from the start until the first advance.
 */
package com.renrania.app;

/**
 * Progress bookkeeping for one export, on the elapsedRealtime clock. The poller records the best
 * percent and the largest output size it has seen; the poller and the waiting loop then ask which
 * timeout, if any, applies. Callers hold the policy's lock while reading or writing its fields.
 */
public final class CompressionProgressPolicy {
    /**
     * A known percent that has not risen for 5 minutes is a stall. The window is long because one
     * percent of a long video can take minutes to encode.
     */
    public static final long PERCENT_STALL_MS = 300_000;
    /**
     * An output file that has not grown for 60 s is a stall, four times the 15 s start window.
     */
    public static final long OUTPUT_STALL_MS = 60_000;

    /**
     * Start time and total budget, both in milliseconds; timeoutAt compares now - startedAt with
     * the budget, so a budget of 1 ms has run out by the first check at least 1 ms after the
     * start.
     */
    public final long startedAt;
    public final long taskBudgetMs;
    /** Latest time seen by the poller; it never goes backwards. */
    public long lastObservedAt;
    /** Latest time seen by the waiting loop; it never goes backwards. */
    public long lastEventMs;
    /** Whether the last poll had a valid percent. */
    public boolean percentAvailable;
    /** -1 until the first valid percent, so even 0 counts as an advance. */
    public int highestPercent = -1;
    /**
     * When highestPercent last rose; timeoutAt reads it only while percentAvailable is true.
     */
    public long lastPercentAt;
    /**
     * Largest output size seen so far; lastBytesAt records when it last grew and drives the output
     * stall.
     */
    public long largestOutputBytes;
    public long lastBytesAt;

    public enum Availability {
        NOT_STARTED,
        WAITING,
        AVAILABLE,
        UNAVAILABLE
    }

    public enum Timeout {
        TASK_BUDGET("task_budget_exceeded"),
        PERCENT_STALL("progress_stalled"),
        OUTPUT_STALL("output_stalled");

        /** Logged as the stage detail when the timeout ends the export. */
        public final String key;

        Timeout(String key) {
            this.key = key;
        }
    }

    /**
     * One poll's result: the percent to report (null when unknown) and the timeout that applies
     * (null when none).
     */
    public static final class Observation {
        public final Integer percent;
        public final Timeout timeout;

        public Observation(Integer percent, Timeout timeout) {
            this.percent = percent;
            this.timeout = timeout;
        }
    }

    public CompressionProgressPolicy(long startedAt, long taskBudgetMs) {
        this.startedAt = startedAt;
        this.taskBudgetMs = taskBudgetMs;
        this.lastObservedAt = startedAt;
        this.lastEventMs = startedAt;
        this.lastPercentAt = startedAt;
        this.lastBytesAt = startedAt;
    }

    /**
     * The task budget wins over the stalls. The percent stall counts only while a percent is
     * known; the output stall always counts, from the start until the file last grew.
     */
    public Timeout timeoutAt(long now) {
        // Example with startedAt 0 and a 600000 ms budget: at now 600000 this returns TASK_BUDGET
        // even if the percent and the output have also stalled.
        if (now - startedAt >= taskBudgetMs) {
            return Timeout.TASK_BUDGET;
        }
        // Example: if the percent last rose at 10 s, PERCENT_STALL applies from 310 s; before any
        // valid percent, percentAvailable is false and this rule is skipped.
        if (percentAvailable && now - lastPercentAt >= PERCENT_STALL_MS) {
            return Timeout.PERCENT_STALL;
        }
        // If the output never grew, OUTPUT_STALL applies from startedAt + 60 s.
        if (now - lastBytesAt >= OUTPUT_STALL_MS) {
            return Timeout.OUTPUT_STALL;
        }
        return null;
    }

    /**
     * The waiting loop's check, the same rules as the poller's, so a poller that no longer runs
     * cannot hide a stall.
     */
    public Timeout checkTimeout(long now) {
        return timeoutAt(now);
    }
}
