/*
 * Runs one of five UI actions selected by kind. Kind 0 calls cancel on the export's transformer
 * and releases a latch. Kind 1 wraps a web view's chrome client. Kind 2 copies shared content URIs
 * into a share_inbox folder in the cache and appends an entry for each to the stored inbox. Kind 3
 * opens a chooser for an intent, and any other kind loads a URL. target and data are cast to the
 * types each kind expects, so a mismatched pair throws ClassCastException.
 */
package com.renrania.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import androidx.media3.transformer.Transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object data;

    public UiActionTask(int kind, Object target, Object data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity.Companion.ActiveExport activeExport = (MainActivity.Companion.ActiveExport) this.target;
                CountDownLatch countDownLatch = (CountDownLatch) this.data;
                Transformer transformer = activeExport.transformer;
                if (transformer != null) {
                    transformer.cancel();
                }
                // The latch is counted down whether or not a transformer was built, so the waiter
                // is released in both cases.
                countDownLatch.countDown();
                return;
            }
            case 1: {
                WebView webView = (WebView) this.target;
                MainActivity mainActivity = (MainActivity) this.data;
                // The current chrome client, which may be null, is handed to the new wrapper, and
                // the wrapper replaces it on the web view.
                webView.setWebChromeClient(new WebChromeClientWrapper(mainActivity, webView.getWebChromeClient()));
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) this.target;
                ArrayList uris = (ArrayList) this.data;
                File shareDir = new File(mainActivity.getCacheDir(), "share_inbox");
                // The result of mkdirs is ignored. If the folder is missing, each copy throws
                // inside the per-item try and is only logged.
                shareDir.mkdirs();
                // Holding shareInboxLock across load, append and save keeps any other holder of
                // the lock from saving between these steps and losing these entries.
                synchronized (MainActivity.shareInboxLock) {
                    JSONArray inbox = mainActivity.loadShareInbox();
                    int index = 0;
                    Iterator iterator = uris.iterator();
                    while (iterator.hasNext()) {
                        Uri uri = (Uri) iterator.next();
                        try {
                            kotlin.Pair fileInfo = mainActivity.queryShareFileInfo(uri);
                            CharSequence fileName = (CharSequence) fileInfo.getFirst();
                            if (kotlin.text.StringsKt.isBlank(fileName)) {
                                // Example: a third item (index 2) with a blank name becomes
                                // shared-<current millis>-2.
                                fileName = "shared-" + System.currentTimeMillis() + "-" + index;
                            }
                            File uniqueFile = MainActivity.uniqueFile(shareDir, (String) fileName);
                            InputStream input = mainActivity.getContentResolver().openInputStream(uri);
                            try {
                                // A null stream is turned into an exception so that the catch
                                // below skips and logs this item.
                                if (input == null) {
                                    throw new IllegalArgumentException("Unable to read shared file");
                                }
                                FileOutputStream fileOutputStream = new FileOutputStream(uniqueFile);
                                try {
                                    // The copy uses a 262144-byte buffer. closeFinally closes each
                                    // stream, and on failure it keeps the original exception as
                                    // the one rethrown.
                                    kotlin.io.ByteStreamsKt.copyTo(input, fileOutputStream, 262144);
                                } catch (Throwable th) {
                                    kotlin.io.CloseableKt.closeFinally(fileOutputStream, th);
                                    throw th;
                                }
                                kotlin.io.CloseableKt.closeFinally(fileOutputStream, null);
                            } catch (Throwable th) {
                                kotlin.io.CloseableKt.closeFinally(input, th);
                                throw th;
                            }
                            kotlin.io.CloseableKt.closeFinally(input, null);
                            // The entry is built only after the copy succeeds, so a failed item
                            // adds nothing to the inbox.
                            JSONObject entry = new JSONObject();
                            entry.put("path", uniqueFile.getAbsolutePath());
                            entry.put("file_name", uniqueFile.getName());
                            entry.put("mime_type", fileInfo.getSecond());
                            entry.put("size", uniqueFile.length());
                            inbox.put(entry);
                        } catch (Throwable thrown) {
                            Log.e("MainActivity", "Failed to import shared file");
                        }
                        // index is the item's position and is used in the fallback name. It
                        // advances even when an item fails.
                        index++;
                    }
                    // The inbox is saved once, after all items and still under the lock. If every
                    // item failed, it is saved back as it was loaded.
                    mainActivity.saveShareInbox(inbox);
                }
                return;
            }
            case 3: {
                MainActivity mainActivity = (MainActivity) this.target;
                Intent intent = (Intent) this.data;
                // Wrapping the intent in a chooser asks the user to pick the target app each time.
                // A null title is passed.
                mainActivity.startActivity(Intent.createChooser(intent, null));
                return;
            }
            default: {
                WebView webView = (WebView) this.target;
                webView.loadUrl((String) this.data);
                return;
            }
        }
    }
}
