/*
 * Drives the history screen: it swaps report fragments (year, month, month list, week, day and
 * health) into one frame, keeps the report header and sliding settings drawer in step with the
 * shown fragment, and collects report options through a chain of dialogs before launching
 * ReportGeneration. Radio groups in the drawer write the chosen view type, default view and
 * activity type into the static ConnectionState fields, persist them through
 * ConnectionStatusStore, and notify any registered listener. Deleting a history item removes it
 * from the local database; for an activity it also looks up the stored session and, when Google is
 * connected for a non-caregiver, deletes the matching fitness session data through the Google Fit
 * clients. onCreate must run before onResume because the views, user mode and fitness options it
 * sets up are used by every later call.
 */
package com.pelletix.hemo.history;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.fitness.data.DataType;
import com.pelletix.hemo.R;

import common.BaseActivity;
import common.BleedRepository;
import common.ConnectionState;
import database.DatabaseHelper;
import health.ReportHealthFragment;
import model.ActivityRecord;
import model.BleedRecord;
import model.InfusionRecord;
import helpers.AppInitializer;
import j4.ConnectionStatusStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the report fragments and acts as their HistoryFragmentListener; the fragments call back
 * into the public show and return methods to move between report levels.
 */
public class HistoryActivityUpdated extends BaseActivity implements HistoryFragmentListener {

    /**
     * Static and compared with equals when a report is confirmed, so it must hold a fragment name
     * such as "report_year_fragment" before the report button is used; this class never assigns
     * it.
     */
    public static String currentReportFragment;
    /**
     * Registered by fragments and called on every activity-type radio change; onBackPressed clears
     * this one but not secondActivityTypeListener.
     */
    private ActivityTypeListener activityTypeListener;
    private ActivityTypeListener secondActivityTypeListener;
    private DefaultViewListener defaultViewListener;
    /**
     * Called after a confirmed delete without a null check, so a fragment must register it before
     * a delete dialog can be confirmed.
     */
    private RecordDeleteListener recordDeleteListener;
    private ViewTypeListener viewTypeListener;

    private SlidingDrawer reportDrawer;
    private Button sliderHandleButton;
    private TextView reportsTitle;
    private Button reportButton;
    private LinearLayout syncTrackerLayout;
    private ImageButton syncHelpButton;
    private RadioButton infusionsRadio;
    private RadioButton bleedsRadio;
    private RadioButton activityRadio;
    private RadioButton intensityRadio;
    private RadioButton stepsRadio;
    private RadioButton durationRadio;
    private RadioButton listRadio;
    private RadioButton graphRadio;
    /**
     * Tracked by the drawer open and close callbacks so onResume knows whether to close the
     * drawer.
     */
    private boolean drawerOpen = false;
    /**
     * These three flags become the "Infusion", "bleed" and "activity" extras; onReportConfirmed
     * sets all to true and the multi-choice dialog clears them as items are unchecked.
     */
    private boolean infusionSelected;
    private boolean bleedSelected;
    private boolean activitySelected;
    private FitnessOptions fitnessOptions;
    private AlertDialog deleteDialog = null;
    /**
     * Session name and time window of the activity being deleted, filled from the database in
     * deleteRecord and read by buildSessionReadRequest on the background task.
     */
    private String sessionName = "";
    private long startTime = 0;
    private long endTime = 0;
    private String userMode;
    /**
     * Report period sent to ReportGeneration; startMonth is 1-based, and month is 1-based after
     * onEndDateSet, and numberOfMonths counts the months between the two picked dates inclusive.
     */
    private int month = 0;
    private int year = 0;
    private int numberOfMonths = 0;
    private int startMonth = 0;
    private int startYear = 0;

