/*
 * Builds and starts a video compression job and reports each stage through
 * MainActivity.Companion.reportStage. It derives an H.264 bitrate from the requested size and
 * quality, then configures a transformer builder with that encoder setting, the handler thread's
 * looper, a listener sharing this task's state, and the video/avc and audio/mp4a-latm types. After
 * start returns, it marks the export closed, stores the applied settings and posts a poller on the
 * handler. A cancel before start, or any exception, sets done and releases the latch. An exception
 * is also recorded in failure unless a failure is already there.
 */
package com.renrania.app;

import D2.s_2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import e1.E0_2;
import e1.I_2;
import e1.u_2;
import e1.v0_2;
import e1.x0_2;

import f0.A_2;
import f0.B_2;
import f0.E_2;
import f0.H_2;
import f0.K_2;
import f0.w_2;
import f0.y_2;
import f0.z_2;

import i0.C_2;
import i0.G_2;
import i0.o_2;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import m0.a0_2;

import org.json.JSONObject;

import s1.h0_2;

import v2.D_2;
import v2.N_2;
import v2.l0_2;

public final class VideoCompressTask implements Runnable {
    public final Context context;
    public final MainActivity.Companion.ActiveExport export;
    public final int height;
    public final int width;
    public final int fps;
    public final int qualityLevel;
    public final double keyFrameInterval;
    public final String jobId;
    public final HandlerThread thread;
    public final AtomicBoolean cancelled;
    public final AtomicBoolean done;
    public final CountDownLatch latch;
    public final String input;
    public final JSONObject sourceMetadata;
    public final String output;
    public final Handler handler;
    public final AtomicReference failure;
    public final AtomicReference transformerRef;
    public final File tempFile;

    public VideoCompressTask(Context context, MainActivity.Companion.ActiveExport activeExport, int i, int i2, int i3,
            int i4, double d, String str, HandlerThread handlerThread, AtomicBoolean atomicBoolean,
            AtomicBoolean atomicBoolean2, CountDownLatch countDownLatch, String str2, JSONObject jSONObject, String str3,
            Handler handler, AtomicReference atomicReference, AtomicReference atomicReference2, File file) {
        this.context = context;
        this.export = activeExport;
        this.width = i;
        this.height = i2;
        this.fps = i3;
        this.qualityLevel = i4;
        this.keyFrameInterval = d;
        this.jobId = str;
        this.thread = handlerThread;
        this.cancelled = atomicBoolean;
        this.done = atomicBoolean2;
        this.latch = countDownLatch;
        this.input = str2;
        this.sourceMetadata = jSONObject;
        this.output = str3;
        this.handler = handler;
        this.failure = atomicReference;
        this.transformerRef = atomicReference2;
        this.tempFile = file;
    }

