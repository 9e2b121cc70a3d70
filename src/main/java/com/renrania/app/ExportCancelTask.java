/*
 * Runnable that runs one of two export teardown steps chosen by kind. Kind 0 calls b() on the
 * export's transformer when one is set, marks the export finished, deletes the output file, logs
 * cancel_complete and releases completionLatch. Any other kind asks the export's handler thread,
 * if present, to quit safely.
 */
package com.renrania.app;

import android.os.HandlerThread;
import android.util.Log;

import e1.x0_2;

public final class ExportCancelTask implements Runnable {
    public final int kind;
    public final MainActivity.Companion.ActiveExport export;

    public ExportCancelTask(MainActivity.Companion.ActiveExport activeExport, int i) {
        this.kind = i;
        this.export = activeExport;
    }

    @Override
    public final void run() {
        int i = this.kind;
        MainActivity.Companion.ActiveExport activeExport = this.export;
        switch (i) {
            case 0:
                x0_2 transformer = activeExport.transformer;
                if (transformer != null) {
                    transformer.b();
                }
                // finished is set before the latch is counted down, so a thread released from
                // completionLatch sees it as true.
                activeExport.finished.set(true);
                activeExport.outputFile.delete();
                Log.i("MainActivity", "[compress:" + activeExport.jobId + "] cancel_complete");
                activeExport.completionLatch.countDown();
                return;
            default:
                HandlerThread handlerThread = activeExport.handlerThread;
                if (handlerThread != null) {
                    // quitSafely lets messages that are already due run before the looper stops.
                    handlerThread.quitSafely();
                    return;
                }
                return;
        }
    }
}
