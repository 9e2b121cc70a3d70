package com.renrania.host;

import com.renrania.app.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Part of the native-core stand-in (see NativeCore): MainActivity's native methods.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    @RealObject
    private MainActivity realActivity;

    @Implementation
    protected void initNativeBridge() {
        NativeCore.initNativeBridge(realActivity);
    }

    /**
     * The answer comes only from NativeCore's sets: a job counts as canceled once
     * handleCompressionAction has accepted it.
     */
    @Implementation
    protected boolean isCompressionCanceled(String jobId, long generation) {
        return NativeCore.isCompressionCanceled(jobId, generation);
    }

    @Implementation
    protected void reportCompressionProgress(String jobId, long generation, double percent, long outputBytes) {
        NativeCore.reportCompressionProgress(jobId, generation, percent, outputBytes);
    }

    @Implementation
    protected void reportCompressionStage(String jobId, long generation, String stage, String detail) {
        NativeCore.reportCompressionStage(jobId, generation, stage, detail);
    }

    @Implementation
    protected void reportLayoutInsets(String json) {
        NativeCore.reportLayoutInsets(json);
    }

    @Implementation
    protected static void handleBackgroundAction(String action) {
        NativeCore.handleBackgroundAction(action);
    }

    @Implementation
    protected static boolean handleCompressionAction(String jobId, long generation, boolean systemTimeout) {
        return NativeCore.handleCompressionAction(jobId, generation, systemTimeout);
    }
}
