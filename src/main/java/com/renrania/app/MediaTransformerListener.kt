/*
 * Checks and finishes a transformer export once encoding completes: it moves the export from
 * ENCODING to VERIFYING, inspects the output file, and then either marks the export succeeded or
 * fails it with a reason. Any result besides success goes through MainActivity, either failExport
 * or releaseExport.
 */
package com.renrania.app

import android.content.Context
import android.os.SystemClock
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.renrania.app.MainActivity.Companion.ActiveExport
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class MediaTransformerListener(
    private val parametersUnsupported: AtomicBoolean,
    private val active: ActiveExport,
    private val encoderName: AtomicReference<Any?>,
    private val context: Context,
    private val outputFile: File,
    private val outputPath: String,
    private val encodingPlan: CompressionEncodingPlan,
    private val sourceProbe: CompressionMediaProbe,
    private val jobId: String,
    private val generation: Long
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, result: ExportResult) {
        // If the encoder-settings step flagged the parameters as unsupported, the export fails
        // here before any verification starts.
        if (parametersUnsupported.get()) { MainActivity.failExport(active, "compression_parameters_unsupported"); return }
        val lifecycle = active.lifecycle
        // Only an export that is still encoding may move on to verification.
        val beginVerification = synchronized(lifecycle) {
            if (lifecycle.phase == CompressionLifecycle.Phase.ENCODING) {
                lifecycle.phase = CompressionLifecycle.Phase.VERIFYING
                true
            } else false
        }
        // If the phase has already left ENCODING, for example after a stop, the export is only
        // released and not verified.
        if (!beginVerification) { MainActivity.releaseExport(active); return }
        encoderName.set(result.videoEncoderName)
        // The inspection deadline below is this timestamp plus 10000 ms.
        active.lastProgressAt.set(SystemClock.elapsedRealtime())
        MainActivity.logCompressionStage(context, active, "verifying", "output_verification")
        try {
            if (!outputFile.isFile || outputFile.length() <= 0L) throw IllegalStateException("compression_video_verify")
            val outputProbe = CompressionMediaInspector.inspectMedia(
                outputPath, false,
                active.lastProgressAt.get() + 10000L,
                VerifyingPhaseFunction(active)
            )
            val video = outputProbe.video
            // Rotation is brought into 0..359 even when negative: -90 gives (-90 + 360) % 360 =
            // 270.
            val rotation = (video.rotationDegrees % 360 + 360) % 360
            // For 90 or 270 the stored sides are swapped before the comparison with the plan, so a
            // stored 1920x1080 rotated 90 counts as 1080x1920.
            val actualWidth = if (rotation == 90 || rotation == 270) video.height else video.width
            val actualHeight = if (rotation == 90 || rotation == 270) video.width else video.height
            val outputFailure = when {
                actualWidth != encodingPlan.width || actualHeight != encodingPlan.height ->
                    "compression_parameters_unsupported"
                else -> CompressionMediaPolicy.verifyCompressedMedia(sourceProbe, outputProbe)
            }
            outputFailure?.let { throw CompressionInspectionFailure(it) }
            // markSucceeded returning false means the lifecycle has moved on, so the export is
            // released and the latch is left alone. Only success reports 100 percent.
            if (active.lifecycle.markSucceeded()) {
                (context as? MainActivity)?.reportCompressionProgress(jobId, generation, 100.0, outputFile.length())
                active.doneLatch.countDown()
            } else MainActivity.releaseExport(active)
        } catch (e: CompressionInspectionFailure) {
            MainActivity.failExport(active, e.reason)
        } catch (e: Throwable) {
            MainActivity.failExport(active, "compression_video_verify")
        }
    }
}
