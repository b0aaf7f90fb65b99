/*
 * Stand-in for the device's contacts provider (ContactsContract, a system app, not rebuilt). It
 * keeps the contacts saved to it in memory and answers the queries the SDK makes: the contacts
 * (_id, display_name; sorted by name), a contact's structured name (data: data2 given, data5
 * middle, data3 family name) and its mobile number (data/phones: data1). A host registers it under
 * ContactsContract.AUTHORITY.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceContacts extends ContentProvider {
    /** Each contact's columns by name; "phone" is its mobile number. */
    private final List<Map<String, String>> contacts = new ArrayList<>();

    /** Saves a contact, as the user does in the contacts app ("" for a part it lacks). */
    public synchronized void add(String given, String middle, String family, String phone) {
        Map<String, String> contact = new HashMap<>();
        contact.put("_id", String.valueOf(contacts.size() + 1));
        contact.put("contact_id", contact.get("_id"));
        contact.put("display_name", (given + " " + middle + " " + family).replaceAll(" +", " ").trim());
        contact.put("data1", contact.get("display_name"));
        contact.put("data2", given);
        contact.put("data5", middle);
        contact.put("data3", family);
        contact.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        contact.put("phone", phone);
        contacts.add(contact);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean phones = uri.getPath().endsWith("/phones");
        List<Map<String, String>> sorted = new ArrayList<>(contacts);
        sorted.sort(Comparator.comparing(contact -> contact.get("display_name")));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, String> contact : sorted) {
            // a data or phone query names its contact first
            if (selectionArgs == null || selectionArgs[0].equals(contact.get("_id")) && !(phones && contact.get("phone").isEmpty())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = phones && "data1".equals(projection[i]) ? contact.get("phone") : contact.get(projection[i]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
