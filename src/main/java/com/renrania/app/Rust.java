/*
 * Declares the JNI entry points of the native core: lifecycle calls, plus onEval, which hands a
 * script result back keyed by web view id and callback id.
 */
package com.renrania.app;

/**
 * Entry points into the native core, which implements them.
 */
public final class Rust {
    private Rust() {
    }

    public static native void create();

    public static native void wryCreate();

    public static native void start();

    public static native void resume();

    public static native void pause();

    public static native void stop();

    public static native void onEval(String webViewId, int callbackId, String result);
}
