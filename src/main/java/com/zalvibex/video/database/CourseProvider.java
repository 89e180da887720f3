/*
 * ContentProvider that maps each of three table URIs to a table in the DBHelper database. Queries,
 * inserts, updates and deletes pass the caller's selection straight to SQLiteDatabase.
 */
package com.zalvibex.video.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves DBStore's three content URIs from download.db; the path segment names the table.
 * DBManager only uses the plain table URIs with a where clause, so no id form is matched.
 */
public class CourseProvider extends ContentProvider {

    /**
     * An entry's array index is its UriMatcher code, so this order decides which table each code
     * reaches.
     */
    private static final String[] TABLES = {
            DBStore.DOWNLOAD_RECORD_TBL_NAME,
            DBStore.VIDEO_INFO_TBL_NAME,
            DBStore.VIDEO_DETAIL_INFO_TBL_NAME
    };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            // For example, the video info table's path registers code 1, and getTable maps code 1
            // back to TABLES[1].
            MATCHER.addURI(DBStore.AUTHORITY, TABLES[i], i);
        }
    }

    private DBHelper mHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here. SQLiteOpenHelper opens the database at the first
        // getReadableDatabase or getWritableDatabase call.
        mHelper = new DBHelper(getContext());
        return true;
    }

    private String getTable(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            // An unknown path throws rather than falling back to some default table.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // No GROUP BY or HAVING is applied.
        return mHelper.getReadableDatabase().query(getTable(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Returns null when the row is refused, e.g. a URL or id that is already stored.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on error. A success with row 42 gives the table URI
        // with 42 appended.
        return rowId < 0 ? null : ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed. A null selection deletes every row in the table.
        return mHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
    }
}
