/*
 * Content provider that records what the app writes to the "media" authority. insert keeps each
 * ContentValues under its "_data" path, delete removes a row by the first selection argument, and
 * query, getType and update return nothing. Tests read rows to see which files the app registered.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the device's media store (authority "media"): keeps the rows inserted into it,
 * by file path.
 */
public class MediaStoreStandIn extends ContentProvider
{
    /**
     * Keyed by "_data"; inserting the same path again replaces the row but keeps its original
     * position in the order.
     */
    final Map<String, ContentValues> rows = new LinkedHashMap<>();

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Uri insert(Uri table, ContentValues values)
    {
        rows.put(values.getAsString("_data"), values);
        // The returned id is the row count after the insert; for example, the third distinct path
        // gets id 3.
        return ContentUris.withAppendedId(table, rows.size());
    }

    /** Only "_data=?" selections, as the app makes them. */
    @Override
    public int delete(Uri table, String selection, String[] selectionArgs)
    {
        // Returns 1 when a row keyed by selectionArgs[0] was removed and 0 otherwise; the
        // selection string itself is not read.
        return rows.remove(selectionArgs[0]) != null ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
