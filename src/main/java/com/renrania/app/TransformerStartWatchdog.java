/*
 * Times out a transformer start that has not returned. It acts only while the export is not yet
 * marked closed and only the first time it runs. It then records a TimeoutException as the failure
 * unless one is already set, logs and reports an error stage, deletes the temporary file and
 * releases the latch.
 */
package com.renrania.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class TransformerStartWatchdog implements Runnable {
    public final MainActivity.Companion.ActiveExport export;
    public final AtomicBoolean watchdogFired;
    public final AtomicReference failure;
    public final String jobId;
    public final Context context;
    public final File tempFile;
    public final CountDownLatch latch;

    public TransformerStartWatchdog(MainActivity.Companion.ActiveExport activeExport, AtomicBoolean atomicBoolean,
            AtomicReference atomicReference, String str, Context context, File file, CountDownLatch countDownLatch) {
        this.export = activeExport;
        this.watchdogFired = atomicBoolean;
        this.failure = atomicReference;
        this.jobId = str;
        this.context = context;
        this.tempFile = file;
        this.latch = countDownLatch;
    }

    @Override
    public final void run() {
        // closed is set by VideoCompressTask right after start returns, so a late watchdog does
        // nothing. The compareAndSet on watchdogFired lets the body run at most once even if run
        // is called again.
        if (!this.export.closed.get() && this.watchdogFired.compareAndSet(false, true)) {
            TimeoutException timeoutException = new TimeoutException("Transformer.start did not return within 15 seconds");
            // This loop stores the timeout only while failure is null. If another thread recorded
            // a failure first, get() is non-null, the loop exits and the earlier error is kept.
            do {
            } while (!this.failure.compareAndSet(null, timeoutException) && this.failure.get() == null);
            Log.e("MainActivity", "[compress:" + this.jobId + "] transformer_start_watchdog_timeout");
            MainActivity.Companion.reportStage(this.context, this.export, "error", "transformer_start_watchdog_timeout");
            this.tempFile.delete();
            // The temp file is deleted before the latch is released, so the waiter never finds it
            // half-written.
            this.latch.countDown();
        }
    }
}
