/*
 * Turns a file into a CompressionInputStamp by opening it and reading fstat, and converts stamps
 * to and from JSON. parseSnapshot uses that JSON form to decide whether a cached info object still
 * applies: it reads the stored stamp back with fromJson and compares it field by field with a
 * newly captured one. toJson and fromJson must use the same key names, or a saved stamp will no
 * longer match a live one. Failures while capturing surface as CompressionInspectionFailure or I/O
 * errors, while snapshot parsing never throws and returns null instead.
 */
package com.renrania.app;

import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class CompressionInputMetadata {
    public static CompressionInputStamp fromJson(JSONObject json) throws JSONException {
        // Every key is required, so getString, getLong or getBoolean throws JSONException when any
        // field is missing or has the wrong type.
        return new CompressionInputStamp(json.getString("path"), json.getLong("device"), json.getLong("inode"), json.getLong("size"), json.getLong("mtime"), json.getLong("mtime_ns"), json.getLong("ctime"), json.getLong("ctime_ns"), json.getBoolean("precise"));
    }

    /**
     * Returns the snapshot's info object only when it belongs to the given job, was observed
     * within the last 30 seconds and its precise input stamp matches the given one; otherwise null.
     */
    public static JSONObject parseSnapshot(String snapshotJson, String jobId, CompressionInputStamp inputStamp) {
        JSONObject result;
        try {
            JSONObject root = new JSONObject(snapshotJson);
            JSONObject info = root.getJSONObject("info");
            String snapshotJobId = root.getString("job_id");
            // This value is compared with SystemClock.elapsedRealtime, so it has to come from that
            // same since-boot clock for the age check to mean anything.
            long observedMs = info.getLong("_observed_ms");
            long elapsedRealtime = SystemClock.elapsedRealtime();
            JSONObject stampJson = info.getJSONObject("_input_stamp");
            CompressionInputStamp snapshotStamp = fromJson(stampJson);
            // The checks also need a non-blank job id, a positive file size and an observed time
            // that is not in the future. Worked case: observed 100000 and now 130000 gives an age
            // of exactly 30000, which is accepted, while now 130001 is rejected.
            result = (snapshotJobId.equals(jobId) && !StringsKt.isBlank(jobId) && snapshotStamp.precise && inputStamp.precise && snapshotStamp.equals(inputStamp) && inputStamp.size > 0 && observedMs >= 0 && elapsedRealtime >= observedMs && elapsedRealtime - observedMs <= 30000) ? info : null;
        } catch (Throwable th) {
            // Malformed JSON, missing keys or any other throwable all lead to null, so callers
            // only ever see a usable info object or nothing.
            result = null;
        }
        return result;
    }

    public static CompressionInputStamp captureStamp(String path) throws ErrnoException, CompressionInspectionFailure, IOException,
            IllegalAccessException, InvocationTargetException {
        long modifiedNanos;
        FileInputStream fileInputStream = new FileInputStream(path);
        CompressionInputStamp compressionInputStamp;
        try {
            // The stat comes from the descriptor that was just opened, so it describes the same
            // file the following read touches.
            StructStat stat = Os.fstat(fileInputStream.getFD());
            // Rejects directories and other non-regular files, zero-size files and files whose
            // first byte cannot be read. All of these fail with the audio-load reason.
            if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_size <= 0 || fileInputStream.read() < 0) {
                throw new CompressionInspectionFailure("compression_audio_load");
            }
            // Nanosecond fields of StructStat are read only on API 27 and above, so older devices
            // get stamps with both nano fields set to 0 and precise set to false. parseSnapshot
            // never accepts such stamps.
            boolean precise = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;
            // The canonical form resolves relative parts and symbolic links, so two spellings of
            // the same file produce equal stamps.
            String canonicalPath = new File(path).getCanonicalPath();
            long device = stat.st_dev;
            long inode = stat.st_ino;
            long size = stat.st_size;
            long modifiedSecs = stat.st_mtime;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                modifiedNanos = stat.st_mtim.tv_nsec;
            } else {
                modifiedNanos = 0;
            }
            compressionInputStamp = new CompressionInputStamp(canonicalPath, device, inode, size, modifiedSecs, modifiedNanos, stat.st_ctime, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? stat.st_ctim.tv_nsec : 0L, precise);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                // closeFinally closes the stream and attaches any close error to the original
                // throwable, which is then rethrown.
                CloseableKt.closeFinally(fileInputStream, th);
            }
        }
        // On the failure path the stream goes to closeFinally together with the error. On success it
        // is closed here, after the stamp is built.
        fileInputStream.close();
        return compressionInputStamp;
    }

    /**
     * Key names must mirror fromJson exactly, because parseSnapshot rebuilds the stamp from this
     * JSON and compares it with equals.
     */
    public static JSONObject toJson(CompressionInputStamp stamp) throws JSONException {
        return new JSONObject().put("path", stamp.path).put("device", stamp.device).put("inode", stamp.inode).put("size", stamp.size).put("mtime", stamp.modifiedSecs).put("mtime_ns", stamp.modifiedNanos).put("ctime", stamp.changedSecs).put("ctime_ns", stamp.changedNanos).put("precise", stamp.precise);
    }
}
