package com.renrania.app

import android.os.Handler
import androidx.media3.common.Format
import com.renrania.app.MainActivity.Companion.ActiveExport
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Records the encoder settings chosen for this export and, if the parameters were already flagged
 * as unsupported, hands the failure to the export's handler thread.
 */
internal class EncoderFactoryFunction(
    private val parameters: AtomicReference<JSONObject?>,
    private val quality: Int,
    private val sourceMetadata: JSONObject?,
    private val compressionParametersUnsupported: AtomicBoolean,
    private val handler: Handler,
    private val active: ActiveExport
) : (Format) -> Unit {
    override fun invoke(format: Format) {
        val lifecycle = active.lifecycle
        parameters.set(
            JSONObject()
                .put("compression_width", format.width)
                .put("compression_height", format.height)
                .put("compression_rotation", format.rotationDegrees)
                .put("compression_fps_milli", (format.frameRate * 1000).toLong())
                .put("compression_bitrate_bps", format.averageBitrate)
                .put("compression_quality", quality)
                .put("compression_metadata_reused", if (sourceMetadata != null) 1 else 0)
        )
        if (compressionParametersUnsupported.get()) {
            // post() returns false when the handler's looper cannot take the task. The export is
            // then stopped and the latch released here so its waiter does not hang.
            if (!handler.post(ExportRunnable(active, 1))) {
                lifecycle.requestStop("compression_parameters_unsupported")
                lifecycle.quarantine()
                active.doneLatch.countDown()
            }
        }
    }
}
