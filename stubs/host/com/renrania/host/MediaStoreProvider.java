// Stands in for the device's media store, the content provider behind MediaStore's URIs (authority
// "media"), which Robolectric does not have. Register it in a test with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
package com.renrania.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rows live in memory per collection (content://media/VOLUME/COLLECTION[/ID], e.g. video/media,
 * images/media, downloads); as on a phone with one storage, "external" and "external_primary" are
 * the same volume. Like MediaStore it answers an insert with the item's URI, keeps RELATIVE_PATH
 * with a trailing slash, answers selections of the form "col=? AND col=?", and keeps each item's
 * bytes in a file (under the app's cache folder) that openFile serves. While {@link #full} is set
 * the volume has no space left: writes fail with ENOSPC (they go to /dev/full).
 */
public final class MediaStoreProvider extends ContentProvider {
    private final Map<String, Map<Long, ContentValues>> collections = new LinkedHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    public volatile boolean full;

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String collection(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int end = id(uri) < 0 ? segments.size() : segments.size() - 1;
        return TextUtils.join("/", segments.subList(1, end));
    }

    private static long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    private synchronized ContentValues row(Uri uri) {
        Map<Long, ContentValues> rows = collections.get(collection(uri));
        return rows == null ? null : rows.get(id(uri));
    }

    private File data(Uri uri) {
        File dir = new File(getContext().getCacheDir(), "media-store-standin");
        dir.mkdirs();
        return new File(dir, String.valueOf(id(uri)));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String relativePath = row.getAsString("relative_path");
        if (relativePath != null && !relativePath.endsWith("/")) {
            row.put("relative_path", relativePath + "/");
        }
        long id = nextId.getAndIncrement();
        row.put("_id", id);
        collections.computeIfAbsent(collection(uri), key -> new LinkedHashMap<>()).put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * sortOrder is ignored and rows come back in insertion order, whereas MediaStore applies the
     * ORDER BY.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<ContentValues> matches = new ArrayList<>();
        Map<Long, ContentValues> rows = collections.getOrDefault(collection(uri), new LinkedHashMap<>());
        // Any other selection, such as "col LIKE ?" or a literal value, throws
        // IllegalArgumentException here, whereas MediaStore accepts SQL WHERE clauses.
        String[] terms = TextUtils.isEmpty(selection) ? new String[0] : selection.split("(?i)\\s+AND\\s+");
        for (ContentValues row : rows.values()) {
            boolean match = id(uri) < 0 || row.getAsLong("_id") == id(uri);
            for (int i = 0; i < terms.length && match; i++) {
                String column = terms[i].replaceAll("\\s*=\\s*\\?$", "").trim();
                if (column.equals(terms[i].trim())) {
                    throw new IllegalArgumentException("Unsupported selection: " + selection);
                }
                match = selectionArgs[i].equals(row.getAsString(column));
            }
            if (match) {
                matches.add(row);
            }
        }
        String[] columns = projection != null ? projection
                : matches.isEmpty() ? new String[] { "_id" } : matches.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : matches) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString("mime_type");
    }

    /**
     * Ignores the selection and changes only the row addressed by an ID; a collection URI updates
     * nothing, unlike MediaStore, which updates every matching row.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    /**
     * Deletion likewise ignores the selection, and a collection URI deletes nothing, unlike
     * MediaStore.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Map<Long, ContentValues> rows = collections.get(collection(uri));
        if (rows == null || rows.remove(id(uri)) == null) {
            return 0;
        }
        data(uri).delete();
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (row(uri) == null) {
            throw new FileNotFoundException("No item at " + uri);
        }
        if (full && !mode.equals("r")) {
            return ParcelFileDescriptor.open(new File("/dev/full"), ParcelFileDescriptor.MODE_WRITE_ONLY);
        }
        return ParcelFileDescriptor.open(data(uri), ParcelFileDescriptor.parseMode(mode));
    }
}