    /**
     * Re-finds the item at position by matching both id and type (the first match wins) and
     * deletes it by type code: 1 bleeds, 2 infusions, 5 activities; code 3 and any other code
     * delete nothing, and a missing repository record also ends the call early.
     */
    private void deleteRecord(int position, ArrayList<HistoryItem> items) {
        int matchIndex = -1;
        for (int j = 0; j < items.size(); ++j) {
            HistoryItem current = items.get(j);
            if (current.getId() == items.get(position).getId() && current.getType() == items.get(position).getType()) {
                matchIndex = j;
                break;
            }
        }
        if (matchIndex == -1) {
            return;
        }
        // The type code is compared as a string, so getType 5 becomes "5" and selects the activity
        // branch.
        String type = Integer.toString(items.get(matchIndex).getType());
        String id = String.valueOf(items.get(position).getId());
        if (type.equalsIgnoreCase("1")) {  // Bleed
            // The repository lookup supplies the session id that deleteBleed needs besides the
            // record id.
            BleedRecord current = BleedRepository.findBleed(id, HistoryActivityUpdated.this);
            if (current == null) {
                return;
            }
            String session_id = current.getSessionId();
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.open();
            databaseHelper.deleteBleed(id, session_id);
            databaseHelper.close();
        } else if (type.equalsIgnoreCase("2")) {  // Infusion
            InfusionRecord current = BleedRepository.findInfusion(id, HistoryActivityUpdated.this);
            if (current == null) {
                return;
            }
            String session_id = current.getSessionId();
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.open();
            databaseHelper.deleteInfusion(id, session_id);
            databaseHelper.close();
            Log.d("HistoryActivityUpdated", "delete() infusion id: " + current.getId() + " Deleted successfully");
        } else if (type.equalsIgnoreCase("3")) {

        } else if (type.equalsIgnoreCase("5")) {  // Activity
            ActivityRecord current = BleedRepository.findActivity(id, HistoryActivityUpdated.this);
            if (current == null) {
                return;
            }
            String session_id = current.getSessionId();
            DatabaseHelper databaseHelper = new DatabaseHelper(this);
            databaseHelper.open();

            // Reads the session's start time, end time and name into fields before the sync task
            // starts, because the task's read request is built from those fields.
            databaseHelper.open();
            // The cursor is closed by try-with-resources; if no row exists or reading fails, the
            // three fields keep the values from the previous delete.
            try (Cursor cursor = databaseHelper.getSessionCursor(id)) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    startTime = cursor.getLong(cursor.getColumnIndex("StartTime"));
                    endTime = cursor.getLong(cursor.getColumnIndex("EndTime"));
                    sessionName = cursor.getString(cursor.getColumnIndex("SessionName"));
                }
            } catch (Exception e) {
                // Session details stay as they were.
            }
            // Remote deletion only runs when Google is connected and the user is not a caregiver;
            // in every other case only the local row is removed.
            SharedPreferences prefs =
                    getSharedPreferences("prefs", MODE_PRIVATE);
            boolean isGoogleConnected =
                    prefs.getBoolean("isGoogleConnected", false);
            boolean isCaregiver =
                    prefs.getBoolean("isCaregiver", false);
            if (isGoogleConnected && !isCaregiver) {
                // The task runs asynchronously, so the local deleteActivity below can finish
                // before the fitness session is read and its data deleted.
                OnlineSyncTask onlineSyncTask = new OnlineSyncTask();
                onlineSyncTask.execute();
            }

