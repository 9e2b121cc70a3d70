package com.plugin.fs;

import kotlin.io.CloseableKt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

@TauriPlugin
public final class FsPlugin extends Plugin {
    public final Activity activity;

    public FsPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Resolves with "fd" plus, when a descriptor window is known, "offset" and "length"; a cached
     * asset copy returns only "fd" for the whole file.
     */
    @SuppressLint({"Recycle"})
    @Command
    public final void getFileDescriptor(Invoke invoke) throws IOException, IllegalAccessException,
            InvocationTargetException {
        try {
            GetFileDescriptorArgs args = invoke.parseArgs(GetFileDescriptorArgs.class);
            JSObject result = new JSObject();
            if (args.getUri().startsWith("asset://localhost/")) {
                String assetName = args.getUri().substring(18);
                try {
                    AssetFileDescriptor afd = this.activity.getAssets().openFd(assetName);
                    ParcelFileDescriptor fd = afd.getParcelFileDescriptor();
                    // A null descriptor yields a null "fd". The asset is a part of the package
                    // file, which the caller reads from "offset" for "length" bytes.
                    result.put("fd", fd != null ? fd.detachFd() : null);
                    result.put("offset", afd.getStartOffset());
                    result.put("length", afd.getLength());
                } catch (IOException ex) {
                    // Compressed assets cannot be opened as descriptors, so copy them to the cache first
                    File assetCacheDir = new File(this.activity.getCacheDir(), "_assets");
                    File cacheFile = new File(assetCacheDir, assetName);
                    // Rejects asset names that resolve outside the cache folder, e.g. through
                    // "..".
                    if (!isInside(assetCacheDir, cacheFile)) {
                        throw new IOException("Invalid asset path: " + assetName);
                    }
                    File parentDir = cacheFile.getParentFile();
                    if (parentDir != null) {
                        // Creates folders for nested asset names such as "img/a.png".
                        parentDir.mkdirs();
                    }
                    InputStream input = this.activity.getAssets().open(assetName, AssetManager.ACCESS_BUFFER);
                    try {
                        // Opened without append, so an earlier cached copy is overwritten.
                        FileOutputStream output = new FileOutputStream(cacheFile, false);
                        try {
                            byte[] buffer = new byte[1024];
                            while (true) {
                                int bytesRead = input.read(buffer);
                                // read returns -1 at the end of the stream; 0 also stops the loop.
                                if (bytesRead <= 0) {
                                    break;
                                } else {
                                    output.write(buffer, 0, bytesRead);
                                }
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(output, th);
                            throw th;
                        }
                        output.close();
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(input, th);
                        throw th;
                    }
                    input.close();
                    // parseMode turns a mode string such as "r" or "rw" into the flags used to
                    // open the cached copy.
                    ParcelFileDescriptor cachedFd = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.parseMode(args.getMode()));
                    result.put("fd", cachedFd.detachFd());
                }
            } else {
                AssetFileDescriptor descriptor = this.activity.getContentResolver()
                        .openAssetFileDescriptor(Uri.parse(args.getUri()), args.getMode());
                Integer fdNum = null;
                if (descriptor != null) {
                    ParcelFileDescriptor fd = descriptor.getParcelFileDescriptor();
                    fdNum = fd != null ? fd.detachFd() : null;
                    // A provider may also serve a part of a file, as for a packaged resource.
                    result.put("offset", descriptor.getStartOffset());
                    result.put("length", descriptor.getLength());
                }
                // Stays null when the resolver returns no descriptor, and then no offset or length
                // is sent.
                result.put("fd", fdNum);
            }
            invoke.resolve(result);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Whether the file resolves to a location below the base directory
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
