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
    /**
     * Reads exactly the keys that toJson writes, so rename keys in both places together. A missing
     * key or wrong type throws JSONException.
     */
    public static CompressionInputStamp fromJson(JSONObject jSONObject) throws JSONException {
        String string = jSONObject.getString("path");
        return new CompressionInputStamp(string, jSONObject.getLong("device"), jSONObject.getLong("inode"), jSONObject.getLong("size"), jSONObject.getLong("mtime"), jSONObject.getLong("mtime_ns"), jSONObject.getLong("ctime"), jSONObject.getLong("ctime_ns"), jSONObject.getBoolean("precise"));
    }

    /**
     * Returns the snapshot's info object only when it belongs to the given job, was observed
     * within the last 30 seconds and its precise input stamp matches the given one; otherwise null.
     */
    public static JSONObject parseSnapshot(String snapshotJson, String jobId, CompressionInputStamp inputStamp) {
        Object jsonObject;
        try {
            JSONObject root = new JSONObject(snapshotJson);
            JSONObject info = root.getJSONObject("info");
            String string = root.getString("job_id");
            long observedMs = info.getLong("_observed_ms");
            long elapsedRealtime = SystemClock.elapsedRealtime();
            JSONObject stampJson = info.getJSONObject("_input_stamp");
            CompressionInputStamp snapshotStamp = fromJson(stampJson);
            // Accepted only if the job ids match, both stamps are precise and equal, the size is
            // positive and the snapshot is at most 30 s old. elapsedRealtime counts from boot, so
            // an observation time ahead of now is rejected. Example: observed 100000, now 125000
            // gives an age of 25000, accepted; now 131000 is rejected.
            jsonObject = (string.equals(jobId) && !StringsKt.isBlank(jobId) && snapshotStamp.precise && inputStamp.precise && snapshotStamp.equals(inputStamp) && inputStamp.size > 0 && observedMs >= 0 && elapsedRealtime >= observedMs && elapsedRealtime - observedMs <= 30000) ? info : null;
        } catch (Throwable th) {
            // Any parse or lookup failure ends in a null result rather than an exception.
            jsonObject = null;
        }
        return (JSONObject) jsonObject;
    }

    /**
     * Stats the already-open descriptor, so the size and inode describe the file that was opened.
     * It must be a regular, non-empty file whose first byte reads; otherwise it fails with
     * compression_audio_load. Nanosecond times and precise=true only on API 27 and above; below
     * that the nanos are 0.
     */
    public static CompressionInputStamp captureStamp(String path) throws ErrnoException, CompressionInspectionFailure, IOException,
            IllegalAccessException, InvocationTargetException {
        long modifiedNanos;
        FileInputStream fileInputStream = new FileInputStream(path);
        CompressionInputStamp compressionInputStamp;
        try {
            FileInputStream fileInputStream2 = fileInputStream;
            StructStat structStatFstat = Os.fstat(fileInputStream2.getFD());
            if (!OsConstants.S_ISREG(structStatFstat.st_mode) || structStatFstat.st_size <= 0 || fileInputStream2.read() < 0) {
                throw new CompressionInspectionFailure("compression_audio_load");
            }
            boolean z = Build.VERSION.SDK_INT >= 27;
            // Canonical path, so different spellings of the same file give equal stamps.
            String canonicalPath = new File(path).getCanonicalPath();
            long device = structStatFstat.st_dev;
            long inode = structStatFstat.st_ino;
            long size = structStatFstat.st_size;
            long modifiedSecs = structStatFstat.st_mtime;
            if (Build.VERSION.SDK_INT >= 27) {
                modifiedNanos = structStatFstat.st_mtim.tv_nsec;
            } else {
                modifiedNanos = 0;
            }
            compressionInputStamp = new CompressionInputStamp(canonicalPath, device, inode, size, modifiedSecs, modifiedNanos, structStatFstat.st_ctime, Build.VERSION.SDK_INT >= 27 ? structStatFstat.st_ctim.tv_nsec : 0L, z);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(fileInputStream, th);
            }
        }
        // On the failure path the stream goes to closeFinally together with the error. On success it
        // is closed here, after the stamp is built.
        fileInputStream.close();
        return compressionInputStamp;
    }

    /**
     * Key names must match fromJson exactly.
     */
    public static JSONObject toJson(CompressionInputStamp compressionInputStamp) throws JSONException {
        JSONObject jSONObjectPut = new JSONObject().put("path", compressionInputStamp.path).put("device", compressionInputStamp.device).put("inode", compressionInputStamp.inode).put("size", compressionInputStamp.size).put("mtime", compressionInputStamp.modifiedSecs).put("mtime_ns", compressionInputStamp.modifiedNanos).put("ctime", compressionInputStamp.changedSecs).put("ctime_ns", compressionInputStamp.changedNanos).put("precise", compressionInputStamp.precise);
        return jSONObjectPut;
    }
}
