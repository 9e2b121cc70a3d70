package com.renrania.host;

import com.renrania.app.Rust;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the native-core stand-in (see NativeCore): Rust's native entry points.
 */
@Implements(Rust.class)
public class ShadowRust {
    /**
     * Robolectric runs these bodies in place of Rust's native methods, so the lifecycle calls
     * reach no native code and are only logged.
     */
    @Implementation
    protected static void create() {
        NativeCore.record("create");
    }

    @Implementation
    protected static void wryCreate() {
        NativeCore.wryCreate();
    }

    @Implementation
    protected static void start() {
        NativeCore.record("start");
    }

    @Implementation
    protected static void resume() {
        NativeCore.record("resume");
    }

    @Implementation
    protected static void pause() {
        NativeCore.record("pause");
    }

    @Implementation
    protected static void stop() {
        NativeCore.record("stop");
    }

    @Implementation
    protected static void onEval(String webViewId, int callbackId, String result) {
        NativeCore.onEval(webViewId, callbackId, result);
    }
}
