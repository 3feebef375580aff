package com.pelletix.hemo.resources;

import android.content.Context;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import model.Contact;
import util.FileUtils;

/**
 * Reads the stored medical contacts (the rows MedicalContacts inserts through DatabaseHelper).
 */
public class ContactStore {

    public ContactStore() {
    }

    /** The stored medical contacts in the order they were added; empty if none or on error. */
    public List<Contact> load(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        try {
            dbHelper.open();
            return dbHelper.getContacts();
        } catch (RuntimeException e) {
            FileUtils.logException(e, ContactStore.class.getSimpleName());
            return new ArrayList<>();
        } finally {
            dbHelper.close();
        }
    }
}
