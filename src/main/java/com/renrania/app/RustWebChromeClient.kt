/*
 * Connects WebView page requests to Android UI. JavaScript dialogs become AlertDialogs wired to
 * the JsResult, while permission and file chooser requests each store a one-shot listener and then
 * launch an activity result contract. Both launchers are registered while the client is
 * constructed, and ActivityResult registration requires this to happen before the activity is
 * started.
 */
package com.renrania.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Answers the page's alert, confirm and prompt with dialogs, and runs its permission requests and
 * file chooser through activity result launchers. The results come back through CallbackAdapter to
 * permissionListener and activityResultListener.
 */
class RustWebChromeClient(private val activity: WryActivity) : WebChromeClient() {
    interface PermissionListener {
        fun onPermissionResult(granted: Boolean)
    }

    interface ActivityResultListener {
        fun onActivityResult(result: ActivityResult)
    }

    /**
     * Each listener is replaced just before its launch, so a second request made before the first
     * result arrives overwrites the first listener.
     */
    @JvmField var permissionListener: PermissionListener? = null
    @JvmField var activityResultListener: ActivityResultListener? = null

    /**
     * The same adapter class serves both launchers with a different first argument, which is why
     * the callback is cast, unchecked, to each contract's type.
     */
    @Suppress("UNCHECKED_CAST")
    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        CallbackAdapter(0, this) as ActivityResultCallback<Map<String, Boolean>>
    )

    @Suppress("UNCHECKED_CAST")
    private val activityLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        CallbackAdapter(1, this) as ActivityResultCallback<ActivityResult>
    )

    /**
     * Returning true tells WebView that this client completes the JsResult, so the page waits
     * until a button or cancel listener runs.
     */
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, JsDialogClickListener(result, 0))
            .setOnCancelListener(JsDialogCancelListener(result, 0))
            .show()
        return true
    }

    /**
     * Confirm offers OK and Cancel, and dismissing the dialog goes to the cancel listener, so
     * every way out of the dialog reaches a listener holding result.
     */
    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, JsDialogClickListener(result, 1))
            .setNegativeButton(android.R.string.cancel, JsDialogClickListener(result, 2))
            .setOnCancelListener(JsDialogCancelListener(result, 1))
            .show()
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String?,
        result: JsPromptResult
    ): Boolean {
        // setText(null) leaves the field empty, so a missing default shows a blank input; the OK
        // listener receives this EditText along with the result.
        val input = EditText(activity).apply { setText(defaultValue) }
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setView(input)
            .setPositiveButton(android.R.string.ok, PromptConfirmListener(input, result))
            .setNegativeButton(android.R.string.cancel, JsDialogClickListener(result, 2))
            .setOnCancelListener(JsDialogCancelListener(result, 2))
            .show()
        return true
    }

    /**
     * Camera and microphone capture are granted to the page only when Android grants every
     * permission they need.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        // Example: a request for video capture plus protected media maps to just CAMERA; resources
        // with no mapping are dropped instead of failing the request.
        val permissions = request.resources.mapNotNull {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                else -> null
            }
        }
        // A request that contains nothing mappable is denied without asking the user.
        if (permissions.isEmpty()) {
            request.deny()
            return
        }
        permissionListener = object : PermissionListener {
            override fun onPermissionResult(granted: Boolean) {
                // On a grant the page receives every resource it asked for, including any that had
                // no Android permission mapped.
                if (granted) request.grant(request.resources) else request.deny()
            }
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        activityResultListener = object : ActivityResultListener {
            override fun onActivityResult(result: ActivityResult) {
                // A canceled chooser leaves data null and the callback still receives null, which
                // WebView expects for a chooser that returns no files.
                val data = result.data?.takeIf { result.resultCode == Activity.RESULT_OK }
                val clip = data?.clipData
                // Several picked files arrive as clipData, which takes priority over data; a
                // single file arrives as data.data. Example: three picks produce an array of three
                // URIs.
                filePathCallback.onReceiveValue(
                    if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri } else data?.data?.let { arrayOf(it) }
                )
            }
        }
        activityLauncher.launch(fileChooserParams.createIntent())
        return true
    }
}