            databaseHelper.deleteActivity(id, session_id);
            databaseHelper.close();
            Log.d("HistoryActivityUpdated", "delete() activity id: " + current.getId() + " Deleted successfully");
        }
    }

    /**
     * Handles one session from the read response: logs its details and, only when its name equals
     * the stored sessionName ignoring case, deletes its activity-segment data.
     */
    private void deleteMatchingSessionData(Session session) {
        // Use a custom humanReadableDate format.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String sessionName = session.getName();
        String sessionDescription = session.getDescription();
        String sessionActivity = session.getActivity();
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        String msg = "Data returned for Session: " + sessionName
                + "\n\tDescription: " + sessionDescription
                + "\n\tActivity: " + sessionActivity
                + "\n\tStart: " + dateFormat.format(session.getStartTime(timeUnit))
                + "\n\tEnd: " + dateFormat.format(session.getEndTime(timeUnit));
        Log.i("HistoryActivityUpdated", msg);
        // The read request was already filtered by session name, so this check guards against
        // other sessions returned for the same time window.
        if (sessionName.equalsIgnoreCase(this.sessionName)) {
            // For the session being edited, send a request covering its interval, data type and session.
            DataDeleteRequest request = new DataDeleteRequest.Builder()
                    .setTimeInterval(session.getStartTime(timeUnit), session.getEndTime(timeUnit), timeUnit)
                    .addDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                    .addSession(session)
                    .build();
            // The history client uses the account resolved from fitnessOptions, so initViews must
            // have built those options.
            Fitness.getHistoryClient(this, getSignedInAccount())
                    .deleteData(request)
                    .addOnSuccessListener(result -> onDataDeleted(result));
        }
    }

    /**
     * Second step of the year report flow: opens a month-and-year picker whose range runs from the
     * first day of the picked start month up to now, and hands the choice to onEndDateSet.
     */
    private DatePickerDialog createEndDatePicker() {

        Calendar pickerCalendar = Calendar.getInstance();
        final int year = pickerCalendar.get(Calendar.YEAR);
        final int month = pickerCalendar.get(Calendar.MONTH);
        final int day = pickerCalendar.get(Calendar.DAY_OF_MONTH);
        // Routes the dialog's result to onEndDateSet, which only acts when the picker view is
        // shown.
        DatePickerDialog.OnDateSetListener dateListener = (view, year1, monthOfYear, dayOfMonth) -> onEndDateSet(view, year1, monthOfYear, dayOfMonth);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateListener, year, month, day);

        // update max and min dates
        Calendar minCalendar = Calendar.getInstance();
        // Example: startMonth 3 and startYear 2023 give a minimum date of 1 March 2023, with the
        // time of day left at the current time.
        minCalendar.set(Calendar.DATE, 1);
        // startMonth is 1-based, Calendar months are 0-based
        minCalendar.set(Calendar.MONTH, startMonth - 1);
        minCalendar.set(Calendar.YEAR, startYear);
        // Looks up the platform's "day" spinner id so only month and year remain selectable.
        int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
        datePickerDialog.getDatePicker().findViewById(dayId).setVisibility(View.GONE);
        datePickerDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.setTitle(getResources().getString(R.string.end_date));
        datePickerDialog.show();

        return datePickerDialog;
    }

    /**
     * Returns the account for the fitness extension using fitnessOptions, so it must not be called
     * before initViews.
     */
    private GoogleSignInAccount getSignedInAccount() {
        return GoogleSignIn.getAccountForExtension(this, fitnessOptions);
    }

    /**
     * Builds the fitness options, binds the drawer and its radio groups, wires the report, sync
     * tracker and help buttons, and, when Google is connected, sets the activity type to steps.
     */
    private void initViews() {
        // Each step count type is added with access 0 and 1, which in FitnessOptions are read and
        // write access.
        fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, 0)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, 1)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, 1)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, 0)
                .build();

        // Runs before the other lookups because it binds the drawer and radio buttons that
        // onResume and the report methods use.
        setupSelectionListeners();

        reportsTitle = findViewById(R.id.text_histry_tab);
        reportButton = findViewById(R.id.history_report);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label decides its action: when it reads the health details text it
                // opens the health fragment, otherwise it starts the report confirmation flow.
                if (reportButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.health_details))) {
                    showHealthFragment();
                } else {
                    showReportConfirmDialog();
                }
            }
        });
        syncTrackerLayout = findViewById(R.id.ll_sync_tracker_layout);

        RelativeLayout reportDrawerContent = findViewById(R.id.report_slider_content);
        // An empty click handler on the drawer content keeps taps there from reaching the views
        // behind it.
        reportDrawerContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Intentionally empty; consumes clicks on the drawer content.
            }
        });

        ImageButton syncTrackerButton = findViewById(R.id.image_sync_tracker);
        syncTrackerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show the info overlay for 1st time.
                SharedPreferences prefs =
                        getSharedPreferences("prefs", MODE_PRIVATE);

                // The overlay opens automatically only until the user ticks its checkbox, which
                // stores true under this key.
                if (!prefs.getBoolean("isShowSyncBriratecOverlay", false)) {
                    showBriratecOverlay(true);
                }
            }
        });
        syncHelpButton = findViewById(R.id.image_sync_help);
        syncHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help button always opens the overlay, without the checkbox that turns it
                // off.
                HistoryActivityUpdated.this.showBriratecOverlay(false);
            }
        });

        final SimpleDateFormat sdf = new SimpleDateFormat("MMM, dd, hh:mm a");
        final TextView lastSyncTimeTxt = findViewById(R.id.text_last_sync_time);

        SharedPreferences prefs =
                getSharedPreferences("prefs", MODE_PRIVATE);
        boolean isGoogleConnected =
                prefs.getBoolean("isGoogleConnected", false);
        // Activity type 2 is the steps option, as set by the steps radio button below; the value
        // is stored at once so it survives restarts.
        if (isGoogleConnected) {
            ConnectionState.activityType = 2;
            ConnectionStatusStore.saveActivityType(getApplicationContext(), ConnectionState.activityType);
        }
    }

    /**
     * Success callback for the history delete; nothing is done with the result.
     */
    private static void onDataDeleted(Void ignored) {
    }

    /**
     * Stores the end month as 1-based and counts the months from start to end inclusive. Example:
     * start March 2023, end February 2024 gives monthOfYear 1, month 2, then 12 from the year gap
     * plus (2 − 3) = 11, plus 1 = 12 months.
     */
    private void onEndDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (view.isShown()) {
            //show a dialog to ask which type of report is required
            month = monthOfYear + 1;
            this.year = year;
            numberOfMonths = 0;
            numberOfMonths = numberOfMonths + (year - startYear) * 12;
            numberOfMonths = numberOfMonths + (month - startMonth);

            numberOfMonths++;

            showReportTypeDialog();
        }
    }

    /**
     * Starts report selection with all three types selected, matching the all-checked list of the
     * type dialog; a year report first asks for a start and end month, other reports go straight
     * to the type dialog.
     */
    private void onReportConfirmed(DialogInterface dialog, int which) {

        infusionSelected = true;
        bleedSelected = true;
        activitySelected = true;
        if (currentReportFragment.equals("report_year_fragment")) {
            // Show the start date picker dialog
            DatePickerDialog startDatePickerDialog = createStartDatePicker();
            startDatePickerDialog.show();
        } else {
            showReportTypeDialog();
        }

    }

    /**
     * Cancelling the confirmation leaves all state unchanged.
     */
    private static void onReportCancelled(DialogInterface dialog, int which) {
    }

    /**
     * Saves the start month as 1-based before the shown check, then opens the end date picker,
     * whose minimum date is built from these values.
     */
    private void onStartDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        startMonth = monthOfYear + 1;
        startYear = year;
        if (view.isShown()) {
            DatePickerDialog endDatePickerDialog = createEndDatePicker();
            endDatePickerDialog.show();
        }
    }

    /**
     * Builds a read of activity-segment data for the session named in sessionName within startTime
     * to endTime, the values deleteRecord loaded from the database.
     */
    private SessionReadRequest buildSessionReadRequest() {
        Log.i("HistoryActivityUpdated", "sessionNameForEdit : " + sessionName);

        return new SessionReadRequest.Builder()
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .read(DataType.TYPE_ACTIVITY_SEGMENT)
                .setSessionName(sessionName)
                .build();
    }

    /**
     * Rechecks the radio buttons from the persisted default view and view type; an unknown stored
     * value leaves the current check. Checking a button fires the group listener, which saves the
     * value again and notifies listeners.
     */
    private void restoreRadioSelections() {

        if (ConnectionStatusStore.getDefaultView(getApplicationContext()).equalsIgnoreCase("activity_selected")) {
            activityRadio.setChecked(true);
        } else if (ConnectionStatusStore.getDefaultView(getApplicationContext()).equalsIgnoreCase("infusions_selected")) {
            infusionsRadio.setChecked(true);
        } else if (ConnectionStatusStore.getDefaultView(getApplicationContext()).equalsIgnoreCase("bleeds_selected")) {
            bleedsRadio.setChecked(true);
        }

        if (ConnectionStatusStore.getViewType(getApplicationContext()).equalsIgnoreCase("view_type_graph")) {
            graphRadio.setChecked(true);
        } else if (ConnectionStatusStore.getViewType(getApplicationContext()).equalsIgnoreCase("view_type_list")) {
            listRadio.setChecked(true);
        }
    }

    /**
     * Sets the drawer title and report button for the shown fragment. The health fragment hides
     * the button; any fragment other than the day fragment with show_button false shows the share
     * report button; the day fragment, or show_button true, shows the health details button only
     * when the tracker is connected and hides it otherwise.
     */
    private void updateReportHeader(boolean show_button, String fragmentName) {

        SharedPreferences prefs =
                getSharedPreferences("prefs", MODE_PRIVATE);
        boolean isBriratecConnected =
                prefs.getBoolean("isBriratecConnected", false);
        if (fragmentName.equalsIgnoreCase("report_health_fragment")) {
            reportsTitle.setText(getResources().getString(R.string.health_details));
            reportButton.setVisibility(View.GONE);

        } else if (!fragmentName.equalsIgnoreCase("report_day_fragment") && !show_button) {
            reportsTitle.setText(getResources().getString(R.string.reports));
            reportButton.setVisibility(View.VISIBLE);
            reportButton.setText(getResources().getString(R.string.btn_share_report));
        } else {
            reportsTitle.setText(getResources().getString(R.string.reports));
            reportButton.setVisibility(View.VISIBLE);
            if (isBriratecConnected) {
                reportButton.setText(getResources().getString(R.string.health_details));
            } else {
                reportButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the drawer and the three radio groups; each group writes its choice to
     * ConnectionState, persists it, and notifies the matching listener.
     */
    private void setupSelectionListeners() {

        reportDrawer =  findViewById(R.id.report_sliding_drawer);
        sliderHandleButton = findViewById(R.id.btn_report_slider_handle_button);
        // The handle icon and drawerOpen flag follow the drawer, so onResume can close a drawer
        // left open.
        reportDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                sliderHandleButton.setBackgroundResource(R.drawable.icn_close_open);
                drawerOpen = true;
            }
        });
        reportDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                sliderHandleButton.setBackgroundResource(R.drawable.icn_open_close);
                drawerOpen = false;
            }
        });

        RadioGroup viewTypeRadioGroup =  findViewById(R.id.radiogrp_view_type);
        graphRadio = findViewById(R.id.rb_graph);
        listRadio = findViewById(R.id.rb_list);
        RadioGroup defaultViewRadioGroup =  findViewById(R.id.radiogrp_default_view);
        infusionsRadio = findViewById(R.id.rb_infusions);
        bleedsRadio = findViewById(R.id.rb_bleeds);
        activityRadio = findViewById(R.id.rb_activity);
        RadioGroup activityRadioGroup =  findViewById(R.id.radiogrp_activity_type);
        intensityRadio = findViewById(R.id.rb_activity_intensity);
        stepsRadio = findViewById(R.id.rb_activity_steps);
        durationRadio = findViewById(R.id.rb_activity_duration);

        viewTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_graph:
                        ConnectionState.viewType = "view_type_graph";
                        ConnectionStatusStore.saveViewType(getApplicationContext(), ConnectionState.viewType);
                        break;
                    case R.id.rb_list:
                        ConnectionState.viewType = "view_type_list";
                        ConnectionStatusStore.saveViewType(getApplicationContext(), ConnectionState.viewType);
                        break;
                }

                // The listener is also called when checkedId matches no case, passing the previous
                // view type.
                if (viewTypeListener != null) {
                    viewTypeListener.onViewTypeChanged(ConnectionState.viewType);
                }
            }
        });
        defaultViewRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_activity:
                        ConnectionState.defaultView = "activity_selected";
                        ConnectionStatusStore.saveDefaultView(getApplicationContext(), ConnectionState.defaultView);
                        break;
                    case R.id.rb_bleeds:
                        ConnectionState.defaultView = "bleeds_selected";
                        ConnectionStatusStore.saveDefaultView(getApplicationContext(), ConnectionState.defaultView);
                        break;
                    case R.id.rb_infusions:
                        ConnectionState.defaultView = "infusions_selected";
                        ConnectionStatusStore.saveDefaultView(getApplicationContext(), ConnectionState.defaultView);
                        break;
                }

                if (defaultViewListener != null) {
                    defaultViewListener.onDefaultViewChanged(ConnectionState.defaultView);
                }
            }
        });
        // Activity types are encoded as 1 intensity, 2 steps and 3 duration; both activity
        // listeners receive the new value.
        activityRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_activity_duration:
                        ConnectionState.activityType = 3;
                        ConnectionStatusStore.saveActivityType(getApplicationContext(), ConnectionState.activityType);
                        break;
                    case R.id.rb_activity_intensity:
                        ConnectionState.activityType = 1;
                        ConnectionStatusStore.saveActivityType(getApplicationContext(), ConnectionState.activityType);
                        break;
                    case R.id.rb_activity_steps:
                        ConnectionState.activityType = 2;
                        ConnectionStatusStore.saveActivityType(getApplicationContext(), ConnectionState.activityType);
                        break;
                }

                if (activityTypeListener != null) {
                    activityTypeListener.onActivityTypeChanged(ConnectionState.activityType);
                }

                if (secondActivityTypeListener != null) {
                    secondActivityTypeListener.onActivityTypeChanged(ConnectionState.activityType);
                }
            }
        });
    }

    /**
     * Derives the user mode passed to every report fragment from the caregiver preference;
     * onCreate runs it before any fragment is shown.
     */
    private void loadUserMode() {
        SharedPreferences prefs =
                getSharedPreferences("prefs", MODE_PRIVATE);
        boolean isCaregiver =
                prefs.getBoolean("isCaregiver", false);

        userMode = isCaregiver ? "CareGiver" : "Patient";
    }

    /**
     * Asks which record types to include, all checked at first, and on OK launches
     * ReportGeneration with the period and selection flags.
     */
    private void showReportTypeDialog() {

        final CharSequence[] items = {
                getResources().getString(R.string.share_report_infusion),
                getResources().getString(R.string.share_report_bleed),
                getResources().getString(R.string.share_report_activity)
        };
        // Tracks checked indexes so the OK button can be disabled once nothing is checked; it
        // starts as 0, 1 and 2 to match the initial checks.
        final ArrayList selectedItems = new ArrayList();
        final boolean checkedItems[] = new boolean[items.length];
        for (int i = 0; i < items.length; i++) {
            checkedItems[i] = true;
            selectedItems.add(i);
        }
        AlertDialog shareReportDialog =
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.select_report_type))
                        .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which, boolean isChecked) {
                                if (isChecked) {
                                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    if (which == 0) {
                                        infusionSelected = true;
                                    } else if (which == 1) {
                                        bleedSelected = true;
                                    } else if (which == 2) {
                                        activitySelected = true;
                                    }
                                    selectedItems.add(which);
                                } else if (selectedItems.contains(which)) {
                                    if (which == 0) {
                                        infusionSelected = false;
                                    } else if (which == 1) {
                                        bleedSelected = false;
                                    } else if (which == 2) {
                                        activitySelected = false;
                                    }
                                    // Integer.valueOf removes by value, not by index. Example:
                                    // after unchecking 0 the list is [1, 2]; unchecking 2 must
                                    // remove the element 2, while remove(2) as an index would fail
                                    // on a two-element list.
                                    selectedItems.remove(Integer.valueOf(which));
                                    if (selectedItems.size() == 0) {
                                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    }
                                }
                            }
                        })

                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // For a year report, month holds the 1-based end month from
                                // onEndDateSet and is reduced by one (February 2 becomes 1); other
                                // reports always cover one month.
                                if (currentReportFragment.equals("report_year_fragment")) {
                                    month--;
                                } else {
                                    numberOfMonths = 1;
                                }

                                //Set Report Data
                                AppInitializer.prepareReport();

                                Intent reportGenerationIntent = new Intent(getApplicationContext(), ReportGeneration.class);
                                reportGenerationIntent.putExtra("Fragment", currentReportFragment);
                                reportGenerationIntent.putExtra("Month", month);
                                reportGenerationIntent.putExtra("Year", year);
                                reportGenerationIntent.putExtra("NumberOfMonth", numberOfMonths);
                                reportGenerationIntent.putExtra("Infusion", infusionSelected);
                                reportGenerationIntent.putExtra("bleed", bleedSelected);
                                reportGenerationIntent.putExtra("activity", activitySelected);
                                startActivity(reportGenerationIntent);

                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
        shareReportDialog.show();
    }

    /**
     * Hides the drawer and shows the health fragment, passing the day, month and year as strings
     * taken from ReportDayFragment's static values.
     */
    private void showHealthFragment() {
        reportDrawer.setVisibility(View.GONE);
        updateReportHeader(true, "report_health_fragment");
        Bundle args = new Bundle();
        args.putString("User_Mode", userMode);
        args.putString("day", ReportDayFragment.DAY_VALUE);
        args.putString("month", ReportDayFragment.MONTH_VALUE);
        args.putString("year", ReportDayFragment.YEAR_VALUE);
        Fragment reportHealthFragment = new ReportHealthFragment();
        reportHealthFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, reportHealthFragment, "report_health_fragment").addToBackStack("report_health_fragment").commit();
    }

    /**
     * Shows the tracker info overlay; with show_checkbox true its checkbox saves the "do not show
     * again" choice, otherwise the checkbox is hidden.
     */
    private void showBriratecOverlay(boolean show_checkbox) {
        final Dialog dialog = new Dialog(this);
        if (show_checkbox) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.briratec_info_overlay_screen);
        dialog.setCancelable(true);
        ImageView closeButton = dialog.findViewById(R.id.img_dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        CheckBox showAgain = dialog.findViewById(R.id.show_overlay_checkBox);
        if (show_checkbox) {
            showAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SharedPreferences prefs =
                            getSharedPreferences("prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stores the checkbox state, which the sync tracker button reads to decide
                    // whether to open this overlay again.
                    editor.putBoolean("isShowSyncBriratecOverlay", isChecked);
                    editor.apply();
                }
            });
        } else {
            showAgain.setVisibility(View.GONE);
        }

        dialog.show();
    }

    /**
     * Asks the user to confirm before report options are collected; OK continues in
     * onReportConfirmed.
     */
    private void showReportConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.HistoryList_show_popup_report_title);

        builder.setMessage(R.string.HistoryList_show_popup_report_message);
        builder.setPositiveButton("OK", (dialog, which) -> onReportConfirmed(dialog, which));
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> onReportCancelled(dialog, which));
        AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons are looked up after show(), once the dialog's buttons exist, to recolor
        // them.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.pfizer_blue));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.pfizer_blue));
    }

    /**
     * First step of the year report flow: opens a month-and-year picker limited to the first day
     * of the previous month at the latest, and hands the choice to onStartDateSet.
     */
    private DatePickerDialog createStartDatePicker() {

        Calendar pickerCalendar = Calendar.getInstance();

        final int year = pickerCalendar.get(Calendar.YEAR);
        final int month = pickerCalendar.get(Calendar.MONTH);
        final int day = pickerCalendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener dateListener = (view, year1, month1, day1) -> onStartDateSet(view, year1, month1, day1);

        //Create date picker with current date values and set the listener
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, dateListener, year, month, day);

        // Hide the day filed
        int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
        datePickerDialog.getDatePicker().findViewById(dayId).setVisibility(View.GONE);

        // limit the max date to the first day of the previous month
        Calendar maxCalendar = Calendar.getInstance();
        // Example: on 15 March the calendar moves to 15 February, previousMonth is 1, and setting
        // the date to 1 gives a maximum of 1 February.
        maxCalendar.add(Calendar.MONTH, -1);
        int previousMonth = maxCalendar.get(Calendar.MONTH);
        maxCalendar.set(Calendar.DATE, 1);
        maxCalendar.set(Calendar.MONTH, previousMonth);
        datePickerDialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());
        datePickerDialog.setTitle(getResources().getString(R.string.start_date));
        datePickerDialog.show();

        return datePickerDialog;
    }

    public void setActivityTypeListener(ActivityTypeListener listener) {
        this.activityTypeListener = listener;
    }

    public void setSecondActivityTypeListener(ActivityTypeListener listener) {
        this.secondActivityTypeListener = listener;
    }

    public void setDefaultViewListener(DefaultViewListener listener) {
        this.defaultViewListener = listener;
    }

    public void setRecordDeleteListener(RecordDeleteListener listener) {
        this.recordDeleteListener = listener;
    }

    public void setViewTypeListener(ViewTypeListener listener) {
        this.viewTypeListener = listener;
    }

    /**
     * Shows the day fragment with the drawer visible; the header goes through the day branch of
     * updateReportHeader, so the health button appears only when the tracker is connected.
     */
    public void showDayReport(int day, int month, int year) {

        reportDrawer.setVisibility(View.VISIBLE);
        updateReportHeader(true, "report_day_fragment");
        Bundle args = new Bundle();
        args.putString("User_Mode", userMode);
        args.putInt("day", day);
        args.putInt("month", month);
        args.putInt("year", year);
        Fragment reportDayFragment = new ReportDayFragment();
        reportDayFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, reportDayFragment, "report_day_fragment").addToBackStack("report_day_fragment").commit();
    }

    /**
     * Shows the month summary and records its month and year for a later report; bleed and
     * infusion progress are passed both as floats and as integer counts.
     */
    public void showMonthReport(float graphStepsProgress, float graphStepsMaxValue, int graphBleedProgress,
                                float graphBleedMaxValue, int graphInfusionProgress, float graphInfusionMaxValue,
                                String graphActivityIntensity, float graphDurationProgress, float graphDurationMaxValue, int graphMonthInt, int graphYearInt) {
        reportDrawer.setVisibility(View.VISIBLE);
        updateReportHeader(false, "report_month_fragment");
        month = graphMonthInt;
        year = graphYearInt;
        Bundle args = new Bundle();
        args.putString("User_Mode", userMode);
        args.putFloat("graphStepsProgress", graphStepsProgress);
        args.putFloat("graphStepsMaxValue", graphStepsMaxValue);
        args.putFloat("graphBleedProgress", graphBleedProgress);
        args.putInt("graphBleedCount", graphBleedProgress);
        args.putFloat("graphBleedMaxValue", graphBleedMaxValue);
        args.putFloat("graphInfusionProgress", graphInfusionProgress);
        args.putInt("graphInfusionCount", graphInfusionProgress);
        args.putFloat("graphInfusionMaxValue", graphInfusionMaxValue);
        args.putString("graphActivityIntensity", graphActivityIntensity);
        args.putFloat("graphDurationMaxValue", graphDurationMaxValue);
        args.putFloat("graphDurationProgress", graphDurationProgress);
        args.putInt("graphMonthInt", graphMonthInt);
        args.putInt("graphYearInt", graphYearInt);
        Fragment reportMonthFragment = new ReportMonthFragment();
        reportMonthFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, reportMonthFragment, "report_month_fragment").addToBackStack("report_month_fragment").commit();
    }

    /**
     * Handles a fragment's dialog request; only action 1 does anything, a yes/no delete
     * confirmation for the item at "Position" in the "LIST" parcelable list.
     */
    protected void onDialogAction(final int action, final Bundle params) {
        final AlertDialog.Builder builder;
        final int position = params.getInt("Position");
        final ArrayList<HistoryItem> items = params.getParcelableArrayList("LIST");
        // handle alert options
        if (action == 1) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.delete_record);
            builder.setMessage(R.string.HistoryList_delete_button);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    // Deletes first and then notifies the listener with the position, id and type,
                    // so the fragment can drop the row from its list.
                    deleteRecord(position, items);
                    deleteDialog.dismiss();
                    recordDeleteListener.onRecordDeleted(position, items.get(position).getId(), items.get(position).getType());
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteDialog.dismiss();
                }
            });
            builder.setCancelable(true);
            deleteDialog = builder.create();
            deleteDialog.show();
        }
    }

    /**
     * Called by fragments so later reports use the month they show.
     */
    @Override
    public void setMonth(int month) {
        this.month = month;
    }

    @Override
    public void setYear(int year) {
        this.year = year;
    }

    /**
     * Clears the whole back stack and waits for the pops to finish before adding the year
     * fragment, so it becomes the only entry; onResume calls this every time.
     */
    public void showYearReport() {

        FragmentManager fManager = getSupportFragmentManager();
        fManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fManager.executePendingTransactions();
        reportDrawer.setVisibility(View.VISIBLE);
        updateReportHeader(false, "report_year_fragment");
        Bundle args = new Bundle();
        args.putString("User_Mode", userMode);
        Fragment reportYearFragment = new ReportYearFragment();
        reportYearFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, reportYearFragment, "report_year_fragment").addToBackStack("report_year_fragment").commit();
    }

    /**
     * Pops back through the month list entry, if present, and shows the month fragment for the
     * given month and year.
     */
    public void returnToMonthReport(int month, int year) {
        reportDrawer.setVisibility(View.VISIBLE);
        updateReportHeader(false, "report_week_fragment");
        this.month = month;
        this.year = year;
        Bundle args = new Bundle();
        args.putString("User_Mode", userMode);
        args.putInt("graphMonthInt", month);
        args.putInt("graphYearInt", year);
        FragmentManager fManager = getSupportFragmentManager();
        fManager.popBackStack("report_month_list_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment reportMonthFragment = new ReportMonthFragment();
        reportMonthFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, reportMonthFragment, "report_month_fragment").addToBackStack("report_month_fragment").commit();
    }

    /**
     * Mirror of returnToMonthReport: pops back through the month fragment entry and shows the
     * month list for the given period.
     */
    public void returnToMonthList(int month, int year) {
        reportDrawer.setVisibility(View.VISIBLE);
        updateReportHeader(false, "report_week_fragment");
        this.month = month;
        this.year = year;
        Bundle args = new Bundle();
        args.putString("User_Mode", userMode);
        args.putInt("graphMonthInt", month);
        args.putInt("graphYearInt", year);
        FragmentManager fManager = getSupportFragmentManager();
        fManager.popBackStack("report_month_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment reportMonthListFragment = new ReportMonthListFragment();
        reportMonthListFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, reportMonthListFragment, "report_month_list_fragment").addToBackStack("report_month_list_fragment").commit();
    }

    /**
     * Shows one week of a month; report_type_selected is passed through unchanged to the week
     * fragment.
     */
    public void showWeekReport(int week, int month, int year, String report_type_selected) {
        reportDrawer.setVisibility(View.VISIBLE);
        updateReportHeader(false, "report_week_fragment");
        this.month = month;
        this.year = year;
        Bundle args = new Bundle();
        args.putString("User_Mode", userMode);
        args.putInt("graph_week_int", week);
        args.putInt("graphMonthInt", month);
        args.putInt("graphYearInt", year);
        args.putString("report_type_selected", report_type_selected);
        Fragment reportWeekFragment = new ReportWeekFragment();
        reportWeekFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, reportWeekFragment, "report_week_fragment").addToBackStack("report_week_fragment").commit();
    }

    /**
     * With more than one back stack entry, drops the view, default view and first activity
     * listeners, shows the drawer, resets the header and pops one fragment; otherwise pops and
     * lets the activity handle back.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            setViewTypeListener(null);
            setDefaultViewListener(null);
            setActivityTypeListener(null);
            reportDrawer.setVisibility(View.VISIBLE);
            // The health fragment sets show_button true so the header keeps the health details
            // button after the pop.
            ReportHealthFragment healthFragment = (ReportHealthFragment) getSupportFragmentManager().findFragmentByTag("report_health_fragment");
            if (healthFragment != null && healthFragment.isVisible()) {
                updateReportHeader(true, "");
            } else {
                updateReportHeader(false, "");
            }
            fragmentManager.popBackStackImmediate();
        } else {
            fragmentManager.popBackStackImmediate();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.historymain_new);
        // User mode and views must be ready before onResume shows the year report.
        loadUserMode();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //close sliding drawer if open]
        if (drawerOpen) {
            reportDrawer.close();
        }

        SharedPreferences prefs =
                getSharedPreferences("prefs", MODE_PRIVATE);
        boolean isGoogleConnected =
                prefs.getBoolean("isGoogleConnected", false);
        boolean isCaregiver =
                prefs.getBoolean("isCaregiver", false);
        boolean isBriratecConnected =
                prefs.getBoolean("isBriratecConnected", false);
        // The intensity option is always hidden; steps is shown only for a Google-connected
        // non-caregiver, whose selection follows the stored activity type, and all other users get
        // duration.
        if (isGoogleConnected || isCaregiver) {
            if (isGoogleConnected && !isCaregiver) {
                intensityRadio.setVisibility(View.GONE);
                stepsRadio.setVisibility(View.VISIBLE);
                if (ConnectionState.activityType == 2) {
                    stepsRadio.setChecked(true);
                } else {
                    durationRadio.setChecked(true);
                }
            } else {
                intensityRadio.setVisibility(View.GONE);
                stepsRadio.setVisibility(View.GONE);
                durationRadio.setChecked(true);
            }
        } else {
            intensityRadio.setVisibility(View.GONE);
            stepsRadio.setVisibility(View.GONE);
            durationRadio.setChecked(true);
        }

        // The sync tracker row is shown only for a tracker-connected non-caregiver, and its help
        // button only on Android O or later.
        if (isBriratecConnected && !isCaregiver) {
            syncTrackerLayout.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                syncHelpButton.setVisibility(View.VISIBLE);
            }
        } else {
            syncTrackerLayout.setVisibility(View.GONE);
        }

        ReportDayFragment dayFrag = (ReportDayFragment) getSupportFragmentManager().findFragmentByTag("report_day_fragment");

        if (dayFrag != null && dayFrag.isVisible()) {
            updateReportHeader(true, "");
        } else {
            updateReportHeader(false, "");
        }

        // Resets navigation to the year report, then restores the saved radio choices after the
        // views are set.
        showYearReport();
        restoreRadioSelections();
    }

    /**
     * Reads the fitness sessions matching the stored session name and time window and deletes each
     * match's activity data through deleteMatchingSessionData.
     */
    private class OnlineSyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Marks the database sync state as "online" before deleting data for each returned
         * session.
         */
        private void onSessionsRead(SessionReadResponse response) {
            DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
            databaseHelper.open();
            databaseHelper.setSyncState("online");
            databaseHelper.close();

            for (Session session : response.getSessions()) {
                deleteMatchingSessionData(session);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The read only starts here and completes through the success listener, so
            // doInBackground returns before any session is handled.
            SessionReadRequest readRequest = buildSessionReadRequest();
            Fitness.getSessionsClient(HistoryActivityUpdated.this, getSignedInAccount())
                    .readSession(readRequest)
                    .addOnSuccessListener(response -> onSessionsRead(response));
            return null;
        }
    }

    /**
     * Receives "view_type_graph" or "view_type_list" when the view type radio changes.
     */
    public interface ViewTypeListener {
        void onViewTypeChanged(String viewType);
    }

    /**
     * Receives "activity_selected", "bleeds_selected" or "infusions_selected" when the default
     * view radio changes.
     */
    public interface DefaultViewListener {
        void onDefaultViewChanged(String defaultView);
    }

    /**
     * Receives 1 for intensity, 2 for steps or 3 for duration.
     */
    public interface ActivityTypeListener {
        void onActivityTypeChanged(int activityType);
    }

    /**
     * Receives the list position, record id and type code of a deleted history item.
     */
    public interface RecordDeleteListener {
        void onRecordDeleted(int index, int id, int type);
    }
}
