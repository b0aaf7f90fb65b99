/*
 * Stand-in for the device's media store (MediaStore's provider, a system app, not rebuilt). It keeps
 * each inserted item as a file of its own (content://media/external/images/media/<n>): insert makes
 * the item, openFile gives its file to write and read, update takes the item's column changes and
 * delete drops the item and its file. A host registers it under MediaStore.AUTHORITY.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceMediaStore extends ContentProvider {
    /** The items, by their uri: their columns. */
    public final Map<Uri, ContentValues> items = new ConcurrentHashMap<>();
    private long lastId;

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri item = ContentUris.withAppendedId(uri, ++lastId);
        items.put(item, new ContentValues(values));
        return item;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!items.containsKey(uri)) {
            throw new FileNotFoundException("no media item " + uri);
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues item = items.get(uri);
        if (item == null) {
            return 0;
        }
        item.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        file(uri).delete();
        return items.remove(uri) == null ? 0 : 1;
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
