package com.renrania.app

import android.os.Handler
import androidx.media3.common.Format
import com.renrania.app.MainActivity.Companion.ActiveExport
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Records the encoder settings chosen for this export and, if the parameters were already flagged
 * as unsupported, hands the failure to the main thread.
 */
internal class EncoderFactoryFunction(
    private val encoderInfo: AtomicReference<JSONObject?>,
    private val orientation: Int,
    private val sourceMetadata: JSONObject?,
    private val compressionParametersUnsupported: AtomicBoolean,
    private val mainHandler: Handler,
    private val active: ActiveExport
) : (Format) -> Unit {
    override fun invoke(settings: Format) {
        val export = active.lifecycle
        encoderInfo.set(
            JSONObject()
                .put("compression_width", settings.width)
                .put("compression_height", settings.height)
                .put("compression_rotation", settings.rotationDegrees)
                .put("compression_fps_milli", (settings.frameRate * 1000).toLong())
                .put("compression_bitrate_bps", settings.averageBitrate)
                .put("compression_quality", orientation)
                .put("compression_metadata_reused", if (sourceMetadata != null) 1 else 0)
        )
        if (compressionParametersUnsupported.get()) {
            // post() returns false when the main looper cannot take the task. The export is then
            // stopped and the latch released here so its waiter does not hang.
            if (!mainHandler.post(ExportRunnable(active, 1))) {
                export.requestStop("compression_parameters_unsupported")
                export.quarantine()
                active.doneLatch.countDown()
            }
        }
    }
}
