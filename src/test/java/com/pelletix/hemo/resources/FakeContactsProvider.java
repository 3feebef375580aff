/*
 * Serves contact rows from the static PEOPLE map, so code that queries the contacts authority
 * reads data the test has set up. Only query does any work; the other overrides return null, 0 or
 * true. A query whose first path segment is data returns a one-column cursor with the mobile
 * number, and any other path returns the id and display name.
 */
package com.pelletix.hemo.resources;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The phone's contacts for the tests: id -> {display name, mobile number}; answers the queries MedicalContacts makes. */
public class FakeContactsProvider extends ContentProvider {
    /**
     * Keyed by contact id as a string: index 0 is the display name and index 1 the number. It is
     * static, so a test must clear it before filling it.
     */
    static final Map<String, String[]> PEOPLE = new LinkedHashMap<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // The selection text is never parsed: the first argument is taken as the contact id, and
        // an unknown id gives an empty cursor rather than an error.
        if (path.get(0).equals("data")) { // mobile numbers: contact_id = ? AND data2 = 2
            MatrixCursor phones = new MatrixCursor(new String[]{"data1"});
            String[] person = PEOPLE.get(args[0]);
            if (person != null) phones.addRow(new Object[]{person[1]});
            return phones;
        }
        // For contacts/7 the id 7 comes from the path; for a bare contacts URI the first selection
        // argument is used instead.
        String id = path.size() > 1 ? path.get(1) : args[0]; // contacts/<id> or contacts with _id=?
        MatrixCursor contacts = new MatrixCursor(new String[]{"_id", "display_name"});
        String[] person = PEOPLE.get(id);
        if (person != null) contacts.addRow(new Object[]{id, person[0]});
        return contacts;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
