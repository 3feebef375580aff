/*
 * Keeps a user's list of medical contacts, stored through DatabaseHelper and ContactStore, in sync
 * with the device contacts provider. A contact is added by picking one from the device contacts
 * (request code 1) or by creating one in the contacts app (request code 2). onActivityResult
 * passes the returned intent to onContactSaved, which reads the provider row, stores it and
 * updates two lists. contacts holds the Contact objects with ids and phones. contactNames holds
 * the display strings and is the same list object the adapter shows. When an intent returns no
 * data, or once the contacts permission is granted, removeNonexistingContacts drops stored
 * contacts that the provider no longer has.
 */
package com.pelletix.hemo.resources;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import database.DatabaseHelper;

import model.Contact;

import com.pelletix.hemo.R;
import com.pelletix.hemo.utility.PermissionRequester;
import com.pelletix.hemo.utility.PermissionType;
import com.pelletix.hemo.utility.PermissionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import core.BaseActivity2;

public class MedicalContacts extends BaseActivity2 implements PermissionUtils.PermissionCallback {
    /**
     * The adapter holds this same list object, so adding or removing names here changes what the
     * ListView shows once notifyDataSetChanged runs.
     */
    private final ArrayList<String> contactNames = new ArrayList<>();
    private ListView listView;
    /**
     * onCreate replaces this list with the result of ContactStore.load before the names are built
     * from it.
     */
    private List<Contact> contacts = new ArrayList<>();
    /**
     * open() is called before each write made through this helper in this class.
     */
    private final DatabaseHelper dbHelper = new DatabaseHelper(this);
    private final ContactStore contactStore = new ContactStore();
    /**
     * This is the same placeholder view that some methods look up again by R.id.current_track2.
     */
    private RelativeLayout emptyView;
    private PermissionRequester permissionRequester = null;
    private ContactListAdapter adapter;

