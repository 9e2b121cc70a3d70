/*
 * Copies a local file into shared storage through MediaStore and resolves the publishDownload
 * command with the new item's content URI. Images and videos asked for the gallery go to
 * DCIM/Camera in their media collection, and everything else goes to Downloads. uniqueDownloadName
 * first finds a free display name by adding or raising a " (n)" suffix. It checks the collection
 * on API 29+ and the public directory on disk below that. On API 29+ the item is inserted as
 * pending, filled, then published, and a failed copy deletes the inserted item.
 */
package com.plugin.download;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

@TauriPlugin
public final class DownloadPlugin extends Plugin {
    /**
     * Used to reach the content resolver in both methods.
     */
    public final Activity activity;

    public DownloadPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    // Finds a display name that is not yet taken in the target collection
    public final String uniqueDownloadName(Uri uri, String relativePath, String displayName) throws IOException,
            IllegalAccessException, InvocationTargetException {
        String baseName;
        String extension;
        int nextIndex;
        // A dot at index 0 or no dot at all means no extension, so ".env" stays whole while
        // "photo.jpg" splits into "photo" and ".jpg".
        Integer dotIndex = displayName.lastIndexOf('.');
        if (dotIndex <= 0) {
            dotIndex = null;
        }
        baseName = displayName.substring(0, dotIndex != null ? dotIndex.intValue() : displayName.length());
        // The extension keeps its leading dot and is empty when there is none.
        extension = displayName.substring(baseName.length());
        // Matches a base ending in a space and a parenthesised number, e.g. "report (3)" gives
        // "report" and "3". The greedy first group means "a (1) (2)" gives "a (1)" and "2".
        MatchResult duplicateName = new Regex("^(.*) \\((\\d+)\\)$").matchEntire(baseName);
        if (duplicateName != null) {
            String unnumberedBase = duplicateName.getGroupValues().get(1);
            if (unnumberedBase != null) {
                baseName = unnumberedBase;
            }
        }
        // A name without a number suffix starts numbering at 1, so "photo.jpg" is first retried as
        // "photo (1).jpg".
        nextIndex = 1;
        if (duplicateName != null) {
            String copyNumber = duplicateName.getGroupValues().get(2);
            if (copyNumber != null) {
                // Decimal parse with optional sign; null when malformed or out of int range
                Integer parsedIndex = null;
                int length = copyNumber.length();
                int position = 0;
                boolean negative = false;
                // The negative bound of the accumulator: -Integer.MAX_VALUE for a positive result,
                // Integer.MIN_VALUE when a minus sign is present.
                int limit = -Integer.MAX_VALUE;
                boolean valid = length != 0;
                if (valid) {
                    char first = copyNumber.charAt(0);
                    if (first < '0') {
                        if (length == 1 || (first != '+' && first != '-')) {
                            valid = false;
                        } else {
                            position = 1;
                            if (first == '-') {
                                negative = true;
                                limit = Integer.MIN_VALUE;
                            }
                        }
                    }
                }
                if (valid) {
                    // Accumulated as a negative number so that Integer.MIN_VALUE fits
                    int result = 0;
                    while (position < length) {
                        int digit = Character.digit(copyNumber.charAt(position), 10);
                        // Checked before multiplying so that result * 10 cannot go past the limit.
                        if (digit < 0 || result < limit / 10) {
                            valid = false;
                            break;
                        }
                        result *= 10;
                        // Subtracting the digit would pass the limit, so the value is out of
                        // range.
                        if (result < limit + digit) {
                            valid = false;
                            break;
                        }
                        result -= digit;
                        position++;
                    }
                    if (valid) {
                        // Turns the accumulated negative value back into the signed result.
                        parsedIndex = negative ? result : -result;
                    }
                }
                // A suffix too large for an int, such as "(99999999999)", parses to null and
                // restarts numbering at 1.
                if (parsedIndex != null) {
                    // Continues after the existing copy number, e.g. "report (3).pdf" gives
                    // nextIndex 4.
                    nextIndex = parsedIndex.intValue() + 1;
                } else {
                    nextIndex = 1;
                }
            }
        }

        // Attempt 0 tries the name unchanged, and later attempts number upward from nextIndex. For
        // a taken "report (3).pdf", attempt 1 tries "report (4).pdf" and attempt 2 tries "report
        // (5).pdf".
        for (int attempt = 0; attempt < 10000; attempt++) {
            String candidate;
            if (attempt == 0) {
                candidate = displayName;
            } else {
                candidate = baseName + " (" + (nextIndex + attempt - 1) + ")" + extension;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore keeps relative_path with a trailing slash, hence the appended "/".
                // Any matching row means the name is taken, so only _id is fetched.
                Cursor cursor = this.activity.getContentResolver().query(
                    uri,
                    new String[] { "_id" },
                    "relative_path=? AND _display_name=?",
                    new String[] { relativePath + "/", candidate },
                    null);
                // A null cursor is treated as the name being free.
                if (cursor != null) {
                    boolean taken;
                    try {
                        taken = cursor.moveToFirst();
                    }
                    catch (Throwable e) {
                        // Closes the cursor, attaching any close failure to the original exception
                        // before it propagates.
                        CloseableKt.closeFinally(cursor, e);
                        throw e;
                    }
                    cursor.close();
                    if (taken) {
                        continue;
                    }
                }
            } else {
                // Below API 29 the name is checked as a real file in the public directory.
                File existing = new File(Environment.getExternalStoragePublicDirectory(relativePath), candidate);
                if (existing.exists()) {
                    continue;
                }
            }
            return candidate;
        }

        // Reached only after 10000 consecutive taken names.
        throw new IllegalStateException("Unable to allocate a unique download name");
    }

