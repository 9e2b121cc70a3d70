/*
 * Base activity for the native web view: subclasses override onWebViewCreate and
 * handleBackNavigation, and every instance registers the shared WryLifecycleObserver in onCreate.
 */
package com.renrania.app

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity

/**
 * The activity that hosts the native core's web view. The core creates a RustWebView and hands it
 * over through setWebView, which shows it and passes it to onWebViewCreate.
 */
abstract class WryActivity : ComponentActivity() {
    open val handleBackNavigation: Boolean = true

    open fun onWebViewCreate(webView: WebView) {}

    fun setWebView(webView: RustWebView) {
        // The view becomes the content before the hook runs, so onWebViewCreate sees it already
        // installed.
        setContentView(webView)
        onWebViewCreate(webView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(WryLifecycleObserver.INSTANCE)
    }
}
