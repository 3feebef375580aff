/*
 * Shows a list of reminders handed in by the launching intent, sorted by date, lets the user open
 * each one in ReminderDetailActivity to edit or delete it, and writes the whole list to the
 * database when the done menu item is chosen. The reminders list read in onCreate is the single
 * shared state: the adapter renders it, the click listener reads from it by position,
 * onReminderEdited changes it in place, and saveReminders inserts it. Edit results come back
 * through onActivityResult with request code 213. Saving runs on a worker thread and posts its
 * outcome back to the main thread, which then either leaves for NavigationActivity or shows an
 * error toast.
 */
package com.pelletix.hemo.reminder;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import database.DatabaseHelper;

import model.Reminder;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import core.BaseActivity2;

public class ReminderListActivity extends BaseActivity2
{

    /**
     * The same instance backs the adapter, so in-place edits and removals show on screen only
     * after notifyDataSetChanged is called.
     */
    private ArrayList<Reminder> reminders;
    private DatabaseHelper database;
    private ReminderAdapter adapter;
    /**
     * Replaced by the "k10" extra in onCreate and by the edited reminder's type in
     * onReminderEdited; it is handed to CalendarActivity when the last reminder is deleted.
     */
    private String reminderType = "Infusion";
    private static ArrayList<Integer> alarmIds = new ArrayList<Integer>();
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1; for example
     * Wednesday is 4, giving index 3, "Wed".
     */
    private final String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * Unpadded M and d still parse one- or two-digit fields, so "3" and "03" are both read as
     * March; used both for sorting and for recomputing the day name.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminder_list);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) mToolbar.findViewById(R.id.txt_title);
        title.setText(getString(R.string.reminder));
        setSupportActionBar(mToolbar);
        ListView listView = (ListView) findViewById(R.id.lv_reminders);
        Intent intent = getIntent();
        if (intent != null)
        {
            reminderType = intent.getStringExtra("k10");
        }
        if (intent != null)
        {
            reminders = (ArrayList<Reminder>) intent.getSerializableExtra("dates_list");
        }
        // With nothing to show, the screen hands control back to NavigationActivity, marked as
        // coming from reminders, and returns before any adapter is set.
        if(reminders.isEmpty())
        {
            Intent navigationIntent = new Intent(getApplicationContext(), NavigationActivity.class);
            navigationIntent.putExtra("Callfrom", "reminders");
            navigationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(navigationIntent);
            return;
        }
        // Sorting happens before the adapter is built, so the row positions used by the click
        // listener and by onReminderEdited refer to the sorted order.
        sortReminders();
        adapter = new ReminderAdapter(this, reminders);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.remindersdone, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.remindersdone:
                saveRemindersInBackground();
                break;
            case R.id.menuterms:
                intent = new Intent(ReminderListActivity.this, TermsAndConditions.class);
                startActivity(intent);
                break;
            case R.id.menusafetyinfo:
                intent = new Intent(ReminderListActivity.this, SafetyInfo.class);
                intent.putExtra("showActionBar", true);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Day, date, time and AM/PM come from the text shown in the tapped row, while alert, repeat,
     * notes and id come from the reminder at the same position; the position travels as
     * "list_index" so the returned result can be matched to the same list entry.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            final String day = ((TextView) view.findViewById(R.id.tv_day)).getText().toString();
            final String date = ((TextView) view.findViewById(R.id.tv_date)).getText().toString();
            final String time = ((TextView) view.findViewById(R.id.tv_time)).getText().toString();
            final String amPM = ((TextView) view.findViewById(R.id.tv_time_AMPM)).getText().toString();
            Intent intent = new Intent(ReminderListActivity.this,ReminderDetailActivity.class);
            // Alert and repeat are stored as strings; a non-numeric value throws
            // NumberFormatException here, inside the click handler.
            int alert = Integer.parseInt(reminders.get(position).getAlert());
            int reminderRepeat = Integer.parseInt(reminders.get(position).getRepeat());
            String notes = reminders.get(position).getNotes();
            intent.putExtra("day", day);
            intent.putExtra("date", date);
            intent.putExtra("time", time);
            intent.putExtra("time_AMPM", (amPM.toLowerCase()));
            intent.putExtra("repeat", reminderRepeat);
            intent.putExtra("alert", alert);
            intent.putExtra("notes", notes);
            intent.putExtra("list_index", position);
            intent.putExtra("rem_id",reminders.get(position).getReminderId());
            intent.putExtra("date_list",reminders);
            // Request code 213 is what onActivityResult checks to route the result to
            // onReminderEdited.
            startActivityForResult(intent, 213);
        }
    };

    /**
     * Orders reminders by date, ascending, by parsing each date string with dateFormat; when
     * either date of a pair fails to parse, the comparator reports the first as smaller.
     */
    private void sortReminders()
    {
        Collections.sort(reminders, new Comparator<Reminder>()
        {
            public int compare(Reminder reminder1, Reminder reminder2)
            {
                try
                {
                    Date d1 = (Date) dateFormat.parseObject(reminder1.getDate());
                    Date d2 = (Date) dateFormat.parseObject(reminder2.getDate());
                    return d1.compareTo(d2);
                }
                catch (ParseException e)
                {
                    return -1;
                }
            }
        });
    }

    /**
     * Inserts every reminder and returns the value of the last insertReminder call, so the
     * caller's success check reflects only that final insert; a null or empty list returns -1
     * without any insert.
     */
    private long saveReminders()
    {
        long result = -1;
        if (reminders == null)
            return result;
        database = new DatabaseHelper(this);
        database.openDatabase();
        for (int i = 0; i < reminders.size(); i++)
        {
            Reminder reminder = reminders.get(i);
            // A repeat of "-1" (after trimming) is saved as "0"; this also changes the in-memory
            // reminder, not just the stored row.
            if(reminder.getRepeat().trim().equalsIgnoreCase("-1"))
                reminder.setRepeat("0");

            // A non-numeric hour, minute, repeat, alert or id throws NumberFormatException and
            // aborts the whole save.
            int hour = Integer.parseInt(reminder.getHour());
            // The id is parsed and turned back into a string, which normalises it; for example
            // "007" is stored as "7".
            result = database.insertReminder(String.valueOf(Integer.parseInt(reminder.getReminderId())),
                    reminder.getReminderType(), reminder.getDate(), hour, Integer.parseInt(reminder.getMinutes()),
                    Integer.parseInt(reminder.getRepeat()), Integer.parseInt(reminder.getAlert()), reminder.getNotes(), reminder.getPatientId());
        }
        database.closeDatabase();
        return result;
    }

    /**
     * Applies the result of ReminderDetailActivity to the reminder at "list_index"; the extras
     * must carry that index, because the -1 default is not a valid list position.
     */
    public void onReminderEdited(Intent intent)
    {
        // A null intent skips all changes and only refreshes the list.
        if (intent != null)
        {
            Bundle extras = intent.getExtras();
            int indexPosition = extras.getInt("list_index", -1);
            // The type is read before any removal so it is still available for CalendarActivity if
            // this deletion empties the list.
            reminderType = reminders.get(indexPosition).getReminderType();
            boolean isDelete = extras.getBoolean("is_delete_reminder");
            if (isDelete)
            {
                reminders.remove(indexPosition);
                // Once the last reminder is deleted the user goes back to CalendarActivity with
                // the current type instead of staying on an empty list.
                if (reminders.size() == 0)
                {
                    Intent calendarIntent = new Intent(ReminderListActivity.this,CalendarActivity.class);
                    calendarIntent.putExtra("k10", reminderType);
                    startActivity(calendarIntent);
                    finish();
                }
            } else
            {
                String date = extras.getString("date");
                Reminder reminder = reminders.get(indexPosition);

                reminder.setPatientId(extras.getString("patient_id"));
                reminder.setDate(date);
                int hour = extras.getInt("hour", 0);
                // Hour and minute are padded to two digits, so 7 becomes "07" and 12 stays "12".
                String hours = hour < 10 ? "0"+hour : String.valueOf(hour);
                int minute = extras.getInt("minutes", 0);
                String minutes = minute < 10 ? "0"+minute : String.valueOf(minute);

                reminder.setHour(hours);
                reminder.setMinutes(minutes);
                reminder.setTimeAmPm(extras.getString("time_AMPM"));

                try
                {
                    // The day name is recomputed from the new date; if parsing fails, the old day
                    // name stays and the stack trace is printed.
                    Date dates = dateFormat.parse(reminder.getDate());
                    Calendar c = Calendar.getInstance();
                    c.setTime(dates);
                    reminder.setDay(dayNames[c.get(Calendar.DAY_OF_WEEK)-1]);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Missing "repeat" or "alert" extras default to 0 and are stored as the string
                // "0".
                reminder.setRepeat("" + extras.getInt("repeat"));
                reminder.setAlert("" + extras.getInt("alert"));
                reminder.setNotes(extras.getString("notes"));
            }
        }
        // Runs on every path, including a null intent and a deletion, so the adapter always
        // matches the changed list.
        adapter.notifyDataSetChanged();
    }

    /**
     * The progress dialog cannot be cancelled, so the user cannot act on the list while saving
     * runs. The Handler is bound to the main looper, so dismissing the dialog, showing toasts and
     * starting activities all happen on the UI thread after the worker thread finishes.
     */
    public void saveRemindersInBackground()
    {
        final ProgressDialog progressDialog = new ProgressDialog(ReminderListActivity.this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            public void run()
            {
                final Long saved = saveReminders();
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (progressDialog != null && progressDialog.isShowing())
                        {
                            progressDialog.dismiss();
                        }
                        // Any positive result counts as success: the screen returns to
                        // NavigationActivity with CLEAR_TOP and finishes. Otherwise an error toast
                        // is shown and the list stays open so the user can try again.
                        if (saved > 0)
                        {
                            Toast toast = Toast.makeText(ReminderListActivity.this, R.string.Newreminder_successfullyset, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                            toast.show();
                            Intent intent = new Intent(ReminderListActivity.this, NavigationActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("Callfrom", "reminders");
                            startActivity(intent);
                            finish();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(ReminderListActivity.this, getResources().getString(R.string.cal_error_setting_reminder), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results from the reminder detail screen, request code 213, change the list; every
        // result is still passed to super.
        if(requestCode == 213)
            onReminderEdited(data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
