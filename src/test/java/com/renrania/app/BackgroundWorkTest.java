/*
 * Robolectric tests of the background work notification. Each test calls
 * MainActivity.updateBackgroundWork, passes the resulting service intent to a
 * LongRunningTaskService, and inspects the foreground notification that service posts. A
 * notification action is fired by replaying its PendingIntent's saved intent into the same
 * service, and NativeCore records what the core was told. State on MainActivity.Companion outlives
 * a single test, so setUp and tearDown reset it.
 */
package com.renrania.app;

import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
import static android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.renrania.app.MainActivity.Companion.ActiveExport;
import com.renrania.host.NativeCore;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import kotlin.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    /**
     * Short alias for the Kotlin companion, whose holders keep state that is shared across
     * activities.
     */
    private static final MainActivity.Companion MAIN = MainActivity.Companion;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowApplication app;
    /**
     * Built by deliver on the first intent and then reused, so later intents reach the same
     * service instance.
     */
    private ServiceController<LongRunningTaskService> service;
    /**
     * Incremented for each delivered command, so every startCommand gets a new start id that
     * getStopSelfId can be compared with.
     */
    private int startId;

    @Before
    public void setUp() {
        // The core stub and the companion's flags are reset before the activity is built, so
        // nothing from an earlier test carries over.
        NativeCore.reset();
        MAIN.getNotificationPermissionRequested().set(false);
        MAIN.getRememberedCompressionIntent().set(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = shadowOf(activity.getApplication());
        // Cleared so that getNextStartedService returns only services started by this test's
        // updates.
        app.clearStartedServices();
    }

    @After
    public void tearDown() {
        // The active export is static; leaving it set would give the next test a Cancel action it
        // never started.
        MAIN.getActiveExport().set(null);
    }

    @Test
    public void showsUpdatesAndStopsTheNotification() {
        // Two transfers with progress -1 show the count text, no progress bar (max 0) and a Pause
        // action.
        Notification shown = update(2, -1, false);
        assertEquals(404, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("background_work", shown.getChannelId());
        assertEquals("Background work", activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("background_work").getName().toString());
        assertEquals(0x7f0d0000, shown.getSmallIcon().getResId());
        assertEquals("Working in the background", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 transfers running", text(shown));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Pause", shown.actions[0].title.toString());
        assertEquals(0, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The first update also requests the notification permission, using request code 1001.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // With no active export, a percent still fills the bar but the bar stays indeterminate,
        // and with zero transfers there is no Pause action.
        Notification updated = update(0, 40, false);
        assertEquals("Processing video…", text(updated));
        assertEquals(40, updated.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(updated.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals(0, actions(updated));

        // Zero transfers with no percent stop the service instead of starting it.
        activity.updateBackgroundWork(0, -1, false);
        assertEquals(LongRunningTaskService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertNull(app.getNextStartedService());

        // The permission is asked once per process, not again from another activity.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        other.updateBackgroundWork(1, -1, false);
        assertNull(shadowOf(other).getLastRequestedPermission());
    }

    @Test
    public void pauseAndResumeActionsTellTheCore() {
        Notification shown = update(3, -1, false);
        // Each fired action goes back into the service; the next notification switches between
        // Pause and Resume, and the action is added to NativeCore.backgroundActions.
        Notification paused = fire(shown.actions[0].actionIntent);
        assertEquals("3 transfers paused", text(paused));
        assertEquals("Resume", paused.actions[0].title.toString());
        Notification resumed = fire(paused.actions[0].actionIntent);
        assertEquals("3 transfers running", text(resumed));
        assertEquals(Arrays.asList("pause_transfers", "resume_transfers"), NativeCore.backgroundActions);
    }

    @Test
    public void cancelActionHandsTheJobToTheCore() {
        startExport("job-7", 3);
        // Once an export is active, Cancel takes the place of Pause; firing it sends
        // handleCompressionAction with the job and generation, and that pair is remembered.
        Notification shown = update(0, 10, false);
        assertEquals("Cancel", shown.actions[0].title.toString());
        fire(shown.actions[0].actionIntent);
        assertTrue(NativeCore.log.contains("handleCompressionAction job-7 3 timeout=false accepted=true"));
        assertEquals(new Pair<>("job-7", 3L), MAIN.getRememberedCompressionIntent().get());

        // A job the core never heard of is refused and not remembered.
        MAIN.getRememberedCompressionIntent().set(null);
        // Set directly, without startExport, so no progress report ever told the core about this
        // job.
        MAIN.getActiveExport().set(new ActiveExport("job-8", 1, new File("out.mp4")));
        fire(update(0, 10, false).actions[0].actionIntent);
        assertTrue(NativeCore.log.contains("handleCompressionAction job-8 1 timeout=false accepted=false"));
        assertNull(MAIN.getRememberedCompressionIntent().get());
    }

    @Test
    public void systemTimeoutCancelsTheJobAndStops() {
        startExport("job-9", 2);
        update(1, 50, false);
        // A media processing timeout cancels the job with timeout=true, reports system_timeout,
        // and removes the notification while stopping with the latest start id.
        service.get().onTimeout(startId, FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING);
        assertTrue(NativeCore.log.contains("handleCompressionAction job-9 2 timeout=true accepted=true"));
        assertEquals(new Pair<>("job-9", 2L), MAIN.getRememberedCompressionIntent().get());
        assertEquals(Collections.singletonList("system_timeout"), NativeCore.backgroundActions);
        ShadowService shadow = shadowOf(service.get());
        assertTrue(shadow.isForegroundStopped() && shadow.getNotificationShouldRemoved());
        assertEquals(startId, shadow.getStopSelfId());
    }

    @Test
    public void textProgressAndTypeFollowTheStage() {
        ActiveExport export = startExport("job-1", 1);
        export.lifecycle.beginEncoding();
        export.setProgressPolicy(new CompressionProgressPolicy(0, 1));
        export.getProgressPolicy().percentAvailable = true;
        // While the export is encoding and its policy reports a known percent, the text starts
        // with that percent and the service type combines data sync with media processing.
        Notification both = update(2, 40, false);
        assertEquals("Compressing video 40% · 2 transfers running", text(both));
        assertEquals(0, both.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(FOREGROUND_SERVICE_TYPE_DATA_SYNC | FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING,
                service.get().getForegroundServiceType());

        // Example: 130 is capped to 100 in both the text and the bar, the bar becomes determinate,
        // and with no transfers only the media processing type remains.
        Notification capped = update(0, 130, false);
        assertEquals("Compressing video 100%", text(capped));
        assertEquals(100, capped.extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(capped.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING, service.get().getForegroundServiceType());

        export.lifecycle.phase = CompressionLifecycle.Phase.VERIFYING;
        // In VERIFYING the stage text is followed by the paused count; an update with progress -1
        // then drops the media processing type even though verification is under way.
        assertEquals("Verifying video… · 1 transfers paused", text(update(1, 100, true)));
        update(1, -1, false);
        assertEquals(FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());

        // A finished job is no longer offered for cancel.
        export.lifecycle.phase = CompressionLifecycle.Phase.SUCCEEDED;
        Notification done = update(0, 100, false);
        assertEquals("Compressing video 100%", text(done));
        assertEquals(0, actions(done));
    }

    @Test
    public void cancelIntentIsKeptPerJob() {
        startExport("job-1", 1);
        PendingIntent first = update(0, 10, false).actions[0].actionIntent;
        // Repeated updates for the same job reuse one PendingIntent; a new generation cancels the
        // old one, and the new intent's data ends in that generation.
        assertSame(first, update(0, 20, false).actions[0].actionIntent);
        startExport("job-1", 2);
        PendingIntent second = update(0, 5, false).actions[0].actionIntent;
        assertTrue(shadowOf(first).isCanceled());
        assertEquals("nfm-internal://compression/2", shadowOf(second).getSavedIntent().getDataString());
        // Clearing the active export removes the action and cancels the last PendingIntent.
        MAIN.getActiveExport().set(null);
        assertEquals(0, actions(update(0, 5, false)));
        assertTrue(shadowOf(second).isCanceled());
    }

    @Test
    public void tapOpensTheTransfersPage() {
        // The content intent opens MainActivity; delivering it as a new intent and idling the main
        // looper makes the page run switchToTransfersPage().
        Intent open = shadowOf(update(1, -1, false).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(NativeCore.webView).getLastEvaluatedJavascript().contains("switchToTransfersPage()"));
    }

    /**
     * Makes this export the active one, which adds a Cancel action to later notifications.
     */
    private ActiveExport startExport(String jobId, long generation) {
        ActiveExport export = new ActiveExport(jobId, generation, new File(activity.getCacheDir(), "out.mp4"));
        MAIN.getActiveExport().set(export);
        // The core hears of the job through a progress report, as during a real export.
        activity.reportCompressionProgress(jobId, generation, 1.0, 0L);
        return export;
    }

    /**
     * Depends on the update having started the service; an update that stops it leaves no intent
     * to deliver.
     */
    private Notification update(int transfers, int progress, boolean paused) {
        activity.updateBackgroundWork(transfers, progress, paused);
        return deliver(app.getNextStartedService());
    }

    private Notification fire(PendingIntent action) {
        return deliver(shadowOf(action).getSavedIntent());
    }

    /**
     * Checks that the intent targets LongRunningTaskService, then runs it as a new start command
     * so that the posted notification can be read back.
     */
    private Notification deliver(Intent intent) {
        assertEquals(LongRunningTaskService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(LongRunningTaskService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++startId);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /**
     * A notification with no actions has a null array, which counts as zero here.
     */
    private static int actions(Notification notification) {
        return notification.actions == null ? 0 : notification.actions.length;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