    @Override
    public final void run() {
        // s_2.k fills the first effect slot of I_2. It is also the video effect list when no
        // resize is applied.
        s_2 emptyEffects = s_2.k;
        try {
            MainActivity.Companion companion = MainActivity.Companion;
            companion.reportStage(this.context, this.export, "starting_encoder", "video_encoder_settings_start");
            int width = this.width;
            // Non-positive sizes become 0, which later means no resize and, for the bitrate only,
            // an assumed 1920x1080.
            if (width <= 0) {
                width = 0;
            }
            int height = this.height;
            if (height <= 0) {
                height = 0;
            }
            int targetWidth = width > 0 ? width : 1920;
            int targetHeight = height > 0 ? height : 1080;
            int baseBitrate;
            // Base bitrate in kbps is 3500 for quality 0, 8500 for quality 2 and 5500 for any
            // other value. The floor is 1200 for quality 0 and 1800 otherwise.
            if (this.qualityLevel != 0) {
                baseBitrate = this.qualityLevel != 2 ? 5500 : 8500;
            } else {
                baseBitrate = 3500;
            }
            int minBitrate = this.qualityLevel == 0 ? 1200 : 1800;
            // Scale the base bitrate (kbps) by the output pixel count relative to 1920x1080
            int scaledBitrate = (int) (baseBitrate * ((double) targetHeight * targetWidth / 2.0736E06));
            // Example: quality 1 at 1280x720 gives 5500 × 921600 / 2073600 ≈ 2444 kbps, which is
            // above the 1800 floor, so 2444000 bps. Quality 0 at 640x360 gives about 388 kbps,
            // which is raised to 1200 kbps.
            int bitrate = Math.max(scaledBitrate, minBitrate) * 1000;
            // bitrate and keyFrameInterval, narrowed to float, are the only computed arguments.
            // The rest are fixed.
            E0_2 encoderSettings = new E0_2(bitrate, 1, -1, -1, (float) this.keyFrameInterval, -1, -1, -1L, 0, -1,
                    -1);
            Log.i("MainActivity", "[compress:" + this.jobId + "] video_encoder_settings_complete");
            u_2 encoderFactoryBuilder = new u_2(this.context);
            encoderFactoryBuilder.m = encoderSettings;
            u_2 encoderFactory = new u_2(encoderFactoryBuilder);
            companion.reportStage(this.context, this.export, "starting_encoder", "transformer_build_start");
            v0_2 transformerBuilder = new v0_2(this.context);
            Looper looper = this.thread.getLooper();
            // The builder takes the handler thread's looper. The listener set is then rebuilt with
            // the same state but bound to that looper and its thread. getLooper returns null if
            // the thread is not running.
            transformerBuilder.n = looper;
            o_2 listenerSet = transformerBuilder.i;
            C_2 listenerState = listenerSet.a;
            i0.m_2 listenerHandle = listenerSet.d;
            D1.f_2.y(listenerState != null || listenerHandle == null);
            transformerBuilder.i = new o_2(listenerSet.e, looper, looper.getThread(), listenerState, listenerHandle,
                    listenerSet.j);
            // Each MIME string passes through K_2.h and a type check before it is stored on the
            // builder.
            String videoMimeType = K_2.h("video/avc");
            D1.f_2.l(K_2.g(videoMimeType), "Not a video MIME type: %s", videoMimeType);
            transformerBuilder.c = videoMimeType;
            String audioMimeType = K_2.h("audio/mp4a-latm");
            D1.f_2.l(K_2.e(audioMimeType), "Not an audio MIME type: %s", audioMimeType);
            transformerBuilder.b = audioMimeType;
            transformerBuilder.l = encoderFactory;
            // The listener is given the same done flag, latch, failure reference, temp file and
            // export that this task and the watchdog use.
            MainActivity$Companion$compressVideo$task$1$transformer$1 transformerListener = new MainActivity$Companion$compressVideo$task$1$transformer$1(this.transformerRef, this.jobId, this.done, this.context, this.tempFile, this.latch, this.failure, this.export);
            transformerBuilder.i.a(transformerListener);
            x0_2 transformer = transformerBuilder.a();
            // The transformer is stored on the export before start, so ExportCancelTask and
            // UiActionTask kind 0 can reach it.
            this.export.transformer = transformer;
            companion.reportStage(this.context, this.export, "starting_encoder", "transformer_build_complete");
            // A cancel that arrived during the build ends the job here without starting. done and
            // the latch are set so the waiter returns.
            if (this.cancelled.get()) {
                this.done.set(true);
                this.latch.countDown();
                return;
            }
            w_2 clippingBuilder = new w_2();
            D_2 defaultMap = N_2.l;
            l0_2 defaultList = l0_2.o;
            List list = Collections.EMPTY_LIST;
            l0_2 emptyList = l0_2.o;
            z_2 liveBuilder = new z_2();
            f0.C_2 requestMetadata = f0.C_2.a;
            Uri fromFile = Uri.fromFile(new File(this.input));
            H_2 mediaMetadata = H_2.B;
            B_2 localConfiguration = fromFile != null
                    ? new B_2(fromFile, null, null, list, emptyList, -9223372036854775807L) : null;
            E_2 mediaItem = new E_2("", new y_2(clippingBuilder), localConfiguration, new A_2(liveBuilder),
                    mediaMetadata, requestMetadata);
            // Resize only when an explicit size differs from both the coded and the display size of the source
            boolean resize;
            // Example: a 1280x720 request with source 1920x1080 and display 1080x1920 resizes,
            // while a 1080x1920 request matches the display size and doesn't. Without metadata any
            // explicit size resizes. A missing width or height never does.
            if (width > 0 && height > 0) {
                JSONObject jSONObject = this.sourceMetadata;
                if (jSONObject != null) {
                    int sourceWidth = jSONObject.optInt("width");
                    int sourceHeight = jSONObject.optInt("height");
                    int displayWidth = jSONObject.optInt("display_width");
                    int displayHeight = jSONObject.optInt("display_height");
                    if (width == sourceWidth && height == sourceHeight
                            || width == displayWidth && height == displayHeight) {
                        resize = false;
                    } else {
                        resize = true;
                    }
                } else {
                    resize = true;
                }
            } else {
                resize = false;
            }
            // A resize adds one video effect, built by a0_2.f from the requested width and height.
            List videoEffects = resize ? h0_2.z(a0_2.f(width, height)) : emptyEffects;
            e1.A_2 editedItemBuilder = new e1.A_2();
            editedItemBuilder.a = mediaItem;
            editedItemBuilder.d = localConfiguration == null ? -9223372036854775807L : G_2.x(localConfiguration.e);
            // e keeps this fixed value unless fps is positive, and the applied string then logs
            // fps as source.
            editedItemBuilder.e = -2147483647;
            editedItemBuilder.f = I_2.c;
            editedItemBuilder.g = g0.w_2.a;
            editedItemBuilder.h = emptyList;
            editedItemBuilder.f = new I_2(emptyEffects, videoEffects);
            int fps = this.fps;
            if (fps > 0) {
                D1.f_2.i(fps > 0);
                editedItemBuilder.e = fps;
            }
            // Only bitrate, size, fps, keyint and presentation (the resize flag) vary in this
            // summary. The other fields are fixed text.
            String applied = "applied={mime=video/avc,audio=audio/mp4a-latm,bitrate=" + bitrate + ",size=" + width + 'x' + height + ",fps=" + (fps > 0 ? Integer.valueOf(fps) : "source") + ",keyint=" + this.keyFrameInterval + ",bitrate_mode=vbr,entropy=cavlc,max_b_frames=0,presentation=" + resize + ",looper=dedicated}";
            this.export.encoderState.set(applied);
            Log.i("MainActivity", "[compress:" + this.jobId + "] transformer_start_call " + applied);
            companion.reportStage(this.context, this.export, "starting_encoder", "transformer_start_call");
            // If this call hasn't returned when TransformerStartWatchdog runs, the watchdog
            // records a timeout, because closed is still false.
            transformer.e(new e1.B_2(editedItemBuilder), this.output);
            // Setting closed only after e returns is what turns the watchdog into a no-op.
            this.export.closed.set(true);
            Log.i("MainActivity", "[compress:" + this.jobId + "] transformer_start_returned");
            companion.reportStage(this.context, this.export, "compressing", "transformer_started");
            // mainActivity is null when the context isn't a MainActivity, and the poller receives
            // it either way.
            MainActivity mainActivity = this.context instanceof MainActivity ? (MainActivity) this.context : null;
            C1.j_2 progressState = new C1.j_2();
            // The first poll runs 500 ms after start, on this task's handler.
            this.handler.postDelayed(new MainActivity$Companion$compressVideo$task$1$poller$1(this.done, transformer,
                    progressState, this.export, this.jobId, this.context, mainActivity, this.tempFile, this.failure,
                    this.latch, this.handler), 500L);
        } catch (Throwable e) {
            Log.e("MainActivity", "[compress:" + this.jobId + "] failed_before_start");
            // e is stored only if no failure is recorded yet, so an earlier error such as a
            // watchdog timeout is kept.
            while (!this.failure.compareAndSet(null, e) && this.failure.get() == null) {
            }
            MainActivity.Companion.reportStage(this.context, this.export, "error", "failed_before_start");
            // done is set before the latch is released, so a thread released from the latch sees
            // it as true.
            this.done.set(true);
            this.latch.countDown();
        }
    }
}