    /**
     * Returns true only when the contacts provider still has a row whose _id equals contactId. The
     * try-with-resources block closes the cursor on every path.
     */
    private boolean checkForContact(Context context, String contactId) {
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id"}, "_id=?", new String[]{contactId}, null)) {
            return cursor.moveToFirst();
        }
    }

    /**
     * After confirmation, deletes by name from the database and from both lists. Cancel does
     * nothing.
     */
    private void showDeleteDialog(final String name, final String contactId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete");
        builder.setMessage(R.string.MedicalContects_contect_delete);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dbHelper.open();
                // Deletion is by name, so every stored contact with exactly this name is removed,
                // not just the one that was long-pressed.
                dbHelper.delete(name);
                // removeAll with a singleton drops every equal entry. remove(Object) would drop
                // only the first one.
                contactNames.removeAll(Collections.singleton(name));
                // the stored rows of that name are gone, so their contacts leave the list too
                for (Iterator<Contact> it = contacts.iterator(); it.hasNext(); ) {
                    if (name.equals(it.next().getName())) {
                        it.remove();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                // Once the last name is gone, the empty-list placeholder is shown again.
                if (contactNames.size() == 0) {
                    ((RelativeLayout) findViewById(R.id.current_track2)).setVisibility(View.VISIBLE);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Offers three choices in a custom dialog: pick an existing contact, create a new one, or
     * cancel. Each choice cancels the dialog after starting its activity.
     */
    private void showAddContactOptions() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialogmedical, (ViewGroup) findViewById(R.id.layout_dialog));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(layout)
                .create();

        dialog.show();
        // The buttons are looked up after show(), because that is when the dialog creates its
        // content view.
        Button btndialog_fromcontacts = (Button) dialog.findViewById(R.id.btndialog_fromcontacts);
        Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");
        btndialog_fromcontacts.setTypeface(font);
        btndialog_fromcontacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back with request code 1. onActivityResult only acts on it when
                // the result is RESULT_OK.
                Intent contactPickerIntent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
                MedicalContacts.this.startActivityForResult(contactPickerIntent, 1);
                dialog.cancel();
            }

        });
        Button btndialog_AddManually = (Button) dialog.findViewById(R.id.btndialog_AddManually);
        btndialog_AddManually.setTypeface(font);
        btndialog_AddManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactAddIntent = new Intent("android.intent.action.INSERT");
                contactAddIntent.setType("vnd.android.cursor.dir/contact");
                // This extra asks the contacts app to return to this screen as soon as the new
                // contact is saved. The result then arrives under request code 2.
                contactAddIntent.putExtra("finishActivityOnSaveCompleted", true);
                MedicalContacts.this.startActivityForResult(contactAddIntent, 2);
                dialog.cancel();
            }

        });
        Button btndialog_Cancel = (Button) dialog.findViewById(R.id.btndialog_cancel);
        btndialog_Cancel.setTypeface(font);
        btndialog_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    /**
     * Shown only before the first contact is added. OK leads on to the add options.
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Notice");
        builder.setMessage(R.string.MedicalContects_dis);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showAddContactOptions();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Has two paths. If data is present, the returned contact URI is queried for _id and
     * display_name, with "Unnamed" used when the name is null. The mobile number is added if one
     * exists, the contact is stored, and it is appended to both lists. If data is null, the method
     * instead reconciles the lists with the provider.
     */
    private void onContactSaved(Intent data) {
        if (data != null) {
            Contact contact = new Contact();
            Uri contactData = data.getData();
            Cursor c = getContentResolver().query(contactData, null, null, null, null);
            // For an empty cursor, the cursor is closed and nothing is stored.
            if (c.moveToFirst()) {
                contact.setId(c.getString(c.getColumnIndex("_id")));
                String name = c.getString(c.getColumnIndex("display_name"));
                if (name == null) {
                    name = "Unnamed";
                }
                contact.setName(name);
                // The cursor is closed before getPhoneNumber opens its own two cursors on the same
                // URI.
                c.close();
                String phone = getPhoneNumber(contactData);
                if (phone != null) {
                    contact.setPhone(phone);
                }
                this.dbHelper.open();
                this.dbHelper.insert(contact);
                this.contactNames.add(contact.getName());
                // Only contactNames is sorted. contacts keeps the order in which contacts were
                // added.
                Collections.sort(this.contactNames);
                this.contacts.add(contact);
                this.adapter.notifyDataSetChanged();
                ((RelativeLayout) findViewById(R.id.current_track2)).setVisibility(View.GONE);
                this.dbHelper.close();
            } else {
                c.close();
            }
        } else {
            // No result intent, which can happen on the request-code-2 path. Stored contacts
            // missing from the provider are pruned, the list is redrawn, and the empty view is
            // shown if nothing is left.
            removeNonexistingContacts();
            this.adapter.notifyDataSetChanged();
            this.listView.invalidate();
            if (this.contacts.size() == 0) {
                this.emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scans every contact, compares names ignoring case, and keeps overwriting the result. It
     * returns the id of the last match, or null when none match. Example: with Ann (id 5) and ann
     * (id 9), looking up "ANN" returns "9".
     */
    private String findContactId(String name) {
        String contactId = null;
        for (Contact contact : this.contacts) {
            if (contact.getName().equalsIgnoreCase(name)) {
                contactId = contact.getId();
            }
        }
        return contactId;
    }

    /**
     * Runs two queries. The first resolves the contact's _id from the URI. The second reads data1
     * from the first matching phone row for that id. It returns null when no such row exists.
     */
    private String getPhoneNumber(Uri uri) {
        Cursor contactInfoCursor = getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        String id = null;
        if (contactInfoCursor.moveToFirst()) {
            id = contactInfoCursor.getString(contactInfoCursor.getColumnIndex("_id"));
        }
        contactInfoCursor.close();
        String phone = null;
        // data2 = 2 selects the mobile number
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"data1"}, "contact_id = ? AND data2 = 2", new String[]{id}, null);
        if (c.moveToFirst()) {
            phone = c.getString(c.getColumnIndex("data1"));
        }
        c.close();
        Log.d(BaseActivity2.TAG, "Contact Phone Number: " + phone);
        return phone;
    }

    /**
     * Uses an explicit iterator so that it.remove() can delete during the loop without a
     * ConcurrentModificationException. For each contact whose id the provider no longer has,
     * stored rows are deleted by phone number and the name is dropped using contact.toString().
     */
    private void removeNonexistingContacts() {
        Iterator<Contact> it = this.contacts.iterator();
        while (it.hasNext()) {
            Contact contact = it.next();
            String id = contact.getId();
            String phoneNumber = contact.getPhone();
            if (!checkForContact(this, id)) {
                this.dbHelper.open();
                this.dbHelper.deleteByPhone(phoneNumber);
                this.contactNames.remove(contact.toString());
                it.remove();
            }
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        // Asks for READ_CONTACTS again through PermissionUtils, then closes this screen.
        String permission = "android.permission.READ_CONTACTS";
        PermissionUtils.requestPermission(this, true, new String[]{permission});

        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick only counts when confirmed.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            onContactSaved(data);
        }
        // Request code 2 serves both the insert intent and the view intent started by a tap.
        // RESULT_CANCELED is accepted too, so returning from the contacts app still reaches
        // onContactSaved and can reconcile the lists.
        if (requestCode == 2 && (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
            onContactSaved(data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medical_contacts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.txt_title)).setText(getString(R.string.title_medical_contacts));
        setToolbar(toolbar);

        this.emptyView = findViewById(R.id.current_track2);

        // Stored contacts are loaded before the permission request. Pruning them against the
        // provider waits for onPermissionGranted.
        this.contacts = this.contactStore.load(this);
        this.permissionRequester = new PermissionRequester(this);
        this.permissionRequester.request(
                this,
                PermissionType.CONTACTS,
                "READ_CONTACTS",
                1,
                true,
                true,
                null,
                true,
                false
        );
        // The placeholder is made visible only when nothing is stored.
        if (this.contacts.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        }
        // Names come from Contact.toString(), so the list shows whatever that method returns.
        for (Contact contact : this.contacts) {
            this.contactNames.add(contact.toString());
        }
        this.listView = findViewById(R.id.listView2);
        this.adapter = new ContactListAdapter(this.contactNames);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // The name is read from the adapter at this position, and the id from contacts at
                // the same index.
                String name = MedicalContacts.this.listView.getItemAtPosition(position).toString();
                String contactId = MedicalContacts.this.contacts.get(position).getId();
                MedicalContacts.this.showDeleteDialog(name, contactId);
                return true;
            }
        });
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped name is mapped to an id with findContactId. The contact's system page
                // is then opened, and its return runs onContactSaved through request code 2.
                String item = MedicalContacts.this.listView.getItemAtPosition(position).toString();

                String contactId = MedicalContacts.this.findContactId(item);
                Intent editContactIntent = new Intent("android.intent.action.VIEW",
                        Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + contactId));
                MedicalContacts.this.startActivityForResult(editContactIntent, 2);
            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.medical_contacts, menu);
        // Clicks are handled by the TextView inside the item's action view, not by
        // onOptionsItemSelected.
        TextView button = (TextView) menu.findItem(R.id.add_contact_button).getActionView().findViewById(R.id.add_contacts_button_layout);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list means this is the first add, so the notice dialog is shown before
                // the add options.
                if (MedicalContacts.this.contactNames.size() == 0) {
                    MedicalContacts.this.showNoticeDialog();
                } else {
                    MedicalContacts.this.showAddContactOptions();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent openPage;
        switch (item.getItemId()) {
            case R.id.menusafetyinfo:

                openPage = new Intent(this, SafetyInfo.class);
                openPage.putExtra("showActionBar", true);
                startActivity(openPage);
                break;
            case R.id.menuterms:

                openPage = new Intent(this, TermsAndConditions.class);
                startActivity(openPage);
                break;
        }
        // Every item, including the two handled above, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded so the requester started in onCreate can complete its request.
        this.permissionRequester.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // With read access granted, stored contacts are checked against the provider.
        removeNonexistingContacts();
    }

    /**
     * Serves the shared name list. Each item's id is simply its position.
     */
    class ContactListAdapter extends BaseAdapter {
        final ArrayList<String> contactNames;

        ContactListAdapter(ArrayList<String> contactNames) {
            this.contactNames = contactNames;
        }

        @Override
        public int getCount() {
            return this.contactNames.size();
        }

        @Override
        public Object getItem(int position) {
            return this.contactNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call without reusing convertView, and sets only its
            // text.
            LayoutInflater inflater = (LayoutInflater) MedicalContacts.this.getSystemService("layout_inflater");
            View row = inflater.inflate(R.layout.medical_list_layout, null);
            ((TextView) row.findViewById(R.id.pain_scale_text)).setText(this.contactNames.get(position));
            return row;
        }
    }
}
