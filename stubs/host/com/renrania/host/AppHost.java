/*
 * Builds MainActivity, idles the looper, prints the web view's id and URL, then ends the lifecycle
 * and prints NativeCore.log.
 */
package com.renrania.host;

import com.renrania.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host here, Robolectric: MainActivity goes through its whole lifecycle with
 * the native-core stand-in (NativeCore), and the run prints what the app did and what the core was
 * told. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() {
        NativeCore.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ShadowWebView webView = shadowOf(NativeCore.webView);
        System.out.println("[host] web view " + NativeCore.webView.viewId + " loaded " + webView.getLastLoadedUrl());
        controller.pause().stop().destroy();
        System.out.println("[host] the core was told, in order: " + NativeCore.log);
    }
}
