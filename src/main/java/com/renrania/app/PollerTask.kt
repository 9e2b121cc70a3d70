/*
 * Each run reads the transformer's progress state and the size of the output file. It folds them
 * into the export's shared progress policy under that policy's lock. The result becomes a reported
 * percent, a change in availability that gets logged, or a timeout that fails the export. The task
 * must run on the transformer's application looper. On any other thread the check throws, and
 * progress counts as unavailable for that tick.
 */
package com.renrania.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import com.renrania.app.MainActivity.Companion.ActiveExport
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Polls transformer progress every 500 ms on the export's handler while the export is encoding. It
 * stops rescheduling itself once the phase changes, on cancel, or on timeout.
 */
internal class PollerTask(
    private val active: ActiveExport,
    private val context: Context,
    private val jobId: String,
    private val generation: Long,
    private val transformer: Transformer,
    private val progressHolder: ProgressHolder,
    private val outputFile: File,
    private val progressAvailable: AtomicBoolean,
    private val handler: Handler
) : Runnable {
    override fun run() {
        // Once the phase leaves ENCODING the task returns without posting itself again, which ends
        // the loop.
        if (active.lifecycle.getPhase() != CompressionLifecycle.Phase.ENCODING) return
        // Cancellation is checked before progress is read, and it fails the export without
        // rescheduling.
        if ((context as? MainActivity)?.isCompressionCanceled(jobId, generation) == true) {
            MainActivity.failExport(active, "compression_canceled")
            return
        }
        val availability = try {
            check(Looper.myLooper() == transformer.applicationLooper) { "Transformer is accessed on the wrong thread." }
            // Not started, waiting and available map to known states. A missing tracker counts as
            // not started, and any other state counts as unavailable.
            when (transformer.getProgress(progressHolder)) {
                Transformer.PROGRESS_STATE_NOT_STARTED -> CompressionProgressPolicy.Availability.NOT_STARTED
                Transformer.PROGRESS_STATE_WAITING_FOR_AVAILABILITY -> CompressionProgressPolicy.Availability.WAITING
                Transformer.PROGRESS_STATE_AVAILABLE -> CompressionProgressPolicy.Availability.AVAILABLE
                else -> CompressionProgressPolicy.Availability.UNAVAILABLE
            }
        } catch (e: Throwable) { CompressionProgressPolicy.Availability.UNAVAILABLE }
        // File.length() returns 0 for a file that does not exist yet, so early ticks see zero
        // bytes.
        val outputBytes = outputFile.length()
        // progressPolicy must be set before the first run. The !! throws if it is null.
        val policy = active.progressPolicy!!
        val now = SystemClock.elapsedRealtime()
        val progress = progressHolder.progress
        // Record the best percent and output size seen so far, then check the task budget and stall timeouts.
        val observation = synchronized(policy) {
            // Observation time never moves backwards. If now is earlier than the stored time, the
            // stored time is used.
            val observedAt = maxOf(policy.lastObservedAt, now)
            policy.lastObservedAt = observedAt
            // The task budget is checked first. With startedAt 0 and taskBudgetMs 600000, an
            // observation at 600000 times out without recording percent or bytes.
            if (observedAt - policy.startedAt >= policy.taskBudgetMs) {
                CompressionProgressPolicy.Observation(null, CompressionProgressPolicy.Timeout.TASK_BUDGET)
            } else {
                // A percent counts only when the state is AVAILABLE and the value is 0..100.
                val percentValid = availability == CompressionProgressPolicy.Availability.AVAILABLE &&
                    progress >= 0 && progress < 101
                policy.percentAvailable = percentValid
                // The percent and byte timestamps move only on a new maximum, so repeated or lower
                // values leave them unchanged.
                if (percentValid && progress > policy.highestPercent) {
                    policy.highestPercent = progress
                    policy.lastPercentAt = observedAt
                }
                if (outputBytes > policy.largestOutputBytes) {
                    policy.largestOutputBytes = outputBytes
                    policy.lastBytesAt = observedAt
                }
                CompressionProgressPolicy.Observation(
                    if (percentValid) (if (progress > 99) 99 else progress) else null,
                    policy.timeoutAt(observedAt)
                )
            }
        }
        val hasPercent = observation.percent != null
        // The stage is logged only when availability flips, not on every tick.
        if (progressAvailable.get() != hasPercent) {
            progressAvailable.set(hasPercent)
            MainActivity.logCompressionStage(context, active, if (hasPercent) "compressing" else "processing",
                if (hasPercent) "progress_available" else "progress_unavailable")
        }
        // On a timeout the key is logged, the export fails, and the task does not reschedule.
        observation.timeout?.let {
            MainActivity.logCompressionStage(context, active, "processing", it.key)
            MainActivity.failExport(active, "compression_timeout"); return
        }
        observation.percent?.let {
            (context as? MainActivity)?.reportCompressionProgress(jobId, generation, it.toDouble(), outputBytes)
        }
        handler.postDelayed(this, 500)
    }
}