    @Command
    public final void publishDownload(Invoke invoke) {
        try {
            // A parse failure here is outside the inner catch, so it is rethrown instead of
            // rejected.
            PublishDownloadArgs args = invoke.parseArgs(PublishDownloadArgs.class);

            File sourceFile = new File(args.getSourcePath());
            if (!sourceFile.exists()) {
                JSObject errorObj = new JSObject();
                errorObj.put("error", "Source file not found: " + args.getSourcePath());
                // The rejection message is the JSON object's string form.
                invoke.reject(errorObj.toString());
                return;
            }

            try {
                boolean isImage = args.getMimeType().startsWith("image/");
                boolean isVideo = args.getMimeType().startsWith("video/");

                // The gallery is used only when requested and the type is image/ or video/.
                // Everything else goes to Downloads, which below API 29 has no collection of its
                // own and is reached through the files collection.
                boolean isGallery = args.getToGallery() && (isImage || isVideo);
                Uri collectionUri = (isGallery && isVideo)
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : (isGallery && isImage)
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? MediaStore.Downloads.EXTERNAL_CONTENT_URI
                            : MediaStore.Files.getContentUri("external");

                // Images and videos both land in DCIM/Camera when sent to the gallery.
                String relativePath = isGallery
                    ? (Environment.DIRECTORY_DCIM + "/Camera")
                    : Environment.DIRECTORY_DOWNLOADS;

                ContentResolver resolver = this.activity.getContentResolver();

                // Uses the collection chosen above, so the name is unique within that collection
                // and folder.
                String uniqueFileName = uniqueDownloadName(collectionUri, relativePath, args.getFileName());

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, uniqueFileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, args.getMimeType());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Keeps the item hidden from other apps until IS_PENDING is cleared after the
                    // copy.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                } else {
                    File targetDir = Environment.getExternalStoragePublicDirectory(relativePath);
                    // Below API 29 the absolute path is stored in DATA, so a name that resolves
                    // outside the target directory, e.g. one containing "../", is rejected.
                    if (!isInside(targetDir, new File(targetDir, uniqueFileName))) {
                        throw new Exception("Invalid file name: " + uniqueFileName);
                    }
                    values.put(MediaStore.MediaColumns.DATA, targetDir + "/" + uniqueFileName);
                }

                Uri uri = resolver.insert(collectionUri, values);
                if (uri == null) {
                    throw new Exception("Failed to insert into MediaStore");
                }

                // Writes go to the new item through the resolver rather than a file path.
                OutputStream os = resolver.openOutputStream(uri);
                if (os == null) {
                    throw new Exception("Failed to open output stream for " + uri);
                }

                try {
                    FileInputStream fis = new FileInputStream(sourceFile);
                    try {
                        // Copies in chunks of Kotlin's default buffer size until the source is
                        // exhausted.
                        ByteStreamsKt.copyTo(fis, os, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(fis, e);
                        throw e;
                    }
                    fis.close();
                } catch (Throwable e) {
                    // Closes the output stream first, adding any close failure to the original
                    // exception.
                    CloseableKt.closeFinally(os, e);
                    // The item is removed, so no hidden partial copy is left to take the name.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // The output is closed only after a complete copy, so the item holds all the
                // source bytes before it is published.
                os.close();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Cleared so the update changes only the pending flag.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }

                JSObject res = new JSObject();
                res.put("uri", uri.toString());
                invoke.resolve(res);
            } catch (Exception e) {
                JSObject errorObj = new JSObject();
                String message = e.getMessage();
                // Exceptions without a message still produce an "error" field.
                errorObj.put("error", message == null ? "Unknown error" : message);
                invoke.reject(errorObj.toString());
            }
        } catch (Throwable thrown) {
            // Anything escaping the inner catch, including Errors and argument parse failures,
            // propagates unchanged.
            throw rethrow(thrown);
        }
    }

    // Whether the file resolves to a location below the base directory
    private static boolean isInside(File base, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparing.
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator keeps "/a/bc" from counting as inside "/a/b"; the base itself is
        // not counted as inside.
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so checked throwables pass through. The return type
        // lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
