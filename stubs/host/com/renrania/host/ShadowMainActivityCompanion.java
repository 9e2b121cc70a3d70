package com.renrania.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the native-core stand-in (see NativeCore): the native methods of MainActivity's companion,
 * which Kotlin callers reach through MainActivity.Companion.
 */
@Implements(className = "com.renrania.app.MainActivity$Companion", isInAndroidSdk = false)
public class ShadowMainActivityCompanion {
    @Implementation
    protected void handleBackgroundAction(String action) {
        NativeCore.handleBackgroundAction(action);
    }

    @Implementation
    protected boolean handleCompressionAction(String jobId, long generation, boolean systemTimeout) {
        return NativeCore.handleCompressionAction(jobId, generation, systemTimeout);
    }
}
