/*
 * Runs MedicalContacts with FakeContactsProvider registered under the contacts authority and
 * READ_CONTACTS granted. It checks both the list on screen and the rows that DatabaseHelper
 * stores. add opens the add dialog, passes the notice dialog when it appears, and answers the pick
 * intent with a contacts URI for the given id. The single test adds contacts, deletes one by long
 * press, removes one from the phone's data, then adds one contact twice and deletes it.
 */
package com.pelletix.hemo.resources;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.pelletix.hemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import database.DatabaseHelper;
import model.Contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MedicalContactsTest {
    private MedicalContacts screen;

    /**
     * Opens a fresh helper on each call and closes it in finally, so every check reads the
     * database as it is at that moment.
     */
    private static List<Contact> stored() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        try {
            return db.getContacts();
        } finally {
            db.close();
        }
    }

    /**
     * Presses a button of the newest dialog, then idles the main looper so the work posted by the
     * click has run before the checks.
     */
    private void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Add, then the button of the add dialog; the contacts app answers with the contact. */
    private void add(int button, String id) {
        screen.findViewById(R.id.add_contacts_button_layout).performClick();
        // The notice dialog has no add buttons; confirming it brings up the add dialog itself.
        if (ShadowDialog.getLatestDialog().findViewById(button) == null) {
            dialogButton(AlertDialog.BUTTON_POSITIVE); // the notice shown before the first contact
        }
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Intent asked = shadowOf(screen).getNextStartedActivity();
        // The URI ends in the contact id, which FakeContactsProvider reads from the path.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
    }

    @Test
    public void addTwoDeleteOneAndDropOneGoneFromThePhone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        // PEOPLE is static, so it is cleared before this test's two entries go in.
        FakeContactsProvider.PEOPLE.clear();
        FakeContactsProvider.PEOPLE.put("7", new String[]{"Dr Zhou", "5550107"});
        FakeContactsProvider.PEOPLE.put("3", new String[]{"Ann Nurse", "5550103"});
        screen = Robolectric.buildActivity(MedicalContacts.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.listView2);

        add(R.id.btndialog_fromcontacts, "7");
        add(R.id.btndialog_AddManually, "3");
        assertEquals(2, stored().size());
        assertEquals("5550103", stored().get(1).getPhone());
        // Ann Nurse is listed first though she was added second: the list shows names in order,
        // while the stored rows keep the order of insertion.
        assertEquals("Ann Nurse", list.getItemAtPosition(0)); // names are listed in order

        shadowOf(list).populateItems();
        // The listener is called directly for row 0, Ann Nurse, and the confirm button that
        // follows deletes her.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0); // a long press on the row
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, stored().size());
        assertEquals("Dr Zhou", stored().get(0).getName());
        assertEquals(1, list.getCount());

        // Dr Zhou is deleted in the phone's contacts app, opened from the list
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"), view.getData());
        FakeContactsProvider.PEOPLE.remove("7");
        // Coming back with RESULT_CANCELED and no data still makes the screen check the phone
        // again; Dr Zhou is gone there, so both his row and his name are dropped.
        shadowOf(screen).receiveResult(view, Activity.RESULT_CANCELED, null);

        assertEquals(0, stored().size());
        assertEquals(0, list.getCount());
        // With no contacts left, current_track2 is shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.current_track2).getVisibility());

        // the same contact added twice: deleting it takes both rows and both names
        add(R.id.btndialog_fromcontacts, "3");
        // The same id added twice gives two stored rows, and one delete must remove both rows and
        // both names.
        add(R.id.btndialog_fromcontacts, "3");
        shadowOf(list).populateItems();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, stored().size());
        assertEquals(0, list.getCount());
    }
}
