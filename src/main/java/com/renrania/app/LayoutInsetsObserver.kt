/*
 * Keeps one zero-sized probe view and three listeners tied to a WebView for as long as the
 * observer lives. It must be built on the main thread, and setup finishes by requesting insets and
 * scheduling a first update. Attachment and scheduleUpdate share the scheduled and disposed flags,
 * so a frame callback is posted only when the observer is not disposed and none is already
 * pending. generation tells instances apart, and sequence numbers each payload within one
 * instance.
 */
package com.renrania.app

import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.core.view.ViewCompat

import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

import org.json.JSONObject

// Reports the WebView's layout and window insets to the callback as JSON.
// A zero-sized probe view added to the window's decor view receives the
// window insets; dispose() removes it and publishes an invalid state.
class LayoutInsetsObserver(
    activity: MainActivity,
    @JvmField val webView: WebView,
    @JvmField val callback: (String) -> Unit
) {
    @JvmField val container = activity.window.decorView as ViewGroup

    /**
     * Taken from a counter shared by all instances, so the first observer gets 1, the next 2, and
     * so on.
     */
    @JvmField val generation = nextGeneration.incrementAndGet()
    @JvmField var sequence = 0L
    @JvmField var lastSnapshot = ""

    private val webViewEngine: String

    // Only a short, plain dotted version number is reported.
    private val webViewVersion: String?

    init {
        // getCurrentWebViewPackage exists only from API 26. Older versions, or a thrown exception,
        // give null, which maps to "unknown".
        val webViewPackage: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching { WebView.getCurrentWebViewPackage() }.getOrNull()
        } else {
            null
        }
        webViewEngine = when (webViewPackage?.packageName) {
            "com.android.webview" -> "aosp_webview"
            "com.google.android.webview" -> "google_webview"
            "com.android.chrome" -> "chrome"
            null -> "unknown"
            else -> "other"
        }
        // "120.0.6099.230" is kept (four groups, 14 characters), while "120.0.6099.230-beta" fails
        // the pattern and becomes null.
        webViewVersion = webViewPackage?.versionName
            ?.takeIf { it.length <= 23 && WEBVIEW_VERSION.matcher(it).matches() }
    }

    private val probeView = View(activity).apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
    }

    private val layoutListener = InsetsLayoutListener(this)
    @JvmField val frameCallback = WebViewTaskRunnable(0, this)
    private val attachment = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            scheduleUpdate()
        }

        // Clearing scheduled lets a later attach post again. The invalid payload is skipped after
        // disposal because dispose sends its own.
        override fun onViewDetachedFromWindow(view: View) {
            webView.removeCallbacks(frameCallback)
            scheduled = false
            if (!disposed) {
                publishInvalid()
            }
        }
    }

    @JvmField var scheduled = false
    @JvmField var disposed = false

    init {
        // All the view and listener calls below need the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())

        ViewCompat.setOnApplyWindowInsetsListener(probeView, CallbackAdapter(0, this))
        // Adding the probe to the decor view is what lets it receive the window insets.
        container.addView(probeView, ViewGroup.LayoutParams(0, 0))

        webView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        webView.addOnAttachStateChangeListener(attachment)

        ViewCompat.requestApplyInsets(probeView)
        scheduleUpdate()
    }

    fun dispose() {
        // A repeat call returns here, so each instance sends only one invalid payload from
        // dispose.
        if (disposed) return
        disposed = true

        webView.removeCallbacks(frameCallback)
        webView.removeOnAttachStateChangeListener(attachment)
        // Removing a listener from a dead ViewTreeObserver throws IllegalStateException.
        if (webView.viewTreeObserver.isAlive) {
            webView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
        ViewCompat.setOnApplyWindowInsetsListener(probeView, null)
        container.removeView(probeView)

        publishInvalid()
    }

    fun publishInvalid() {
        lastSnapshot = ""
        val payload = JSONObject()
            .put("generation", generation)
            .put("sequence", ++sequence)
            .put("valid", false)
            .put("left", 0)
            .put("right", 0)
            .put("top", 0)
            .put("bottom", 0)
            .put("width", 0)
            .put("height", 0)
            .toString()
        callback(payload)
    }

    fun scheduleUpdate() {
        // While one frame callback is pending, further calls post nothing.
        if (disposed || scheduled) return
        scheduled = true
        webView.postOnAnimation(frameCallback)
    }

    private companion object {
        /**
         * One to five digits, then up to three more dot-separated groups of the same size.
         */
        val WEBVIEW_VERSION: Pattern = Pattern.compile("""\d{1,5}(?:\.\d{1,5}){0,3}""")
        val nextGeneration = AtomicLong()
    }

}
