/*
 * Shows one reminder occurrence for editing, filled from the launching intent's extras, and
 * returns the edited values as the activity result. initViews parses the passed time, notes, alert
 * offset in minutes and repeat interval in days into fields and labels. The time picker and the
 * alert and repeat dialogs then change those fields. The done menu item turns hour into 24-hour
 * form and writes everything onto the original intent before finishing. The delete button instead
 * removes the entry from the passed list and starts ReminderListActivity with the shorter list.
 */
package com.pelletix.hemo.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import model.Reminder;

import com.pelletix.hemo.R;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import java.util.ArrayList;

import core.SessionManager;
import core.BaseActivity2;

public class ReminderDetailActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Holds the hour as parsed from the "time" extra at start, or the 24-hour value after a pick
     * in the time picker; the done handler normalises it using amPm.
     */
    private int hour;
    private int minute;
    /**
     * Either "am" or "pm", kept in step with hour so the done handler can turn a 12-hour value
     * into 24-hour form.
     */
    private String amPm;
    private String timeString;
    private TextView timeView, repeatText, alertText, deleteButton;
    private TextView notesView;
    private Toolbar toolbar;
    private String date;
    /**
     * Repeat interval in days: 1, 7, 30, 365, or 0 for never.
     */
    private int repeatDays;
    /**
     * Alert offset in minutes from the event; negative values fall before it and 0 means at the
     * time of the event.
     */
    private int alertOffset;
    /**
     * Sent back as "is_delete_reminder"; only the OK button of the delete dialog sets it to true.
     */
    private boolean deleteRequested;
    private RelativeLayout timeLayout, repeatLayout, alertLayout;
    private TimePickerDialog timePickerDialog;
    /**
     * Reminders passed in under "date_list"; the delete path removes one entry and passes the list
     * on.
     */
    private ArrayList<Reminder> dateList;

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {

                // Resyncs the picker with the stored hour and minute whenever the dialog closes;
                // 990 is the same id that showTimePicker accepts.
                timePickerDialog.updateTime(hour, minute);

                removeDialog(990);
            }
    };

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int h24, int m) {
                hour = h24;
                minute = m;
                int h12Hr = h24;
                if (h24 > 12) {
                    amPm = "pm";
                    h12Hr = h24 - 12;
                }
                else if(h24 == 12 && m >= 0){
                    amPm = "pm";
                }
                else if (h24 == 0) {
                    amPm = "am";
                    h12Hr = 12;
                } else {
                    amPm = "am";
                }

                timeString = (h12Hr < 10 ? "0" + h12Hr : h12Hr) + ":" + (minute < 10 ? "0" + minute : minute) + " " + amPm;

                timeView.setText(timeString);
            }
        };

    public void initViews() {
        timeLayout = (RelativeLayout)findViewById(R.id.rel_rem_time);
        repeatLayout = (RelativeLayout)findViewById(R.id.rel_rem_repeat);
        alertLayout = (RelativeLayout) findViewById(R.id.rel_rem_alert);


        timeLayout.setOnClickListener(this);

        timeView = (TextView)findViewById(R.id.add_patient_factor_text);
        repeatText = (TextView)findViewById(R.id.tv_reminder_repeat);
        alertText = (TextView)findViewById(R.id.tv_alert);
        notesView = (TextView)findViewById(R.id.edt_notesreminder);
        notesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                if (v.getId() == R.id.edt_notesreminder) {
                    // Stops the parent from intercepting touches while a finger is on the notes
                    // field, so the field can scroll its own text; the block is lifted again on
                    // ACTION_UP.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                // Returning false leaves the event to the field's own handling, so focus and
                // typing still work.
                return false;
            }
        });

        deleteButton = (TextView)findViewById(R.id.btn_delete_reminder);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        deleteButton.setTypeface(font);

        repeatLayout.setOnClickListener(this);
        alertLayout.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String day = extras.getString("day");
        date = extras.getString("date");
        dateList = (ArrayList<Reminder>)intent.getSerializableExtra("date_list");
        TextView title = (TextView) toolbar.findViewById(R.id.txt_title);
        // The title joins the "day" and "date" extras with a space.
        title.setText(String.format("%s %s", day, date));
        timeString = extras.getString("time");
        // Expects "time" as two digit groups split by a colon. Each part goes through parseInt, so
        // "3:5" and "03:05" both give hour 3 and minute 5, and the label below pads them back to
        // "03:05".
        String[] timeParts = timeString.split(":");
        hour = Integer.parseInt(timeParts[0]);
        minute = Integer.parseInt(timeParts[1]);
        amPm = extras.getString("time_AMPM");
        // A missing "time_AMPM" extra is treated as morning.
        if (amPm == null) {
            amPm = "am";
        }
        timeString = (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute) + " " + amPm;
        timeView.setText(timeString);
        alertOffset = extras.getInt("alert");
        notesView.setText(extras.getString("notes"));



        // Maps the stored offset to its label. Any value not listed, including 0 when the extra is
        // absent, shows the at-time-of-event label.
        switch(alertOffset) {
            case -5:
                alertText.setText(R.string.alert_five_minute_before);
                break;
            case -15:
                alertText.setText(R.string.alert_fifteen_minute_before);
                break;
            case -30:
                alertText.setText(R.string.alert_thirty_minute_before);
                break;
            case -60:
                alertText.setText(R.string.alert_one_hour_before);
                break;
            case -120:
                alertText.setText(R.string.alert_two_hour_before);
                break;
            case -1440:
                alertText.setText(R.string.alert_one_day_before);
                break;
            case -2880:
                alertText.setText(R.string.alert_two_day_before);
                break;
            default:
                alertText.setText(R.string.alert_time_of_event);
                break;
        }

        // "repeat" is a day count; a missing extra reads as 0 and shows the never label.
        repeatDays = extras.getInt("repeat");

        switch(repeatDays) {
            case 1:
                repeatText.setText(R.string.repeat_every_day);
                break;
            case 7:
                repeatText.setText(R.string.repeat_every_week);
                break;
            case 30:
                repeatText.setText(R.string.repeat_every_month);
                break;
            case 365:
                repeatText.setText(R.string.repeat_every_year);
                break;
            case 0:
                repeatText.setText(R.string.repeat_never);
                break;
            default:
                // Any other day count shows a prompt to pick one.
                repeatText.setText(R.string.select);
                break;
        }

        deleteRequested = false;
    }

    public void showDeleteConfirmation(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Delete");
        dialog.setMessage(R.string.Newreminder_delete);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteRequested = true;
                Intent intent = getIntent();
                // The index sent by the list screen is used both to drop the entry here and to
                // tell ReminderListActivity which item went.
                int index = intent.getIntExtra("list_index", -1);
                setResult(Activity.RESULT_OK, intent);
                dateList.remove(index);
                Intent listIntent = new Intent(getApplicationContext(), ReminderListActivity.class);
                listIntent.putExtra("list_index", index);
                listIntent.putExtra("patient_id", SessionManager.getInstance().getCurrentPatient().getId());
                listIntent.putExtra("is_delete_reminder", deleteRequested);
                listIntent.putExtra("dates_list", dateList);
                // CLEAR_TOP closes the activities above an existing ReminderListActivity in the
                // task rather than stacking another copy on top of them.
                listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                finish();
                startActivity(listIntent);
            }
        });
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only clears the flag; nothing is removed.
                deleteRequested = false;
            }
        });
        dialog.create().show();
    }


    @Override
    public void onClick(View v) {

        // One listener serves all four rows; each branch compares the clicked view with the stored
        // references.
        if(v.equals(alertLayout)) {
            final CharSequence[] labels = {"At time of event","5 minutes before", "15 minutes before", "30 minutes before", "1 hour before", "2 hours before", "1 day before", "2 days before"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Alert Time");
            builder.setItems(labels, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // List positions map to minute offsets in the same order as labels,
                    // so the labels and this switch must change together. For example, position 4,
                    // "1 hour before", stores -60, which initViews maps back to the one-hour label
                    // on reopening.
                    switch (which) {
                        case 0:
                            alertOffset = 0;
                            alertText.setText(labels[which].toString());
                            break;
                        case 1:
                            alertOffset = -5;
                            alertText.setText(labels[which].toString());
                            break;
                        case 2:
                            alertOffset = -15;
                            alertText.setText(labels[which].toString());
                            break;
                        case 3:
                            alertOffset = -30;
                            alertText.setText(labels[which].toString());
                            break;
                        case 4:
                            alertOffset = -60;
                            alertText.setText(labels[which].toString());
                            break;
                        case 5:
                            alertOffset = -120;
                            alertText.setText(labels[which].toString());
                            break;
                        case 6:
                            alertOffset = -1440;
                            alertText.setText(labels[which].toString());
                            break;
                        case 7:
                            alertOffset = -2880;
                            alertText.setText(labels[which].toString());
                            break;

                    }

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }


        if(v.equals(repeatLayout)) {

            final CharSequence[] labels = {"Every Day","Every Week","Every Month","Every Year","Never"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Repeat");
            builder.setItems(labels, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Positions map to day counts: Every Day 1, Every Week 7, Every Month 30,
                    // Every Year 365, Never 0. These are the values initViews recognises when the
                    // screen is opened again.
                    switch (which) {
                        case 0:
                            repeatDays = 1;
                            repeatText.setText(labels[which].toString());
                            break;
                        case 1:
                            repeatDays = 7;
                            repeatText.setText(labels[which].toString());

                            break;
                        case 2:
                            repeatDays = 30;
                            repeatText.setText(labels[which].toString());

                            break;
                        case 3:
                            repeatDays = 365;

                            repeatText.setText(labels[which].toString());
                            break;
                        case 4:
                            repeatDays = 0;
                            repeatText.setText(labels[which].toString());

                            break;
                    }

                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
        if(v.equals(timeLayout)) {
            // Only 990 builds a picker in showTimePicker.
            showTimePicker(990);
        }
        if(v.equals(deleteButton)) {
            showDeleteConfirmation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminder_details);
        // The toolbar must be assigned before initViews runs, because initViews reads the title
        // view from it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.remindersdone, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu) {
        Intent intent;
        switch (menu.getItemId()) {
            case R.id.menusafetyinfo:
                intent = new Intent(this, SafetyInfo.class);
                intent.putExtra("showActionBar", true);
                startActivity(intent);
                break;

            case R.id.menuterms:
                intent = new Intent(this,TermsAndConditions.class);
                startActivity(intent);
                break;
            case  R.id.remindersdone:
                // A null text is sent back as an empty string.
                String notesText = notesView.getText() == null ? "" :  notesView.getText().toString();
                // Converts the stored hour to 24-hour form. A value below 12 marked pm gains 12 (3
                // pm becomes 15), and 12 am becomes 0. An hour already above 12 from the picker is
                // left as it is.
                if (amPm != null && !TextUtils.isEmpty(amPm)) {
                    if (hour < 12) {
                        if (amPm.equalsIgnoreCase("pm")) {
                            hour += 12;
                        }
                    } else if (hour == 12) {
                        if (amPm.equalsIgnoreCase("am")) {
                            hour -= 12;
                        }
                    }
                }
                // Results are written onto the launching intent itself, so extras not overwritten
                // here, such as "rem_id", go back to the caller unchanged.
                intent = getIntent();
                intent.putExtra("list_index", intent.getIntExtra("list_index", -1));
                intent.putExtra("date", date);
                intent.putExtra("hour", hour);
                intent.putExtra("minutes", minute);
                intent.putExtra("time_AMPM", amPm);
                intent.putExtra("repeat", repeatDays);
                intent.putExtra("alert", alertOffset);
                intent.putExtra("notes", notesText);
                intent.putExtra("patient_id", SessionManager.getInstance().getCurrentPatient().getId());
                intent.putExtra("is_delete_reminder", deleteRequested);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }

        // The base class result is returned for every item, including after finish().
        return super.onOptionsItemSelected(menu);
    }

    public void showTimePicker(int id){
        if(id == 990){
            // A fresh 12-hour dialog is built on each call, starting from the current hour and
            // minute, and dismissListener resyncs those values when it closes.
            timePickerDialog = new TimePickerDialog(this,android.R.style.Theme_DeviceDefault_Dialog, timeSetListener, hour % 12 + ("pm".equalsIgnoreCase(amPm) ? 12 : 0), minute, false);
            timePickerDialog.setTitle("");
            timePickerDialog.setOnDismissListener(dismissListener);
            timePickerDialog.show();
        }

    }
}
