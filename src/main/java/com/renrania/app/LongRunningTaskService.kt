/*
 * Keeps the app in the foreground while file transfers or a compression job are running, and shows
 * one ongoing notification that reports both. Each command sent to onStartCommand either replaces
 * the state fields (ACTION_UPDATE) or comes back from a notification button (pause, resume,
 * cancel) and is passed to MainActivity's static handlers. After every command the notification is
 * rebuilt from the fields, or the service stops itself when neither kind of work is active. A
 * partial wake lock is taken in onCreate and released in onDestroy. The cancel PendingIntent is
 * cached for the job it was built for and replaced whenever that job changes.
 */
package com.renrania.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

class LongRunningTaskService : Service() {
    /**
     * Not reference counted, so the single release in onDestroy frees it no matter how often it
     * was acquired.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Transfer count from the last update; zero or less leaves the transfer text and the
     * pause/resume button out.
     */
    private var activeTransfers = 0
    /**
     * -1 means no compression is running; any value of 0 or more means a job is active, and it is
     * capped at 100 for display.
     */
    private var compressionProgress = -1
    /**
     * "compressing" and "done" show a percentage, "verifying" shows its own text, and any other
     * value shows the generic processing text with an indeterminate bar.
     */
    private var compressionStage = "processing"
    private var transfersPaused = false
    /**
     * Job id and generation from the latest update; both must be present with a positive
     * generation, otherwise null.
     */
    private var compressionJob: Pair<String, Long>? = null
    /**
     * The job that cancelIntent was built for, compared against the current job on each rebuild.
     */
    private var shownJob: Pair<String, Long>? = null
    private var cancelIntent: PendingIntent? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.background_work_channel), NotificationManager.IMPORTANCE_LOW))
        }
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The timeout is 6 * 60 * 60 * 1000 = 21,600,000 ms, so the lock lapses by itself after
        // six hours if onDestroy never runs.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nas-file-manager:background-work")
            .apply {
                setReferenceCounted(false)
                acquire(6 * 60 * 60 * 1000L)
            }
    }

    override fun onDestroy() {
        // Cancelling the PendingIntent stops a lingering notification button from sending it after
        // the service is gone.
        cancelIntent?.cancel()
        cancelIntent = null
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent changes no state; the notification is simply rebuilt from the current
        // fields.
        if (intent != null) when (intent.action) {
            ACTION_PAUSE_TRANSFERS -> {
                // Setting the flag here flips the button label at once, before the next
                // ACTION_UPDATE overwrites it from its extra.
                transfersPaused = true
                MainActivity.handleBackgroundAction("pause_transfers")
            }
            ACTION_RESUME_TRANSFERS -> {
                transfersPaused = false
                MainActivity.handleBackgroundAction("resume_transfers")
            }
            ACTION_CANCEL_COMPRESSION -> {
                val job = intent.getStringExtra(EXTRA_COMPRESSION_JOB)
                val generation = intent.getLongExtra(
                    EXTRA_COMPRESSION_GENERATION,
                    0L,
                )
                // A missing generation extra reads as 0 and is rejected. The intent is remembered
                // only when the handler returns true.
                if (!job.isNullOrBlank() && generation > 0L &&
                    MainActivity.handleCompressionAction(job, generation, false)
                ) {
                    MainActivity.rememberCompressionIntent(job, generation)
                }
            }
            ACTION_UPDATE -> {
                // Each update replaces every field, and a missing extra resets its field to the
                // default (0 transfers, progress -1), so the sender must include the full current
                // state every time.
                activeTransfers = intent.getIntExtra(EXTRA_ACTIVE_TRANSFERS, 0)
                compressionProgress =
                    intent.getIntExtra(EXTRA_COMPRESSION_PROGRESS, -1)
                compressionStage =
                    intent.getStringExtra(EXTRA_COMPRESSION_STAGE) ?: "processing"
                transfersPaused = intent.getBooleanExtra(
                    EXTRA_TRANSFERS_PAUSED,
                    false,
                )
                val job = intent.getStringExtra(EXTRA_COMPRESSION_JOB)
                val generation = intent.getLongExtra(
                    EXTRA_COMPRESSION_GENERATION,
                    0L,
                )
                compressionJob = if (!job.isNullOrBlank() && generation > 0L) {
                    Pair(job, generation)
                } else null
            }
        }
        // Example: 0 transfers and progress -1 stop the service. This also runs after a pause or
        // cancel command when nothing is active.
        if (activeTransfers <= 0 && compressionProgress < 0) {
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY
        }
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply {
                putExtra("nfm_open_transfers", true)
                // CLEAR_TOP with SINGLE_TOP brings an existing activity instance to the front
                // instead of stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        val openIntent = PendingIntent.getActivity(this, 10, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Example: progress 42 in stage "compressing" with 3 paused transfers gives the
        // compressing text, then " · ", then the paused-transfers text.
        val body = buildList {
            if (compressionProgress >= 0) {
                add(
                    when (compressionStage) {
                        "compressing", "done" ->
                            getString(R.string.background_work_compressing, compressionProgress.coerceAtMost(100))
                        "verifying" -> getString(R.string.background_work_verifying)
                        else -> getString(R.string.background_work_processing)
                    },
                )
            }
            if (activeTransfers > 0) {
                add(getString(if (transfersPaused) R.string.background_work_transfers_paused else R.string.background_work_transfers_active, activeTransfers))
            }
        }.joinToString(" \u00b7 ")
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.background_work_title))
            .setContentText(body)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        // A progress bar is shown only while compression runs alone; unknown stages are indeterminate.
        if (compressionProgress >= 0 && activeTransfers == 0) {
            // A progress of 150 displays as 100. The bar is indeterminate unless the stage is
            // "compressing" or "done".
            builder.setProgress(
                100,
                compressionProgress.coerceAtMost(100),
                compressionStage !in setOf("compressing", "done"),
            )
        }

        if (activeTransfers > 0) {
            val action =
                if (transfersPaused) ACTION_RESUME_TRANSFERS else ACTION_PAUSE_TRANSFERS
            val label = getString(
                if (transfersPaused) R.string.background_work_resume else R.string.background_work_pause,
            )
            builder.addAction(
                NotificationCompat.Action(
                    0,
                    label,
                    PendingIntent.getService(
                        this, 11, Intent(this, LongRunningTaskService::class.java).setAction(action),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
                ),
            )
        }
        // A job counts only while progress is 0 or more, so stale job data left after compression
        // ends removes the cancel button and discards the cached intent.
        val activeCompressionJob = compressionJob?.takeIf { compressionProgress >= 0 }
        // The cancel intent belongs to one job; drop it when the shown job changes.
        if (activeCompressionJob != shownJob) {
            cancelIntent?.cancel(); cancelIntent = null; shownJob = activeCompressionJob
        }
        activeCompressionJob?.let { job ->
            val generation = job.second
            if (cancelIntent == null) {
                // The generation is put in the data URI because Intent.filterEquals ignores
                // extras. Without it, FLAG_UPDATE_CURRENT would reuse the PendingIntent of an
                // earlier generation and overwrite its extras.
                cancelIntent = PendingIntent.getService(this, 12,
                    Intent(this, LongRunningTaskService::class.java).setAction(ACTION_CANCEL_COMPRESSION)
                        .setData(Uri.parse("nfm-internal://compression/$generation"))
                        .putExtra(EXTRA_COMPRESSION_JOB, job.first)
                        .putExtra(EXTRA_COMPRESSION_GENERATION, generation),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            builder.addAction(NotificationCompat.Action(0, getString(R.string.background_work_cancel),
                cancelIntent))
        }
        val notification = builder.build()
        // On Android 15 and later the types are combined. Example: 2 transfers with progress 30
        // gives DATA_SYNC or MEDIA_PROCESSING, while 0 transfers with progress 30 gives
        // MEDIA_PROCESSING alone. The fixed id 404 makes each call replace the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val transferType = if (activeTransfers > 0)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
            val type = if (compressionProgress >= 0)
                transferType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
            else
                transferType
            startForeground(404, notification, type)
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q up to Android 14, all foreground types declared in the manifest are used.
            startForeground(404, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
        }
        else startForeground(404, notification)
        return START_NOT_STICKY
    }

    /**
     * Called by the system when a foreground service type reaches its time limit. It sends the
     * current compression job to the handler with true, where the button path passes false, then
     * reports the timeout and stops for this startId.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        MainActivity.currentCompressionJob()?.let { (jobId, generation) ->
            if (MainActivity.handleCompressionAction(jobId, generation, true)) {
                MainActivity.rememberCompressionIntent(jobId, generation)
            }
        }
        MainActivity.handleBackgroundAction("system_timeout")
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(startId)
    }

    companion object {
        private const val CHANNEL_ID = "background_work"
        private const val ACTION_UPDATE = "com.renrania.app.UPDATE_BACKGROUND_WORK"
        private const val ACTION_PAUSE_TRANSFERS = "com.renrania.app.PAUSE_TRANSFERS"
        private const val ACTION_RESUME_TRANSFERS = "com.renrania.app.RESUME_TRANSFERS"
        private const val ACTION_CANCEL_COMPRESSION =
            "com.renrania.app.CANCEL_COMPRESSION"
        private const val EXTRA_COMPRESSION_JOB = "compression_job"
        private const val EXTRA_COMPRESSION_GENERATION =
            "compression_generation"
        private const val EXTRA_COMPRESSION_PROGRESS = "compression_progress"
        private const val EXTRA_COMPRESSION_STAGE = "compression_stage"
        private const val EXTRA_ACTIVE_TRANSFERS = "active_transfers"
        private const val EXTRA_TRANSFERS_PAUSED = "transfers_paused"
        private const val DEFAULT_FLAGS = 0
    }
}
