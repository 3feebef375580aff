/*
 * Activity screen that creates, edits and deletes a reminder stored through DatabaseHelper.
 * onCreate reads the "launched_from" extra and picks one of two modes: calendar_list prefills from
 * the extras and saves with a new row, while reminder_list shows the stored row, reveals the
 * delete button and saves by updating that row. The pickers and choice dialogs write into the
 * shared selected*, alertTime and repeat fields and raise the *changed flags. Both save handlers,
 * the button and the menu item, then read those flags to decide whether to use what the user
 * picked or fall back to the launch extras and creation-time defaults. Deleting removes the row
 * and, for "future" reminders, cancels the matching alarm broadcast.
 */
package com.pelletix.hemo.reminder;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import database.DatabaseHelper;
import util.FileUtils;
import core.SessionManager;
import core.BaseActivity2;
import core.ThemedDatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class Newreminder extends BaseActivity2 implements View.OnClickListener {
    /**
     * Read once when the activity is built. It supplies the year default and, in onCreate, the
     * myear/mmonth/mday values that the date picker opens on.
     */
    final Calendar calendar = Calendar.getInstance();
    private Bundle extras;
    /**
     * These fields capture the moment the activity is built and serve as the date and time
     * defaults on save; a calendar-list launch sets hour and minute to the shown time.
     */
    private int year = calendar.get(Calendar.YEAR);
    /**
     * The deprecated Date getters return a 0-based month, the day of month as date, and an hour
     * from 0 to 23.
     */
    private Date dNow = new Date();
    private int hour = this.dNow.getHours();
    private int minute = this.dNow.getMinutes();
    /**
     * Read only when the menu save puts the "second" result extra.
     */
    private int second = this.dNow.getSeconds();
    private int date = this.dNow.getDate();
    private int month = this.dNow.getMonth();
    /**
     * These are filled by the picker listeners. Until a time is picked or a save path assigns
     * them, selectedHour and selectedMinute are 0, so the first time picker opens at 12:00 am.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;
    private int selectedHour;
    private int selectedMinute;
    /**
     * Stays -1 unless reminder_list mode parses "k0" into it. It is the row id handed to
     * confirmDelete.
     */
    private int reminderRowId = -1;
    private DatabaseHelper myDbHelper;
    private TextView typeview;
    private TextView dateview;
    private TextView timeview;
    /**
     * mmonth is stored 1-based (incremented in onCreate) and is turned back to 0-based when the
     * date picker is built.
     */
    private int myear;
    private int mmonth;
    private int mday;
    private String dateValue;
    private String timeValue;
    private RelativeLayout datelayout;
    private RelativeLayout timelayout;
    private RelativeLayout remtype;
    private RelativeLayout repeatlayout;
    private RelativeLayout remalertlayout;
    private TextView repeatview;
    private TextView alertview;
    private Button delbtn;
    /**
     * Set to 1 only by a result carrying "t1". It routes the save to the same branch as
     * calendar_list mode.
     */
    private int typeFromList = 0;
    /**
     * Minutes relative to the event, where negative means before it. For example, "1 day before"
     * is -1440. 0 means at the time of the event.
     */
    private int alertTime = 0;
    /**
     * Days between repeats, with 0 meaning never: 1, 7, 30 or 365 from the repeat dialog.
     */
    private int repeat = 0;
    /**
     * Mode flags set in onCreate from "launched_from". At most one is 1, and both stay 0 for any
     * other value.
     */
    private int fromCalendarList = 0;
    private int fromReminderList = 0;
    private Intent intent;
    private PendingIntent mAlarmSender;
    private Button savebtn;
    private Button cancelbtn;
    private String notes = "";
    private EditText notesview;
    /**
     * Each flag becomes 1 once the user picks that value. The reminder_list save keeps the user's
     * value only when its flag is 1, and otherwise reloads it from the extras.
     */
    private int datechanged = 0;
    private int timechaged = 0;
    private int repeatchaged = 0;
    private int alertchanged = 0;
    private TimePickerDialog timePickerDialog;
    /**
     * Filled from the "type" extra in reminder_list mode. Only the value "future" makes a delete
     * also cancel the alarm.
     */
    private String reminderType = "";
    private DialogInterface.OnDismissListener timedismissListener;
    /**
     * Holds "rem_id" in calendar_list mode and "k0" in reminder_list mode. The menu save parses it
     * as the row id to update.
     */
    private String reminderId = "";
    /**
     * monthOfYear is 0-based, so 1 is added for display. For example, monthOfYear 2 and day 5 give
     * "3/5/" followed by the year. The fields are not zero-padded, unlike the MM/dd/yyyy fallback
     * in the save paths.
     */
    private DatePickerDialog.OnDateSetListener dpListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            datechanged = 1;
            selectedYear = year;
            selectedMonth = monthOfYear;
            selectedDay = dayOfMonth;
            dateValue = (selectedMonth + 1) + "/" + selectedDay + "/" + selectedYear;
            dateview.setText(dateValue);
        }
    };
    /**
     * Builds a 12-hour label from the 24-hour value. 13:07 gives hoursLabel 1 and "01:07 pm",
     * 12:40 stays "12:40 pm", and 0:30 gives "00:30 am" because hour 0 is not turned into 12.
     */
    private TimePickerDialog.OnTimeSetListener tpListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            String amPm;
            timechaged = 1;
            selectedHour = hourOfDay;
            selectedMinute = minute;
            int hoursLabel = selectedHour;
            if (selectedHour > 12) {
                hoursLabel -= 12;
                amPm = "pm";
            } else if (selectedHour == 12 && minute >= 0) {
                amPm = "pm";
            } else {
                amPm = "am";
            }
            // Hours and minutes under 10 get a leading "0", so 9:05 shows as "09:05".
            timeValue = (hoursLabel < 10 ? "0" + hoursLabel : hoursLabel) + ":" + (selectedMinute < 10 ? "0" + selectedMinute : selectedMinute) + " " + amPm;
            timeview.setText(timeValue);
        }
    };

    public void finishScreen() {
        finish();
    }

    /**
     * Shows a confirm dialog. On OK it deletes the row, cancels the alarm for future reminders and
     * closes the screen. The "future" check reads the activity's reminderType field, not the
     * parameter.
     */
    public void confirmDelete(final Integer reminderId, final String reminderType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.add_bleed_Delete);
        alert.setMessage(R.string.Newreminder_delete);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // A fresh helper is opened for this one statement and closed right after it.
                myDbHelper = new DatabaseHelper(getApplicationContext());
                myDbHelper.open();
                // The Integer id is concatenated into the statement, so only a numeric value
                // reaches the SQL.
                String deleteCommand = "Delete from Reminder where _id=" + String.valueOf(reminderId) + ";";
                myDbHelper.execSQL(deleteCommand);
                myDbHelper.close();
                if (Newreminder.this.reminderType.equals("future")) {
                    intent = new Intent("com.pelletix.reminders.broadcast.ALARM", null, getApplicationContext(), ReminderReceiver.class);
                    AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // A PendingIntent is matched by its action and request code. This cancels only
                    // the ReminderReceiver broadcast that was registered with the same
                    // "com.pelletix.reminders.broadcast.ALARM" action and this reminder id as its
                    // request code.
                    mAlarmSender = PendingIntent.getBroadcast(getApplicationContext(), reminderId, intent, PendingIntent.FLAG_IMMUTABLE);
                    // Removing the alarm from AlarmManager stops any scheduled delivery.
                    // Cancelling the PendingIntent itself keeps it from being fired later.
                    mAlarmManager.cancel(mAlarmSender);
                    mAlarmSender.cancel();
                }


                // Runs after the delete whether or not an alarm was cancelled.
                finishScreen();
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        // The negative button's empty handler just lets the dialog close without deleting.
        alert.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            // A returned "t1" extra becomes the reminder type and sets typeFromList, which switches
            // save to the insert path. The catch ignores a null data intent.
            if (resultCode == RESULT_OK) {
                if (data.hasExtra("t1")) {
                    typeFromList = 1;
                    String type = data.getStringExtra("t1");
                    typeview.setText(type);
                }
            }
        } catch (Exception e) {
        }
        // The super call runs after the type update, even when the catch swallowed an error.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {

        // Each if compares the clicked view with a stored view. They are separate checks, so at
        // most one matches per click.
        if (v.equals(remalertlayout)) {
            // These labels are hard-coded English. reminder_list mode shows the same offsets
            // through string resources instead.
            final CharSequence alertitems[] = new CharSequence[]{"At time of event", "5 minutes before", "15 minutes before",
                    "30 minutes before", "1 hour before", "2 hours before", "1 day before", "2 days before"};
            AlertDialog.Builder alertone = new AlertDialog.Builder(this);
            alertone.setTitle("Select Alert Time");
            alertone.setItems(alertitems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The item index maps to a minute offset. For example, item 4 ("1 hour
                    // before") gives -60 and item 7 gives -2880 (two days).
                    switch (item) {
                        case 0:
                            alertTime = 0;
                            alertchanged = 1;
                            alertview.setText(alertitems[item].toString());
                            break;
                        case 1:
                            alertTime = -5;
                            alertchanged = 1;
                            alertview.setText(alertitems[item].toString());
                            break;
                        case 2:
                            alertTime = -15;
                            alertchanged = 1;
                            alertview.setText(alertitems[item].toString());
                            break;
                        case 3:
                            alertTime = -30;
                            alertchanged = 1;
                            alertview.setText(alertitems[item].toString());
                            break;
                        case 4:
                            alertTime = -60;
                            alertchanged = 1;
                            alertview.setText(alertitems[item].toString());
                            break;
                        case 5:
                            alertTime = -120;
                            alertchanged = 1;
                            alertview.setText(alertitems[item].toString());
                            break;
                        case 6:
                            alertTime = -1440;
                            alertchanged = 1;
                            alertview.setText(alertitems[item].toString());
                            break;
                        case 7:
                            alertTime = -2880;
                            alertchanged = 1;
                            alertview.setText(alertitems[item].toString());
                            break;

                    }

                }
            });
            AlertDialog alert = alertone.create();
            alert.show();

        }
        // Picking a type here only changes the shown text. It does not set typeFromList, so the
        // save branch still follows the launch mode.
        if (v.equals(remtype)) {
            final CharSequence options[] = new CharSequence[]{"Doctor Appointment", "Reorder Factor", "Other"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Reminder Type");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            // The label written to typeview is what both save paths later store as
                            // the type, after trim in the insert path.
                            typeview.setText(options[item].toString());
                            break;
                        case 1:
                            typeview.setText(options[item].toString());
                            break;
                        case 2:
                            typeview.setText(options[item].toString());
                            break;
                        case 3:
                            Intent rem = new Intent(getApplicationContext(), Reminderslist.class);
                            startActivityForResult(rem, 1);
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // The local array named repeat hides the field, which is why the cases assign
        // Newreminder.this.repeat.
        if (v.equals(repeatlayout)) {
            final CharSequence repeat[] = new CharSequence[]{"Every Day", "Every Week", "Every Month", "Every Year",
                    "Never"};
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setTitle("Select Repeat");
            builder2.setItems(repeat, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            Newreminder.this.repeat = 1;
                            repeatchaged = 1;
                            repeatview.setText(repeat[item].toString());
                            break;
                        case 1:
                            Newreminder.this.repeat = 7;
                            repeatchaged = 1;
                            repeatview.setText(repeat[item].toString());
                            break;
                        case 2:
                            Newreminder.this.repeat = 30;
                            repeatchaged = 1;
                            repeatview.setText(repeat[item].toString());
                            break;
                        case 3:
                            Newreminder.this.repeat = 365;
                            repeatchaged = 1;
                            repeatview.setText(repeat[item].toString());
                            break;
                        case 4:
                            Newreminder.this.repeat = 0;
                            repeatchaged = 1;
                            repeatview.setText(repeat[item].toString());
                            break;
                    }
                }
            });
            AlertDialog alert2 = builder2.create();
            alert2.show();
        }
        if (v.equals(datelayout)) {

            // showDialog builds the dialog through onCreateDialog on first use. Later calls reuse
            // that same instance.
            showDialog(999);
        }
        if (v.equals(timelayout)) {
            showDialog(990);
        }
        if (v.equals(delbtn)) {

            confirmDelete(reminderRowId, reminderType);

        }
        // Save-button handler. Calendar_list mode or a type chosen from the list inserts a new
        // row, while reminder_list mode updates the existing row after a past-time check.
        if (v.equals(savebtn)) {

            if (notesview.getText() == null) {
                notes = "";
            } else
                notes = notesview.getText().toString();
            // This branch inserts and never checks whether the chosen time is already past.
            if (fromCalendarList == 1 || typeFromList == 1) {

                // dateValue is set by the date picker or a calendar-list launch. Without it, today's
                // date is stored in the same MM/dd/yyyy form.
                if (dateValue == null)
                    dateValue = new SimpleDateFormat("MM/dd/yyyy").format(new Date());

                // selectedYear and selectedDay are filled here but not passed to insertReminder.
                // The stored date is only dateValue.
                if (datechanged == 0) {
                    selectedYear = year;
                    selectedDay = date;
                    datechanged = 0;
                }
                // If no time was picked, hour and minute are stored: the time captured when the
                // activity was created, or the shown time of a calendar-list launch.
                if (timechaged == 0) {
                    selectedHour = hour;
                    selectedMinute = minute;
                    timechaged = 0;
                }

                try {
                    String type = typeview.getText().toString().trim();
                    myDbHelper = new DatabaseHelper(this);
                    myDbHelper.open();
                    // The row is tied to the patient of the current session.
                    myDbHelper.insertReminder(type, dateValue, selectedHour, selectedMinute, repeat, alertTime, notes, SessionManager.getInstance().getSession().getPatientId());
                    myDbHelper.close();
                    Toast toast = Toast.makeText(Newreminder.this, R.string.Newreminder_successfullyset, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                    toast.show();
                    // finish runs only after a successful insert. On an exception the error is
                    // logged and the screen stays open.
                    finish();
                }catch (Exception e){
                    FileUtils.logError( e,Newreminder.class.getSimpleName());
                }
            } else if (fromReminderList == 1) {
                // Each value falls back to its launch extra unless the user changed it: k11 date,
                // k13/k14 hour and minute, k15 alert, k16 repeat.
                if (datechanged != 1)
                    dateValue = extras.getString("k11");
                if (timechaged != 1) {
                    // k13 and k14 arrive as strings and must hold plain integers for parseInt.
                    selectedHour = Integer.parseInt(extras.getString("k13"));
                    selectedMinute = Integer.parseInt(extras.getString("k14"));
                }
                if (alertchanged != 1)
                    alertTime = extras.getInt("k15");

                if (repeatchaged != 1)
                    repeat = extras.getInt("k16");

                if (Objects.requireNonNull(notesview.getText()).toString() == null) {
                    notesview.setText("");
                }

                String notes = notesview.getText().toString();

                // "Now" with seconds set to 0, so a reminder set for the current minute still
                // counts as not past.
                Calendar tmpCalendar = Calendar.getInstance();
                tmpCalendar.set(Calendar.SECOND, 0);
                // Minutes are not padded. For example, "3/5/" plus the year, then " 9:7", parses
                // with HH:mm as 09:07, because the parser does not require two digits.
                String dateTime = dateValue + " " + selectedHour + ":" + selectedMinute;
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                try {
                    Date scheduledDate = sdf.parse(dateTime);
                    // A past time only shows a toast. Nothing is written, and the screen stays
                    // open for another try.
                    if (scheduledDate.before(tmpCalendar.getTime())) {
                        Toast toast = Toast.makeText(Newreminder.this, R.string.Newreminder_pastDate, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                        toast.show();

                    } else {

                        myDbHelper = new DatabaseHelper(this);
                        myDbHelper.open();

                        // The row to update is identified by the "k0" extra parsed as an int.
                        myDbHelper.updateReminder(Integer.parseInt(extras.getString("k0")), typeview.getText().toString(), dateValue,
                                selectedHour, selectedMinute, repeat, alertTime, notes);
                        myDbHelper.close();
                        Toast toast = Toast.makeText(Newreminder.this, R.string.Newreminder_update, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                        toast.show();
                        finish();
                    }
                } catch (ParseException e) {
                    FileUtils.logError(e, Newreminder.class.getSimpleName());
                }
            }
        }
        if (v.equals(cancelbtn)) {
            finish();
        }

    }

    /**
     * Binds the views, reads the launch extras and fills the fields for the chosen mode. The whole
     * setup sits in one try, so a missing extra is logged and leaves the screen partly filled; a
     * null "launched_from" fails at equalsIgnoreCase.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newreinders);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv = toolbar.findViewById(R.id.txt_title);
        tv.setText(getString(R.string.reminder));
        setupToolbar(toolbar);

        try {
            datelayout = (RelativeLayout) findViewById(R.id.layout_datereminder);
            datelayout.setOnClickListener(this);
            timelayout = (RelativeLayout) findViewById(R.id.layout_timereminder);
            remtype = (RelativeLayout) findViewById(R.id.layout_remtype);
            repeatlayout = (RelativeLayout) findViewById(R.id.layout_repeat);
            remalertlayout = (RelativeLayout) findViewById(R.id.layout_remalert);
            timelayout.setOnClickListener(this);
            remtype.setOnClickListener(this);
            repeatlayout.setOnClickListener(this);
            remalertlayout.setOnClickListener(this);

            typeview = (TextView) findViewById(R.id.txtview_remtype);
            dateview = (TextView) findViewById(R.id.txtview_datereminder);
            timeview = (TextView) findViewById(R.id.txtview_timereminder);

            notesview = (EditText) findViewById(R.id.edittext_notesreminder);

            // Asking the parent not to intercept touches lets the notes field scroll its own text
            // inside a scrolling container. ACTION_UP gives control back, and returning false lets
            // the EditText still handle the event.
            notesview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == R.id.edittext_notesreminder) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    return false;
                }
            });

            repeatview = (TextView) findViewById(R.id.txtview_repeat);
            alertview = (TextView) findViewById(R.id.txtview_remalert);

            extras = this.getIntent().getExtras();
            myear = calendar.get(Calendar.YEAR);
            mmonth = calendar.get(Calendar.MONTH);
            // Stored 1-based here. onCreateDialog subtracts 1 again for the picker.
            mmonth += 1;
            mday = calendar.get(Calendar.DAY_OF_MONTH);

            savebtn = (Button) findViewById(R.id.button1);
            savebtn.setOnClickListener(this);
            cancelbtn = (Button) findViewById(R.id.button2);
            cancelbtn.setOnClickListener(this);
            delbtn = (Button) findViewById(R.id.btn_deleterem);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
            delbtn.setTypeface(font);
            // Hidden by default and shown only in reminder_list mode, so a new reminder cannot be
            // deleted.
            delbtn.setVisibility(View.INVISIBLE);
            String launchFrom = extras.getString("launched_from");

            if (launchFrom.equalsIgnoreCase("calendar_list")) {
                typeview.setText("" + extras.getString("k10"));
                fromCalendarList = 1;
                reminderId = getIntent().getExtras().getString("rem_id");
                // The shown date and time, and the stored alert (k15) and repeat (k16), are also
                // the values saved when no picker or dialog is used.
                dateValue = extras.getString("k11");
                dateview.setText("" + dateValue);
                timeValue = "" + extras.getString("k12");
                timeview.setText(timeValue);
                Calendar shownTime = Calendar.getInstance();
                // Parses the shown 12-hour text so the save has 24-hour values. For example,
                // "02:30 PM" gives HOUR_OF_DAY 14 and MINUTE 30, and only those two fields are
                // read.
                shownTime.setTime(new SimpleDateFormat("hh:mm a", Locale.US).parse(timeValue));
                hour = shownTime.get(Calendar.HOUR_OF_DAY);
                minute = shownTime.get(Calendar.MINUTE);
                // Loaded into the fields so a save without opening the dialogs stores the
                // reminder's existing alert and repeat.
                alertTime = extras.getInt("k15");
                repeat = extras.getInt("k16");
            }

            else if (launchFrom.equalsIgnoreCase("reminder_list")) {
                // The row id comes from "k0" as a string. It is kept both as reminderId and,
                // parsed, as reminderRowId.
                reminderId = extras.getString("k0");
                delbtn.setVisibility(View.VISIBLE);
                fromReminderList = 1;

                reminderRowId = Integer.parseInt(extras.getString("k0"));
                typeview.setText("" + extras.getString("k10"));
                dateview.setText("" + extras.getString("k11"));

                // Only the display text is set here. The hour and minute used when saving are read
                // from k13 and k14 at save time.
                timeview.setText(extras.getString("k12"));
                int alert = extras.getInt("k15");
                // This local hides the repeat field, which stays 0 until a save reads k16 or the
                // user picks a value.
                int repeat = extras.getInt("k16");
                reminderType = extras.getString("type");
                notesview.setText(extras.getString("k17"));
                notesview.setSelection(notesview.length());
                // The default also covers 0 and any offset not listed, all shown as "time of
                // event".
                switch (alert) {
                    default:
                        alertview.setText(R.string.alert_time_of_event);
                        break;
                    case -5:
                        alertview.setText(R.string.alert_five_minute_before);
                        break;
                    case -15:
                        alertview.setText(R.string.alert_fifteen_minute_before);
                        break;
                    case -30:
                        alertview.setText(R.string.alert_thirty_minute_before);
                        break;
                    case -60:
                        alertview.setText(R.string.alert_one_hour_before);
                        break;
                    case -120:
                        alertview.setText(R.string.alert_two_hour_before);
                        break;
                    case -1440:
                        alertview.setText(R.string.alert_one_day_before);
                        break;
                    case -2880:
                        alertview.setText(R.string.alert_two_day_before);
                        break;
                }

                // There is no default case, so a value outside 0, 1, 7, 30 and 365 leaves the
                // layout's own text in place.
                switch (repeat) {
                    case 1:
                        repeatview.setText(R.string.repeat_every_day);
                        break;
                    case 7:
                        repeatview.setText(R.string.repeat_every_week);
                        break;
                    case 30:
                        repeatview.setText(R.string.repeat_every_month);
                        break;
                    case 365:
                        repeatview.setText(R.string.repeat_every_year);
                        break;
                    case 0:
                        repeatview.setText(R.string.repeat_never);
                        break;
                }

            }

            // Set in every mode, though the button stays invisible outside reminder_list mode.
            delbtn.setOnClickListener(this);
        }catch (Exception e){
            e.printStackTrace();
            FileUtils.logError(e,Newreminder.class.getSimpleName());
        }
    }

    // 999 opens the date picker, 990 the time picker
    @Override
    protected Dialog onCreateDialog(int id) {
        // The date picker opens on the date the activity was created, not the reminder's stored
        // date. The time picker opens on selectedHour and selectedMinute, and false selects the
        // 12-hour display.
        switch (id) {
            case 999:
                // mmonth - 1 turns the stored 1-based month back into the 0-based month that
                // DatePickerDialog expects.
                ThemedDatePickerDialog datePicker = new ThemedDatePickerDialog(this, android.R.style.Theme_DeviceDefault_Dialog, dpListener, myear, mmonth - 1, mday);
                datePicker.setTitle("");

                return datePicker;

            case 990:
                timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_DeviceDefault_Dialog, tpListener, selectedHour, selectedMinute, false);
                timePickerDialog.setTitle("");
                timedismissListener = new TimePickerDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface pDialog) {
                        // The managed dialog is reused, so resetting it to the last accepted
                        // values keeps a cancelled spin from showing on the next opening.
                        timePickerDialog.updateTime(selectedHour, selectedMinute);
                        dismissDialog(990);
                    }
                };
                timePickerDialog.setOnDismissListener(timedismissListener);
                return timePickerDialog;
        }
        return null;
    }

    /**
     * Kept as a field but only used inside onCreateOptionsMenu.
     */
    MenuInflater menuInflater;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.remindersdone, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.remindersdone:

                if (notesview.getText() == null) {
                    notes = "";
                } else
                    notes = notesview.getText().toString();
                if (fromCalendarList == 1 || typeFromList == 1) {

                    // The same defaults as the save button apply: today's date as MM/dd/yyyy and
                    // the creation-time or shown hour and minute.
                    if (dateValue == null)
                        dateValue = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
                    if (datechanged == 0) {
                        selectedYear = year;
                        selectedDay = date;
                        datechanged = 0;
                    }
                    if (timechaged == 0) {
                        selectedHour = hour;
                        selectedMinute = minute;
                        timechaged = 0;
                    }

                    try {
                        String type = typeview.getText().toString().trim();
                        myDbHelper = new DatabaseHelper(this);
                        myDbHelper.open();

                        // If reminderId is not numeric (for example the empty default), parseInt
                        // throws, the catch below logs it, and the screen stays open.
                        myDbHelper.updateReminder(Integer.parseInt(reminderId), type, dateValue,
                                selectedHour, selectedMinute, repeat, alertTime, notes);


                        myDbHelper.close();
                        Toast toast = Toast.makeText(Newreminder.this, R.string.Newreminder_update, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                        toast.show();

                        Intent resultIntent = this.getIntent();
                        // The caller's "list_index" is echoed back, or -1 if it was absent.
                        resultIntent.putExtra("list_index", resultIntent.getIntExtra("list_index", -1));
                        // The date is taken from the shown text, which matches dateValue after a
                        // pick or a calendar_list launch.
                        resultIntent.putExtra("date", dateview.getText().toString());
                        resultIntent.putExtra("type", type);
                        resultIntent.putExtra("hour", selectedHour);
                        resultIntent.putExtra("minutes", selectedMinute);
                        resultIntent.putExtra("second", second);
                        resultIntent.putExtra("type", type);
                        resultIntent.putExtra("repeat", repeat);
                        resultIntent.putExtra("alert", alertTime);
                        resultIntent.putExtra("notes", notes);
                        resultIntent.putExtra("patient_id", SessionManager.getInstance().getSession().getPatientId());
                        // The launching intent, with the extras above added, is reused as the
                        // result data.
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }catch (Exception e){
                        FileUtils.logError( e,Newreminder.class.getSimpleName());
                    }
                } else if (fromReminderList == 1) {
                    if (datechanged != 1)
                        dateValue = extras.getString("k11");

                    if (timechaged != 1) {
                        selectedHour = Integer.parseInt(extras.getString("k13"));
                        selectedMinute = Integer.parseInt(extras.getString("k14"));
                    }
                    if (alertchanged != 1)
                        alertTime = extras.getInt("k15");

                    if (repeatchaged != 1)
                        repeat = extras.getInt("k16");

                    // Opened before the notes are read and closed after the toast.
                    myDbHelper = new DatabaseHelper(this);
                    myDbHelper.open();
                    if (notesview.getText().toString() == null) {
                        notesview.setText("");
                    }
                    String notes = notesview.getText().toString();

                    // As in the button path, the row id comes from "k0" and each unchanged field
                    // comes from its extra.
                    myDbHelper.updateReminder(Integer.parseInt(extras.getString("k0")), typeview.getText().toString(), dateValue,
                            selectedHour, selectedMinute, repeat, alertTime, notes);
                    Toast toast = Toast.makeText(Newreminder.this, R.string.Newreminder_update, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
                    toast.show();
                    myDbHelper.close();

                    // finish only schedules the end of the activity, so the lines after it still
                    // run.
                    finish();
                    myDbHelper.close();
                }
                break;
            case R.id.menusafetyinfo:
                intent = new Intent(this, SafetyInfo.class);
                // Asks SafetyInfo to show its action bar.
                intent.putExtra("showActionBar", true);
                startActivity(intent);
                break;
            case R.id.menuterms:
                intent = new Intent(this, TermsAndConditions.class);
                startActivity(intent);
                break;
        }
        // The super call runs for every item, including after the done branch has already called
        // finish.
        return super.onOptionsItemSelected(menuItem);
    }

}
