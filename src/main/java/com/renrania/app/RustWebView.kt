/*
 * Sets up a WebView for the native core with JavaScript and DOM storage enabled and a
 * RustWebChromeClient, and queues page loads and script runs with post so they run on the view's
 * thread.
 */
package com.renrania.app

import android.content.Context
import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * The web view the native core creates. The core calls the *MainThread and evalScript entry points
 * from its own threads, so each posts its work to the main thread.
 */
class RustWebView(context: Context, @JvmField val viewId: String) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // The cast requires the view to be built with a WryActivity as its context; any other
        // context throws ClassCastException.
        webChromeClient = RustWebChromeClient(context as WryActivity)
    }

    fun loadUrlMainThread(url: String) {
        post(RustWebViewLoader(this, url, 1))
    }

    fun loadHTMLMainThread(html: String) {
        post(RustWebViewLoader(this, html, 0))
    }

    /**
     * The result reaches the core through Rust.onEval with this view's id and the callback id.
     */
    @Suppress("UNCHECKED_CAST")
    fun evalScript(callbackId: Int, script: String) {
        post { evaluateJavascript(script, EvalCallback(this, callbackId) as ValueCallback<String>) }
    }
}
