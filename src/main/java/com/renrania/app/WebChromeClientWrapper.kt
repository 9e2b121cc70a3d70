/*
 * Passes most WebChromeClient callbacks to an optional wrapped client, and falls back to the base
 * class when there is none. Full-screen custom views are handled here instead, with their state
 * kept on the activity. onShowCustomView stores the view, its callback and the current system UI
 * flags on the activity. onHideCustomView removes the view, puts the flags back and clears both
 * fields, so the two calls must pair.
 */
package com.renrania.app

import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class WebChromeClientWrapper(private val activity: MainActivity, private val client: WebChromeClient?) : WebChromeClient() {
    /**
     * With a non-null client the forwarded Boolean is never null, so super runs only when client
     * is null.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean = client?.onConsoleMessage(consoleMessage) ?: super.onConsoleMessage(consoleMessage)
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // The forwarded call returns Unit when client is set, so super runs only when there is no
        // client.
        client?.onGeolocationPermissionsShowPrompt(origin, callback) ?: super.onGeolocationPermissionsShowPrompt(origin, callback)
    }
    /**
     * This removes the view from the decor view, reapplies the saved flags, and notifies then
     * clears the callback. With no view shown, the removal and the callback are skipped, but the
     * saved flags are still reapplied.
     */
    override fun onHideCustomView() { activity.contentView?.let { (activity.window.decorView as android.view.ViewGroup).removeView(it) }; activity.contentView = null; activity.window.decorView.systemUiVisibility = activity.savedUiFlags; activity.customViewCallback?.onCustomViewHidden(); activity.customViewCallback = null }
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean = client?.onJsAlert(view, url, message, result) ?: super.onJsAlert(view, url, message, result)
    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean = client?.onJsConfirm(view, url, message, result) ?: super.onJsConfirm(view, url, message, result)
    override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean = client?.onJsPrompt(view, url, message, defaultValue, result) ?: super.onJsPrompt(view, url, message, defaultValue, result)
    override fun onPermissionRequest(request: PermissionRequest) { client?.onPermissionRequest(request) ?: super.onPermissionRequest(request) }
    /**
     * The title goes only to the wrapped client, so nothing happens when there is none.
     */
    override fun onReceivedTitle(view: WebView, title: String) { client?.onReceivedTitle(view, title) }
    override fun onShowCustomView(view: View, cb: CustomViewCallback) {
        // A second request while a view is shown is refused by reporting it hidden at once. The
        // first view stays in place.
        if (activity.contentView != null) { cb.onCustomViewHidden(); return }
        // The flags are saved before the immersive flags below replace them, so onHideCustomView
        // can restore them.
        activity.contentView = view; activity.customViewCallback = cb; activity.savedUiFlags = activity.window.decorView.systemUiVisibility
        (activity.window.decorView as android.view.ViewGroup).addView(view, android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
        // Hides the status and navigation bars and lays content out behind them. IMMERSIVE_STICKY
        // lets swiped-in bars hide again.
        activity.window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
    /**
     * Without a wrapped client this returns false instead of calling the base class.
     */
    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<android.net.Uri>>, fileChooserParams: FileChooserParams): Boolean = client?.onShowFileChooser(webView, filePathCallback, fileChooserParams) ?: false
}
