/*
 * Connects the Tauri WebView host and its native core to Android services. It saves incoming
 * shares into a cache inbox with a JSON manifest, copies and inspects content URIs, opens the
 * share sheet for local files and keeps passwords as AES-GCM ciphertexts under an AndroidKeyStore
 * key. Video compression uses one process-wide ActiveExport slot. compressVideo claims the slot,
 * posts a CompressionTask to its own HandlerThread and polls awaitCompression until the run's
 * lifecycle stops; the slot is released only once that lifecycle is terminal. updateBackgroundWork
 * starts or stops LongRunningTaskService from transfer and compression state, and
 * queryProcessEvidence reports recent process exits.
 */
package com.renrania.app

import android.Manifest
import android.app.ActivityManager
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileInputStream
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : TauriActivity() {
  /**
   * Opened on first use by the credential methods. It holds only the Base64 payloads written by
   * saveCredential, under keys built by credentialPrefKey.
   */
  val credentialPrefs = lazy {
    getSharedPreferences("nfm_secure_credentials", MODE_PRIVATE)
  }
  // The full-screen custom view; its setter must not take the JVM name of Activity.setContentView.
  @set:JvmName("setFullscreenContentView") var contentView: View? = null
  /**
   * Set in onWebViewCreate. While it is still null, onNewIntent cannot run the open-transfers
   * script.
   */
  var webView: WebView? = null
  /**
   * Replaced each time a WebView is created and disposed in onDestroy. Its callback forwards inset
   * JSON to the native reportLayoutInsets.
   */
  var layoutInsetsObserver: LayoutInsetsObserver? = null
  var customViewCallback: WebChromeClient.CustomViewCallback? = null
  var savedUiFlags: Int = 0
  private external fun initNativeBridge()

  /**
   * The order is edge-to-edge, then super.onCreate, then the native bridge. A cold-start share is
   * therefore handled only after initNativeBridge has run.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    super.onCreate(savedInstanceState)
    initNativeBridge()
    // Handle share intent from cold start
    handleShareIntent(intent)
  }

  /**
   * The observer is disposed and cleared before the superclass tears the activity down.
   */
  override fun onDestroy() {
    layoutInsetsObserver?.dispose()
    layoutInsetsObserver = null
    super.onDestroy()
  }

  /**
   * setIntent makes later getIntent calls see this intent: handleShareIntent resets that intent's
   * action, and onWebViewCreate reads its extra.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    handleShareIntent(intent)
    // Check if the intent indicates we should open the transfers page
    if (intent.getBooleanExtra(OPEN_TRANSFERS_EXTRA, false)) {
      // The WebView is captured in a local so the posted block uses the same instance. When it is
      // null the script is skipped, but the extra is still removed below. The script either
      // switches pages now or sets window.__openTransfersAfterLoad for the page to read once it
      // has loaded.
      val view = webView
      view?.post {
        // Call JS function to switch to transfers page
        view.evaluateJavascript(
          "if (typeof switchToTransfersPage === 'function') { switchToTransfersPage(); } else { window.__openTransfersAfterLoad = true; }",
          null
        )
      }
      // Clear the extra
      intent.removeExtra(OPEN_TRANSFERS_EXTRA)
    }
  }

  /**
   * Accepts only SEND and SEND_MULTIPLE. It reads EXTRA_STREAM with the typed getter on API 33+
   * and the deprecated one below that. Each URI is then copied on one background thread into
   * cacheDir/share_inbox and appended to manifest.json. A failure on one URI is swallowed and the
   * loop moves on to the next.
   */
  fun handleShareIntent(intent: Intent?) {
    if (intent == null) return
    val action = intent.action ?: return
    if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return

    val uris = ArrayList<Uri>()
    when (action) {
      Intent.ACTION_SEND -> {
        val stream: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }
        if (stream != null) uris.add(stream)
      }
      Intent.ACTION_SEND_MULTIPLE -> {
        val streams: ArrayList<Uri>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
        }
        if (streams != null) uris.addAll(streams)
      }
    }
    // When there is nothing to save, the method returns here and leaves the activity's intent
    // action unchanged. Otherwise the action is set to MAIN, so calling again with the same intent
    // returns at the action check.
    if (uris.isEmpty()) return

    // Reset the action to MAIN so the share is not handled again
    getIntent()?.action = Intent.ACTION_MAIN

    // Save shared files in background
    Thread {
      for (uri in uris) {
        try {
          // Gives a sanitized display name, or an empty one, and a MIME type that is never null.
          val (fileName, mimeType) = queryShareFileInfo(uri)
          // When the provider gives no stream, the URI is skipped and no manifest entry is added.
          val inputStream = contentResolver.openInputStream(uri) ?: continue
          // A blank name becomes "shared_file". uniqueFile then picks "shared_file (1)",
          // "shared_file (2)" and so on for repeats.
          val filename = fileName.ifBlank { "shared_file" }

          // The lock covers the file-name choice, the copy and the manifest read-modify-write.
          // Other share threads and the list and update methods therefore cannot interleave and
          // drop an entry.
          synchronized(shareInboxLock) {
            val shareDir = File(cacheDir, "share_inbox")
            shareDir.mkdirs()
            // For example, if "photo.jpg" already exists, the file is written as "photo (1).jpg".
            val outFile = uniqueFile(shareDir, filename)
            inputStream.use { input -> outFile.outputStream().use { out -> input.copyTo(out) } }

            val manifest = loadShareInbox()
            val entry = JSONObject().apply {
              put("path", outFile.absolutePath)
              put("name", filename)
              // The size is read after the copy, so it is the number of bytes actually stored.
              put("size", outFile.length())
              put("mime", mimeType)
              // Stored in seconds since the epoch, not milliseconds.
              put("shared_at", System.currentTimeMillis() / 1000)
            }
            manifest.put(entry)
            saveShareInbox(manifest)
          }
        } catch (ignored: Throwable) {
          // best-effort
        }
      }
    }.start()
  }

  /**
   * A null cursor, an empty cursor or a null name all leave the name empty. Any path part is cut
   * off, and Windows-reserved characters are replaced. For example, "a/b:c.txt" becomes "b_c.txt".
   * The MIME type falls back to application/octet-stream.
   */
  fun queryShareFileInfo(uri: Uri): Pair<String, String> {
    val nameCursor = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
    var fileName = ""
    nameCursor?.use { c ->
      if (c.moveToFirst()) {
        val name = c.getString(0)
        if (name != null) fileName = name
      }
    }
    fileName = fileName.substringAfterLast('/')
    // Replaces each of \ / : * ? " < > | with an underscore. The slash has usually been removed by
    // the line above already.
    fileName = Pattern.compile("[\\\\/:*?\"<>|]").matcher(fileName).replaceAll("_")
    val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
    return Pair(fileName, mimeType)
  }

  /**
   * Any failure, such as an unreadable file or bad JSON, yields an empty array. A corrupt manifest
   * is then overwritten by the next save. Every caller in this class holds shareInboxLock.
   */
  fun loadShareInbox(): JSONArray =
    runCatching {
      val shareDir = File(cacheDir, "share_inbox")
      shareDir.mkdirs()
      val manifestFile = File(shareDir, "manifest.json")
      if (manifestFile.isFile) JSONArray(manifestFile.readText()) else JSONArray()
    }.getOrElse { JSONArray() }

  /**
   * Writes a temp file and renames it over manifest.json. If the rename fails, the manifest is
   * written directly and the temp file is removed. The temp name is fixed, so callers serialize
   * through shareInboxLock.
   */
  fun saveShareInbox(manifest: JSONArray) {
    val shareDir = File(cacheDir, "share_inbox")
    shareDir.mkdirs()
    val manifestFile = File(shareDir, "manifest.json")
    val tempFile = File(manifestFile.parentFile, "manifest.json.tmp")
    tempFile.writeText(manifest.toString())
    // Fall back to a direct write when the atomic rename fails
    if (!tempFile.renameTo(manifestFile)) {
      manifestFile.writeText(manifest.toString())
      tempFile.delete()
    }
  }

  fun finishAfterLegalDecline() {
    // runOnUiThread lets this be called from any thread while finish still runs on the main
    // thread.
    runOnUiThread { finish() }
  }

  /**
   * Deletes any existing destination, then copies the content URI through 256 KiB buffers. It
   * returns the byte count as a decimal string. An empty result or any error deletes the partial
   * file and rethrows the original throwable.
   */
  fun importVideoToPath(sourceUri: String, destinationPath: String): String {
    val file = File(destinationPath)
    file.parentFile?.mkdirs()
    if (file.exists()) file.delete()
    Log.i("MainActivity", "[android:import] open_start")
    var copied = 0L
    try {
      val source = contentResolver.openInputStream(Uri.parse(sourceUri))
        ?: throw IllegalStateException("ContentResolver returned no stream for selected video")
      source.buffered(256 * 1024).use { input -> file.outputStream().buffered(256 * 1024).use { output ->
        val buffer = ByteArray(256 * 1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // A read of zero bytes does not end the copy. The thread yields and reads again; only -1
          // ends the loop.
          if (read == 0) Thread.yield() else {
            output.write(buffer, 0, read)
            copied += read
          }
        }
      } }
      // A zero-byte source counts as failure, so the catch below deletes the empty file.
      if (copied <= 0L) throw IllegalStateException("Imported video is empty")
      Log.i("MainActivity", "[android:import] copy_complete bytes=$copied")
    } catch (thrown: Throwable) {
      file.delete()
      Log.e("MainActivity", "[android:import] copy_failed")
      throw thrown
    }
    return copied.toString()
  }

  /**
   * The name defaults to the URI's last path segment, or "upload.bin" if there is none. The size
   * defaults to -1 and the MIME type to an empty string. Example result:
   * {"file_name":"a.mp4","mime_type":"video/mp4","file_size":1048576}.
   */
  fun inspectContentUriJson(sourceUri: String): String {
    val uri = Uri.parse(sourceUri)
    var fileName = uri.lastPathSegment ?: "upload.bin"
    var fileSize = -1L
    contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
      if (cursor.moveToFirst()) {
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (nameIndex >= 0) {
          val name = cursor.getString(nameIndex)
          if (name != null) fileName = name
        }
        // A null SIZE column leaves the size at -1 instead of reading 0.
        if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
          fileSize = cursor.getLong(sizeIndex)
        }
      }
    }
    val info = JSONObject().put("file_name", fileName)
    return info.put("mime_type", contentResolver.getType(uri) ?: "")
      .put("file_size", fileSize)
      .toString()
  }

  /**
   * Note the swapped argument order. probeVideo takes the declared size first and fails unless the
   * file on disk still has exactly that size.
   */
  fun getVideoInfoJson(path: String, declaredSize: Long): String =
    probeVideo(declaredSize, path)

  /**
   * Paths that are not regular files are skipped. It throws if the list is empty or none of the
   * paths are usable. MIME entries are counted on their own, not matched to paths. Returns the
   * number of shared URIs as a string.
   */
  fun shareLocalFilesJson(pathsJson: String, mimeTypesJson: String): String {
    val paths = JSONArray(pathsJson)
    val mimes = JSONArray(mimeTypesJson)
    if (paths.length() == 0) throw IllegalArgumentException("No files to share")
    val uris = ArrayList<Uri>()
    for (i in 0 until paths.length()) {
      val file = File(paths.getString(i))
      // FileProvider throws IllegalArgumentException for a file outside its configured roots, and
      // that ends the whole call.
      if (file.isFile) uris += FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    }
    if (uris.isEmpty()) throw IllegalArgumentException("No readable files to share")
    val mimeType = when {
      // A single MIME entry is used as given, even when several files are shared.
      mimes.length() == 1 -> mimes.optString(0, "*/*")
      mimes.length() > 1 -> {
        var prefix: String? = null
        val mimeCount = mimes.length()
        var i = 0
        while (i < mimeCount) {
          val mime = mimes.optString(i, "*/*")
          val slash = mime.indexOf('/')
          // An entry without a slash uses the whole string as its prefix.
          val currentPrefix = if (slash == -1) mime else mime.substring(0, slash)
          if (prefix == null) prefix = currentPrefix
          else if (prefix != currentPrefix) { prefix = null; break }
          i++
        }
        prefix?.takeIf { it.isNotBlank() && it != "*" }?.plus("/*") ?: "*/*"
      }
      else -> "*/*"
    }
    val action = if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
    val intent = Intent(action).apply {
      type = mimeType.ifBlank { "*/*" }
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris[0]) else putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
      // The clip holds every URI so the read grant covers each one: the first through newUri and
      // the rest through addItem.
      clipData = ClipData.newUri(contentResolver, "NFM shared files", uris[0]).also { clip ->
        for (i in 1 until uris.size) clip.addItem(ClipData.Item(uris[i]))
      }
    }
    // The chooser starts on the UI thread, so this method returns before the chooser is shown.
    runOnUiThread {
      // The chooser intent repeats the clip data and read flag, because URI grants come from the
      // intent that is actually started.
      startActivity(Intent.createChooser(intent, "分享文件").apply {
        clipData = intent.clipData
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      })
    }
    return uris.size.toString()
  }

  /**
   * Reads under the same lock as the writers, so it never sees a half-updated manifest.
   */
  fun listIncomingSharesJson(): String =
    synchronized(shareInboxLock) { loadShareInbox().toString() }

  /**
   * Drops the entries whose path is listed and keeps the rest in order. Entries that are not
   * objects are dropped as well. Listed files are deleted only when deleteFiles is set, and delete
   * failures are ignored. Returns the remaining manifest as JSON.
   */
  fun updateIncomingSharesJson(pathsJson: String, deleteFiles: Boolean): String =
    synchronized(shareInboxLock) {
      val removed = JSONArray(pathsJson)
      val removedPaths = LinkedHashSet<String>()
      for (i in 0 until removed.length()) removedPaths += removed.optString(i)
      val manifest = loadShareInbox()
      val updated = JSONArray()
      for (i in 0 until manifest.length()) {
        val entry = manifest.optJSONObject(i) ?: continue
        val path = entry.optString("path")
        // Listed paths are held in a set, so duplicates in the request make no difference.
        if (path in removedPaths) {
          if (deleteFiles) runCatching { File(path).delete() }
        } else {
          updated.put(entry)
        }
      }
      saveShareInbox(updated)
      updated.toString()
    }

  // ── Background work orchestration ──────────────────────────────────
  // Starts/stops LongRunningTaskService based on active transfer count
  // and compression state.

  fun updateBackgroundWork(
    activeTransfers: Int,
    compressionProgress: Int,
    transfersPaused: Boolean
  ) {
    // A negative compressionProgress means no compression is running. The service is needed when a
    // transfer is active or compression is running.
    val needService = activeTransfers > 0 || compressionProgress >= 0
    // Ask once for the notification permission while background work is running.
    if ((activeTransfers > 0 || compressionProgress >= 0)
      && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
      != PackageManager.PERMISSION_GRANTED
    ) {
      // The flag is in the companion, so the permission is requested at most once per process,
      // with request code 1001.
      if (notificationPermissionRequested.compareAndSet(false, true)) {
        runOnUiThread {
          ActivityCompat.requestPermissions(
            this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001
          )
        }
      }
    }
    val intent = Intent(this, LongRunningTaskService::class.java)
      .setAction("com.renrania.app.UPDATE_BACKGROUND_WORK")
      .putExtra("active_transfers", activeTransfers)
      .putExtra("compression_progress", compressionProgress)
      .putExtra("compression_stage", activeExport.get()?.let { active ->
        when (active.lifecycle.phase) {
          // The stage maps as follows: ENCODING gives "compressing" once the progress policy
          // reports a percentage, and "processing" before that. VERIFYING gives "verifying" and
          // SUCCEEDED gives "done". Every other phase, and having no active export, gives
          // "processing".
          CompressionLifecycle.Phase.ENCODING -> active.progressPolicy?.let { policy ->
            synchronized(policy) { if (policy.percentAvailable) "compressing" else "processing" }
          } ?: "processing"
          CompressionLifecycle.Phase.VERIFYING -> "verifying"
          CompressionLifecycle.Phase.SUCCEEDED -> "done"
          else -> "processing"
        }
      } ?: "processing")
      .putExtra("transfers_paused", transfersPaused)
    // The job id and generation are attached only while compression runs and the export is neither
    // terminal nor quarantined.
    if (compressionProgress >= 0) {
      currentCompressionJob()?.let { (jobId, generation) ->
        intent.putExtra("compression_job", jobId)
          .putExtra("compression_generation", generation)
      }
    }

    // stopService takes the same intent, so the extras built above are not used in that case.
    if (!needService) {
      stopService(intent)
      return
    }

    // From API 26 a foreground-service start is used; below that a plain service start.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(intent)
    } else {
      startService(intent)
    }
  }

  // ── Video compression via Media3 Transformer ──────────────────────
  fun compressVideo(
    jobId: String,
    generation: Long,
    input: String,
    output: String,
    quality: Int,
    width: Int,
    height: Int,
    fps: Int,
    bitrateKbps: Int,
    inputInfoJson: String,
    keyFrameIntervalSecs: Double,
    timeoutSecs: Long,
  ): String {
    // Calls the companion version with this activity as the context, so stage logs also reach the
    // native core. Any throwable becomes JSON such as
    // {"error_code":"compression_timeout","resources_released":true} instead of propagating.
    try {
      return compressVideo(
        this,
        jobId,
        generation,
        input,
        output,
        quality,
        width,
        height,
        fps,
        bitrateKbps,
        inputInfoJson,
        keyFrameIntervalSecs,
        timeoutSecs
      )
    } catch (thrown: Throwable) {
      val active = activeExport.get()
      // The export counts as unreleased only while this same job and generation still hold the
      // slot with a non-terminal lifecycle.
      val stillRunning = active != null && active.jobId == jobId &&
        active.generation == generation && !active.lifecycle.isTerminal
      val released = !stillRunning
      val message = thrown.message
      val reason = when {
        !released -> "compression_stop_unconfirmed"
        // Lifecycle reasons, busy and device-unsupported messages pass through. Any other message
        // becomes "compression_failed", and an unreleased export always reports
        // "compression_stop_unconfirmed".
        message != null && (message in CompressionLifecycle.knownReasons ||
          message == "compression_busy" ||
          message == "compression_device_unsupported") -> message
        else -> "compression_failed"
      }
      return JSONObject()
        .put("error_code", reason)
        .put("resources_released", released)
        .toString()
    }
  }

  fun saveVideoToGallery(
    path: String,
    displayName: String
  ): String = saveVideoToGallery(this, path, displayName)

  /**
   * A cancel for another job or an older generation of the same job is ignored.
   */
  fun cancelVideoCompression(jobId: String, generation: Long) =
    cancelActiveExport(jobId, generation)

  /**
   * Below API 30 it returns a single "unsupported" record. Otherwise it returns up to 20 exit
   * records of this app's main or child processes from the last seven days (604,800,000 ms). Real
   * records pass 1 as the last argument and placeholder records pass 0. Any exception gives a
   * single "failed" record.
   */
  fun queryProcessEvidence(): String {
    val appContext = applicationContext
    val observedAt = System.currentTimeMillis()
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return JSONArray().put(
        ProcessEvidence.buildExitRecord(observedAt, "unsupported", "unknown", observedAt, "unknown", 0)
      ).toString()
    }
    return try {
      val activityManager = appContext.getSystemService(ACTIVITY_SERVICE) as ActivityManager
      val evidence = JSONArray()
      val packageName = appContext.packageName
      // The platform call already asks for at most 20 entries. take(20) caps the list again.
      val exits = activityManager.getHistoricalProcessExitReasons(packageName, 0, 20).take(20)
      for (info in exits) {
        val scope = when {
          info.processName == packageName -> "main"
          // Exits of processes that are not "pkg" or "pkg:..." are skipped through continue.
          info.processName.startsWith("$packageName:") -> "app_child"
          else -> continue
        }
        // Only exits from the last seven days are reported
        if (observedAt - 604_800_000L <= info.timestamp && info.timestamp <= observedAt) {
          val reasonCode = info.reason
          // Reason codes 0 to 16 are looked up in ProcessEvidence.reasons, and any other code is
          // reported as "unknown".
          val record = ProcessEvidence.buildExitRecord(
            observedAt,
            "available",
            if (reasonCode in 0 until 17) ProcessEvidence.reasons[reasonCode] else "unknown",
            info.timestamp,
            scope,
            1
          )
          // pss and rss are recorded only when they lie between 0 and 67,108,864 KiB.
          if (info.pss in 0L..67_108_864L) record.put("pss_kib", info.pss)
          if (info.rss in 0L..67_108_864L) record.put("rss_kib", info.rss)
          // The trace stream is opened only to test whether it exists and is closed at once. An
          // exception here leaves trace_available out of the record.
          try {
            val trace = info.traceInputStream
            val traceAvailable = if (trace != null) {
              trace.close()
              true
            } else {
              false
            }
            record.put("trace_available", traceAvailable)
          } catch (ignored: Exception) {
          }
          evidence.put(record)
        }
      }
      // When no exit qualifies, one "available"/"unknown" placeholder is returned, so the array is
      // never empty.
      if (evidence.length() == 0) {
        evidence.put(ProcessEvidence.buildExitRecord(observedAt, "available", "unknown", observedAt, "unknown", 0))
      }
      evidence.toString()
    } catch (e: Exception) {
      JSONArray().put(ProcessEvidence.buildExitRecord(observedAt, "failed", "unknown", observedAt, "unknown", 0)).toString()
    }
  }

  /**
   * Replaces the inset observer before storing the new WebView. It replays the open-transfers
   * request from the launch intent and removes the extra so it is not replayed again.
   */
  override fun onWebViewCreate(webView: WebView) {
    layoutInsetsObserver?.dispose()
    layoutInsetsObserver = LayoutInsetsObserver(this, webView) { reportLayoutInsets(it) }
    this.webView = webView
    // Check if the activity was launched with the open-transfers intent
    val lastIntent = getIntent()
    if (lastIntent != null && lastIntent.getBooleanExtra(OPEN_TRANSFERS_EXTRA, false)) {
      webView.post {
        webView.evaluateJavascript(
          "if (typeof switchToTransfersPage === 'function') { switchToTransfersPage(); } else { window.__openTransfersAfterLoad = true; }",
          null
        )
      }
      getIntent()?.removeExtra(OPEN_TRANSFERS_EXTRA)
    }
    // Show fullscreen custom views (e.g. video) above the activity content, keeping the page's
    // own chrome client for everything else
    webView.post {
      // Posted, so the wrapper wraps whatever chrome client the page has set by the time the post
      // runs.
      webView.webChromeClient = WebChromeClientWrapper(this, webView.webChromeClient)
    }
  }

  // ── Android Keystore password storage ───────────────────────────────
  // SharedPreferences stores only AES-GCM ciphertexts. The AES key is
  // generated and kept inside AndroidKeyStore. Entries are keyed by a hash
  // of the connection id and user.

  @Synchronized
  fun saveCredential(connectionId: String, user: String, password: String): String {
    // Synchronized on the activity together with the other credential methods. Randomized
    // encryption gives each save a fresh IV. Example: a 12-byte IV and a 5-byte password give 21
    // bytes of ciphertext (5 plus a 16-byte tag), stored as 2 + 12 + 21 = 35 bytes. commit is
    // synchronous, and a false result throws.
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, credentialKey())
    val ciphertext = cipher.doFinal(password.toByteArray(StandardCharsets.UTF_8))
    val iv = cipher.iv
    // The IV length has to fit in the single length byte.
    require(iv.size in 1..255) { "Credential IV length is invalid" }
    // Layout: version byte, IV length, IV, ciphertext
    val payload = byteArrayOf(1, iv.size.toByte()).copyOf(2 + iv.size)
    iv.copyInto(payload, 2)
    val stored = payload.copyOf(payload.size + ciphertext.size)
    ciphertext.copyInto(stored, payload.size)
    check(
      credentialPrefs.value.edit()
        .putString(credentialPrefKey(connectionId, user), Base64.encodeToString(stored, Base64.NO_WRAP))
        .commit()
    ) { "Credential ciphertext could not be persisted" }
    return "ok"
  }

  /**
   * A missing entry gives {"found":false}. The payload must be version 1 and have at least one
   * byte after the IV. A tampered payload or a different key makes doFinal throw instead of
   * returning text.
   */
  @Synchronized
  fun getCredentialJson(connectionId: String, user: String): String {
    val encoded = credentialPrefs.value.getString(credentialPrefKey(connectionId, user), null)
      ?: return JSONObject().put("found", false).toString()
    val payload = Base64.decode(encoded, Base64.NO_WRAP)
    require(payload.size > 2 && payload[0].toInt() == 1) { "Stored credential has an unsupported format" }
    // Masking reads the length byte as unsigned, in the range 0 to 255.
    val ivLength = payload[1].toInt() and 0xff
    require(ivLength > 0 && payload.size > 2 + ivLength) { "Stored credential is invalid" }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
      Cipher.DECRYPT_MODE,
      credentialKey(),
      GCMParameterSpec(128, payload.copyOfRange(2, 2 + ivLength))
    )
    val password = String(
      cipher.doFinal(payload.copyOfRange(2 + ivLength, payload.size)),
      StandardCharsets.UTF_8
    )
    return JSONObject().put("found", true).put("password", password).toString()
  }

  /**
   * Removing a key that is not present still commits and returns "ok".
   */
  @Synchronized
  fun deleteCredential(connectionId: String, user: String): String {
    check(
      credentialPrefs.value.edit()
        .remove(credentialPrefKey(connectionId, user))
        .commit()
    ) { "Credential ciphertext could not be removed" }
    return "ok"
  }

  companion object {
    const val OPEN_TRANSFERS_EXTRA = "nfm_open_transfers"
    /**
     * Kept in the companion, so all activity instances share one lock over the share inbox.
     */
    @JvmField val shareInboxLock = Any()
    val notificationPermissionRequested = AtomicBoolean(false)

    @JvmStatic external fun handleBackgroundAction(action: String)
    @JvmStatic external fun handleCompressionAction(jobId: String, generation: Long, systemTimeout: Boolean): Boolean

    /**
     * Holds at most one running export. compressVideo claims it with compareAndSet and clears it
     * only when the run's lifecycle is terminal.
     */
    val activeExport = AtomicReference<ActiveExport?>(null)

    /**
     * Per-run state shared by the waiting caller, the transformer's handler thread and callers
     * that cancel. doneLatch wakes awaitCompression early, and releaseLatch is counted down once
     * releaseExport has finished stopping.
     */
    class ActiveExport(
      val jobId: String,
      val generation: Long,
      val outputFile: File
    ) {
      // Cancelled by releaseExport and cleared in compressVideo's finally block.
      @Volatile @JvmField var transformer: Transformer? = null
      // failExport uses this to run releaseExport on the worker looper. While it is null, a
      // failure only wakes the waiting caller.
      @Volatile var handler: Handler? = null
      @Volatile var handlerThread: HandlerThread? = null
      @Volatile var progressPolicy: CompressionProgressPolicy? = null
      // Starts in PREPARING with "compression_failed" as the default reason for an unexplained
      // stop.
      @JvmField val lifecycle = CompressionLifecycle().apply {
        phase = CompressionLifecycle.Phase.PREPARING
        reason = "compression_failed"
      }
      val doneLatch = CountDownLatch(1)
      val releaseLatch = CountDownLatch(1)
      // Until this is true, awaitCompression applies a 15-second start limit and skips the
      // progress policy.
      @JvmField val startReturned = AtomicBoolean(false)
      // Zero means no progress has been recorded yet. After the first progress, a gap of 10
      // seconds or more times the run out.
      val lastProgressAt = AtomicLong(0)
    }

    /**
     * Fetched from AndroidKeyStore on every encrypt and decrypt. It is generated on first use as
     * an AES key limited to GCM without padding and with randomized encryption. The key material
     * stays inside the keystore.
     */
    fun credentialKey(): SecretKey {
      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      keyStore.load(null)
      val existing = keyStore.getKey("com.renrania.app.credentials.v1", null) as? SecretKey
      if (existing != null) return existing
      val generator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
      generator.init(
        KeyGenParameterSpec.Builder(
          "com.renrania.app.credentials.v1",
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setRandomizedEncryptionRequired(true)
          .build()
      )
      return generator.generateKey()
    }

    /**
     * Hashes connectionId, a NUL character and user with SHA-256. The separator keeps ("ab","c")
     * and ("a","bc") apart. URL-safe Base64 of the 32-byte digest is 44 characters, including
     * padding.
     */
    fun credentialPrefKey(connectionId: String, user: String): String {
      val digest = MessageDigest.getInstance("SHA-256")
      val bytes = (connectionId + '\u0000' + user).toByteArray(StandardCharsets.UTF_8)
      return Base64.encodeToString(digest.digest(bytes), Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /**
     * Only a dot after the first character starts an extension. ".env" therefore yields ".env
     * (1)", and "a.tar.gz" yields "a.tar (1).gz". Checking and creating are separate steps, so
     * callers hold shareInboxLock.
     */
    @JvmStatic fun uniqueFile(dir: File, name: String): File {
      val dot = name.lastIndexOf('.')
      val base = if (dot > 0) name.substring(0, dot) else name
      val extension = if (dot > 0) name.substring(dot) else ""
      var file = File(dir, name)
      var counter = 1
      while (file.exists()) {
        file = File(dir, "$base ($counter)$extension")
        counter++
      }
      return file
    }

    /**
     * Always logs. The stage reaches the native core only when the context is a MainActivity.
     */
    fun logCompressionStage(context: Context, exportJob: ActiveExport, stage: String, detail: String) {
      val jobId = exportJob.jobId
      val generation = exportJob.generation
      Log.i("MainActivity", "[compress:$jobId] $stage $detail")
      (context as? MainActivity)?.reportCompressionStage(jobId, generation, stage, detail)
    }

    /**
     * The job id and generation must both match, so a stale cancel cannot stop a newer run.
     */
    fun cancelActiveExport(jobId: String, generation: Long) {
      val active = activeExport.get()
      if (active != null && active.jobId == jobId && active.generation == generation) {
        failExport(active, "compression_canceled")
      }
    }

    /**
     * Returns null when idle, and also when the current run is terminal or quarantined.
     */
    fun currentCompressionJob(): Pair<String, Long>? {
      val active = activeExport.get() ?: return null
      return if (active.lifecycle.isTerminal || active.lifecycle.phase == CompressionLifecycle.Phase.QUARANTINED) null
      else Pair(active.jobId, active.generation)
    }

    /**
     * The last job whose cancel or system timeout the core accepted from the service.
     */
    val rememberedCompressionIntent = AtomicReference<Pair<String, Long>?>(null)

    /**
     * Overwrites any earlier remembered job.
     */
    fun rememberCompressionIntent(jobId: String, generation: Long) {
      rememberedCompressionIntent.set(Pair(jobId, generation))
      Log.i("MainActivity", "[compress:$jobId] cancel_accepted generation=$generation")
    }

    /**
     * If requestStop returns false, nothing else happens. Otherwise the waiter is woken at once.
     * The release runs inline on the worker looper or is posted to it, and if the post is refused
     * the lifecycle is quarantined.
     */
    fun failExport(exportJob: ActiveExport, reason: String) {
      if (!exportJob.lifecycle.requestStop(reason)) return
      exportJob.doneLatch.countDown()
      val handler = exportJob.handler ?: return
      if (Looper.myLooper() == handler.looper) releaseExport(exportJob)
      else if (!handler.post { releaseExport(exportJob) }) {
        exportJob.lifecycle.quarantine()
      }
    }

    /**
     * Acts only in STOPPING or QUARANTINED. If the cancel throws, the run is quarantined instead
     * of finishing. doneLatch is counted down in every case, so the waiter is always woken.
     */
    fun releaseExport(exportJob: ActiveExport) {
      if (exportJob.lifecycle.phase != CompressionLifecycle.Phase.STOPPING &&
        exportJob.lifecycle.phase != CompressionLifecycle.Phase.QUARANTINED
      ) return
      try {
        exportJob.transformer?.cancel()
        exportJob.lifecycle.finishStopping()
        exportJob.releaseLatch.countDown()
      } catch (thrown: Throwable) {
        exportJob.lifecycle.quarantine()
      } finally {
        exportJob.doneLatch.countDown()
      }
    }

    /**
     * Waits at most 5 seconds in total for the lifecycle to become terminal or quarantined. An
     * interrupt does not end the wait early; it is restored on the thread afterwards. A run still
     * not terminal at the deadline is quarantined.
     */
    fun awaitRelease(exportJob: ActiveExport) {
      val lifecycle = exportJob.lifecycle
      val deadline = SystemClock.elapsedRealtime() + 5_000
      var interrupted = false
      try {
        while (!lifecycle.isTerminal && lifecycle.phase != CompressionLifecycle.Phase.QUARANTINED) {
          val remaining = deadline - SystemClock.elapsedRealtime()
          if (remaining <= 0) break
          try {
            exportJob.releaseLatch.await(remaining, TimeUnit.MILLISECONDS)
          } catch (e: InterruptedException) {
            interrupted = true
          }
        }
        if (!lifecycle.isTerminal) lifecycle.quarantine()
      } finally {
        if (interrupted) Thread.currentThread().interrupt()
      }
    }

    fun awaitCompression(
      context: Context,
      exportJob: ActiveExport,
      startedAt: Long,
      timeoutSecs: Long
    ) {
      // The timeout is clamped to between 120 seconds and 7 days. For example, 30 becomes 120
      // seconds, so the deadline is startedAt plus 120,000 ms.
      val deadline = startedAt + timeoutSecs.coerceIn(120L, 7 * 24 * 60 * 60L) * 1000
      val lifecycle = exportJob.lifecycle
      while (!lifecycle.isTerminal &&
        lifecycle.phase != CompressionLifecycle.Phase.STOPPING &&
        lifecycle.phase != CompressionLifecycle.Phase.QUARANTINED
      ) {
        val now = SystemClock.elapsedRealtime()
        // The policy is consulted only after start has returned and while encoding. Its
        // lastEventMs is raised to now first, and a non-null result carries the key for the
        // timeout.
        val progressTimeout = if (exportJob.startReturned.get() && lifecycle.phase == CompressionLifecycle.Phase.ENCODING)
          exportJob.progressPolicy?.run { synchronized(this) {
            lastEventMs = maxOf(lastEventMs, now)
            checkTimeout(lastEventMs)
          } }
        else null
        // Checks run in order: native cancel, start limit or overall deadline, progress stall,
        // policy timeout. The second condition reads as (not started and 15 s passed) or the
        // deadline has been reached. Otherwise it waits up to 250 ms on doneLatch.
        when {
          (context as? MainActivity)?.isCompressionCanceled(exportJob.jobId, exportJob.generation) == true ->
            failExport(exportJob, "compression_canceled")
          !exportJob.startReturned.get() && now - startedAt >= 15_000 || now >= deadline ->
            failExport(exportJob, "compression_timeout")
          exportJob.lastProgressAt.get() > 0 && now - exportJob.lastProgressAt.get() >= 10_000 ->
            failExport(exportJob, "compression_timeout")
          progressTimeout != null -> {
            logCompressionStage(context, exportJob, "processing", progressTimeout.key)
            failExport(exportJob, "compression_timeout")
          }
          else -> exportJob.doneLatch.await(250, TimeUnit.MILLISECONDS)
        }
      }
      // A loop that ended in STOPPING waits for releaseExport before the caller reads the final
      // phase.
      if (lifecycle.phase == CompressionLifecycle.Phase.STOPPING) awaitRelease(exportJob)
    }

    @JvmStatic
    fun compressVideo(
      context: Context,
      jobId: String,
      generation: Long,
      input: String,
      output: String,
      quality: Int,
      width: Int,
      height: Int,
      fps: Int,
      bitrateKbps: Int,
      inputInfoJson: String,
      keyFrameIntervalSecs: Double,
      timeoutSecs: Long
    ): String {
      // One listed maker and model pair is rejected before the slot is claimed, so such a run
      // never holds the slot.
      if (Build.MANUFACTURER.equals("vivo", ignoreCase = true) ||
        Build.BRAND.equals("vivo", ignoreCase = true)
      ) {
        val model = Build.MODEL
        if (model?.equals("V2323A", ignoreCase = true) == true) {
          throw IllegalStateException("compression_device_unsupported")
        }
      }
      val exportJob = ActiveExport(jobId, generation, File(output))
      // Only one export may run at a time
      while (!activeExport.compareAndSet(null, exportJob)) {
        if (activeExport.get() != null) throw IllegalStateException("compression_busy")
      }
      val encoderName = AtomicReference<String?>(null)
      val parameters = AtomicReference<String?>(null)
      val parametersUnsupported = AtomicBoolean(false)
      val outputFile = exportJob.outputFile
      val startTime = SystemClock.elapsedRealtime()
      // The same clamp as in awaitCompression. The progress policy receives the limit in
      // milliseconds.
      val totalTimeoutSecs = timeoutSecs.coerceIn(120L, 7 * 24 * 60 * 60L)
      exportJob.progressPolicy = CompressionProgressPolicy(startTime, totalTimeoutSecs * 1000L)
      try {
        outputFile.parentFile?.mkdirs()
        // An old output that cannot be deleted fails the run before any thread is started.
        if (outputFile.exists() && !outputFile.delete()) {
          throw IllegalStateException("compression_failed")
        }

        // The worker thread and handler are stored on the job before the task is posted, so
        // failExport can route the release to them.
        val workerThread = HandlerThread("media3-transformer")
        exportJob.handlerThread = workerThread
        workerThread.start()
        val handler = Handler(workerThread.looper)
        exportJob.handler = handler

        val task = CompressionTask(
          exportJob, input, inputInfoJson, jobId, keyFrameIntervalSecs, quality, width, height, fps, bitrateKbps, context, parametersUnsupported, workerThread, generation, output, handler, parameters, encoderName, outputFile
        )
        // If the post is refused, the lifecycle is stopped and both latches are released here, so
        // awaitCompression returns at once.
        if (!handler.post(task)) {
          exportJob.lifecycle.requestStop("compression_failed")
          exportJob.lifecycle.finishStopping()
          exportJob.releaseLatch.countDown()
          exportJob.doneLatch.countDown()
        }

        awaitCompression(context, exportJob, startTime, timeoutSecs)

        // The reason is read under the lifecycle's lock and becomes the message, which the
        // instance wrapper maps to an error code.
        if (exportJob.lifecycle.phase != CompressionLifecycle.Phase.SUCCEEDED) {
          throw IllegalStateException(synchronized(exportJob.lifecycle) { exportJob.lifecycle.reason })
        }
        // The output is stamped with the current time before the result is built.
        outputFile.setLastModified(System.currentTimeMillis())
        val result = JSONObject()
        result.put("output_path", output)
        putNullable(result, "encoder_name", encoderName.get())
        putNullable(result, "parameters", parameters.get())
        result.put("resources_released", true)
        return result.toString()
      } catch (thrown: Throwable) {
        val lifecycle = exportJob.lifecycle
        // A run that is still live is stopped. Without a handler it stops directly; otherwise it
        // stops through failExport, and then this call waits for the release.
        if (!lifecycle.isTerminal && lifecycle.phase != CompressionLifecycle.Phase.QUARANTINED) {
          if (exportJob.handler == null) {
            lifecycle.requestStop("compression_failed")
            lifecycle.finishStopping()
          } else {
            failExport(exportJob, "compression_failed")
            awaitRelease(exportJob)
          }
        }
        // A quarantined run replaces the original error with "compression_stop_unconfirmed".
        throw if (exportJob.lifecycle.phase == CompressionLifecycle.Phase.QUARANTINED)
          IllegalStateException("compression_stop_unconfirmed")
        else thrown
      } finally {
        // Cleanup happens only when the lifecycle is terminal. Output of an unsuccessful run is
        // deleted, the worker thread quits, and the slot is cleared only if this job still owns
        // it.
        if (exportJob.lifecycle.isTerminal) {
          if (exportJob.lifecycle.phase != CompressionLifecycle.Phase.SUCCEEDED) outputFile.delete()
          exportJob.transformer = null
          exportJob.handlerThread?.quitSafely()
          while (!activeExport.compareAndSet(exportJob, null)) {
            if (activeExport.get() !== exportJob) break
          }
        }
      }
    }

    /**
     * Maps MIME types to short codec names. Unmapped types lose their "video/" or "audio/" prefix
     * instead; for example, "audio/flac" becomes "flac".
     */
    private val MEDIA3_CODEC_NAMES: Map<String, String> = mapOf(
      "video/av01" to "av1", "video/hevc" to "hevc",
      "audio/mp4a-latm" to "aac", "video/mp4v-es" to "mpeg4",
      "video/avc" to "h264", "audio/mpeg" to "mp3",
      "audio/opus" to "opus", "video/x-vnd.on2.vp8" to "vp8",
      "video/x-vnd.on2.vp9" to "vp9",
    )

    fun codecName(mime: String?): String? = mime?.let {
      MEDIA3_CODEC_NAMES[it] ?: it.removePrefix("video/").removePrefix("audio/")
    }

    fun integerOrNull(format: MediaFormat, key: String): Int? =
      if (format.containsKey(key)) format.getInteger(key) else null

    /**
     * org.json removes a key when given null. JSONObject.NULL keeps the key with a JSON null
     * value.
     */
    fun putNullable(json: JSONObject, key: String, value: Any?) {
      if (value == null) {
        json.put(key, JSONObject.NULL)
        return
      }
      json.put(key, value)
    }

    /**
     * Uses the first video track and the first audio track. It throws IllegalArgumentException
     * when there is no video track. A missing width or height is 0 and a missing duration is 0.0
     * seconds. The extractor is released in every case.
     */
    fun probeVideo(declaredSize: Long, path: String): String {
      val stamp = CompressionInputMetadata.captureStamp(path)
      val extractor = MediaExtractor()
      try {
        extractor.setDataSource(path)
        var videoFormat: MediaFormat? = null
        var audioFormat: MediaFormat? = null
        for (i in 0 until extractor.trackCount) {
          val trackFormat = extractor.getTrackFormat(i)
          val mime = if (trackFormat.containsKey("mime")) trackFormat.getString("mime") else null
          if (mime != null && mime.startsWith("video/") && videoFormat == null) {
            videoFormat = trackFormat
          } else if (mime != null && mime.startsWith("audio/") && audioFormat == null) {
            audioFormat = trackFormat
          }
        }
        if (videoFormat == null) throw IllegalArgumentException("No video track found")
        val width = integerOrNull(videoFormat, "width") ?: 0
        val height = integerOrNull(videoFormat, "height") ?: 0
        val rotation = integerOrNull(videoFormat, "rotation-degrees")
        val durationUs = if (videoFormat.containsKey("durationUs")) videoFormat.getLong("durationUs") else null
        // The frame rate may be stored as an integer or a float
        val frameRateNumber: Number? = if (!videoFormat.containsKey("frame-rate")) {
          null
        } else {
          // The integer read is tried first and the float read second. If both fail, the frame
          // rate is null.
          var frameRateResult = runCatching<Number> { videoFormat.getInteger("frame-rate") }
          if (frameRateResult.exceptionOrNull() != null) {
            frameRateResult = runCatching<Number> { videoFormat.getFloat("frame-rate") }
          }
          frameRateResult.getOrNull()
        }
        val frameRate = frameRateNumber?.toDouble()
        val bitrate = integerOrNull(videoFormat, "bitrate")
        val codec = codecName(if (videoFormat.containsKey("mime")) videoFormat.getString("mime") else null)
        // A rotation of 90 or 270 swaps the display size. For example, 1920x1080 at 90 degrees is
        // reported as 1080x1920.
        val rotated = rotation == 90 || rotation == 270
        val displayWidth = if (rotated) height else width
        val displayHeight = if (rotated) width else height

        val info = JSONObject()
        info.put("width", width)
        info.put("height", height)
        putNullable(info, "rotation", rotation)
        info.put("display_width", displayWidth)
        info.put("display_height", displayHeight)
        info.put("duration_secs", if (durationUs != null) durationUs / 1e6 else 0.0)
        // Integer division turns bits per second into kbps. For example, 2,500,000 gives 2500.
        putNullable(info, "bitrate_kbps", bitrate?.let { (it / 1000).toLong() })
        putNullable(info, "framerate", frameRate)
        info.put("codec", codec ?: "unknown")
        putNullable(info, "pixel_format", null)
        info.put("has_audio", audioFormat != null)
        val audioMime = if (audioFormat != null && audioFormat.containsKey("mime")) audioFormat.getString("mime") else null
        putNullable(info, "audio_codec", codecName(audioMime))
        val audioBitrate = audioFormat?.let { integerOrNull(it, "bitrate") }
        putNullable(info, "audio_bitrate_kbps", audioBitrate?.let { (it / 1000).toLong() })
        putNullable(info, "audio_sample_rate", audioFormat?.let { integerOrNull(it, "sample-rate") })
        putNullable(info, "audio_channels", audioFormat?.let { integerOrNull(it, "channel-count") })

        // The file must be unchanged since probing started and match the declared size
        val currentStamp = CompressionInputMetadata.captureStamp(path)
        // The stamp from before probing must equal the one taken now, and its size must equal
        // declaredSize. Only then is the result returned, together with the stamp and an
        // elapsed-realtime observation time.
        if (stamp == currentStamp) {
          val sizeBytes = currentStamp.size
          if (declaredSize == sizeBytes) {
            info.put("file_size_bytes", sizeBytes)
            info.put("_input_stamp", CompressionInputMetadata.toJson(currentStamp))
            info.put("_observed_ms", SystemClock.elapsedRealtime())
            Log.i("MainActivity", "[android:video_info] probe_complete")
            return info.toString()
          }
        }
        // A changed file or a size mismatch ends here with this failure code.
        throw CompressionInspectionFailure("compression_audio_load")
      } finally {
        extractor.release()
      }
    }

    /**
     * Requires a non-empty regular file, and a blank display name falls back to the file name. On
     * API 29+ it inserts a pending row under DCIM/Camera on external_primary. It copies the bytes,
     * then publishes the row with refreshed timestamps. Returns the content URI as a string.
     */
    @JvmStatic
    fun saveVideoToGallery(context: Context, path: String, displayName: String): String {
      val file = File(path)
      if (!file.isFile || file.length() <= 0L) {
        throw IllegalArgumentException("Video file does not exist: $path")
      }
      val name = if (displayName.isBlank()) file.name else displayName
      val nowMs = System.currentTimeMillis()
      val nowSecs = nowMs / 1000L
      file.setLastModified(nowMs)
      val values = ContentValues()
      values.put("_display_name", name)
      values.put("mime_type", "video/mp4")
      // date_added and date_modified are in seconds, while datetaken is in milliseconds.
      values.put("date_added", nowSecs)
      values.put("date_modified", nowSecs)
      values.put("datetaken", nowMs)
      val sdk = Build.VERSION.SDK_INT
      if (sdk >= Build.VERSION_CODES.Q) {
        values.put("relative_path", Environment.DIRECTORY_DCIM + "/Camera")
        values.put("is_pending", 1)
      }
      val resolver = context.contentResolver
      val uri = resolver.insert(
        if (sdk >= Build.VERSION_CODES.Q) MediaStore.Video.Media.getContentUri("external_primary")
        else MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        values
      ) ?: throw IllegalStateException("Failed to create MediaStore item")
      try {
        val output = resolver.openOutputStream(uri)
          ?: throw IllegalStateException("Failed to open MediaStore output stream")
        output.use { out ->
          FileInputStream(file).use { input -> input.copyTo(out, DEFAULT_BUFFER_SIZE) }
        }
        if (sdk >= Build.VERSION_CODES.Q) {
          val publish = ContentValues()
          publish.put("is_pending", 0)
          publish.put("date_added", nowSecs)
          publish.put("date_modified", nowSecs)
          publish.put("datetaken", nowMs)
          // Publication must update exactly one row, or the inserted item is deleted.
          if (resolver.update(uri, publish, null, null) != 1) {
            throw IllegalStateException("MediaStore did not confirm publication")
          }
        }
        Log.i("MainActivity", "[android:save] publish_complete")
        return uri.toString()
      } catch (thrown: Throwable) {
        // Any failure after the insert removes the MediaStore row before the error is rethrown.
        resolver.delete(uri, null, null)
        throw thrown
      }
    }

  }

  /**
   * awaitCompression polls this on each pass, about every 250 ms at most.
   */
  external fun isCompressionCanceled(jobId: String, generation: Long): Boolean
  external fun reportCompressionProgress(
    jobId: String,
    generation: Long,
    percent: Double,
    outputBytes: Long
  )
  /**
   * Reached through logCompressionStage when its context is a MainActivity.
   */
  private external fun reportCompressionStage(jobId: String, generation: Long, stage: String, detail: String)

  /**
   * Called with the JSON from the LayoutInsetsObserver callback set up in onWebViewCreate.
   */
  private external fun reportLayoutInsets(json: String)
}
