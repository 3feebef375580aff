/*
 * Activity form for logging one infusion: its date, time, site, treatment, factor type, doses and
 * notes. When LoggingHome reports a previous infusion, the site and treatment are prefilled from
 * it. Doses are added and edited in AddDose, with the dose passed back and forth through
 * SessionManager. The adapter shares the same doses list, so refreshDoseList recomputes the total
 * and redraws the list after every change. The Done menu item requires a treatment and a site
 * before saveInfusion writes the infusion, its doses and the session row. It also writes back
 * remainingIu when the factor type matches the profile's.
 */
package com.pelletix.hemo.logging;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import database.DatabaseHelper;

import model.ActivitySession;
import model.DoseRecord;
import model.InfusionRecord;
import model.PatientProfile;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.logging.twodmodel.InfusionSiteType;
import com.pelletix.hemo.profile.EditCaregiver;
import com.pelletix.hemo.profile.EditProfileNew;
import com.pelletix.hemo.profile.MyFactor;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import g4.InfusionSite;

import helpers.AppInitializer;
import util.FileUtils;
import j4.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import core.BaseActivity2;
import core.DateDialog;
import core.ImageUtils;
import core.SessionManager;

public class NewInfusion extends BaseActivity2 implements OnClickListener, OnItemSelectedListener {
    /**
     * onActivityResult compares against this to tell the MyFactor result apart from the dose, site
     * and profile results.
     */
    private static int factorRequestCode = 134;        //set a request code for intent.
    private DoseAdapter doseAdapter;
    /**
     * The same list object is handed to DoseAdapter, so it must be changed in place and never
     * reassigned.
     */
    private ArrayList<DoseRecord> doses;    //doses belonging to this infusion
    private ListView doseListView;                    //listview to display list of doses
    private TextView dateView;                        //textview to display date of infusion
    private TextView locationView;//textview to display the infusion site
    private EditText notesEdit;            //edit box to enter notes regarding infusion
    private TextView timeView;                        //textview to hold time of infusion
    /**
     * Recomputed by refreshDoseList as the sum of each dose's total IU, and stored with the
     * infusion by saveInfusion.
     */
    private Long totalIu;                        //total IUs of this infusion
    /**
     * Starts at creation time and is moved to the picked date by dateSetListener. saveInfusion
     * uses it only when the shown date and time text fails to parse.
     */
    private long infusionTimeMillis;                        //infusiontime converted to milliseconds
    /**
     * Set by onCreateContextMenu from the long-pressed row, then read by the edit and delete
     * actions and by the edit result (request code 44).
     */
    private int selectedDoseIndex;                        //index of the dose currently selected for modification
    /**
     * Starts as the profile's factor type; MyFactor's result can replace it. It is passed to
     * AddDose, stored with the infusion, and decides whether remainingIu is written back.
     */
    private String factorType = null;
    private TextView totalIuView,                    //textview to show total IUs of this infusion
            treatmentView;        //textview to display treatment selected for this infusion
    private EditText customTreatmentView;
    /**
     * Supply left, loaded from the patient's amountLeft; stays 0 when that column is absent. Dose
     * results and deletions adjust it, and saveInfusion stores it.
     */
    private long remainingIu = 0;
    private LinearLayout doseListLayout;
    private TextView headerName;
    private ImageView headerImage;
    private Toolbar toolbar;
    /**
     * Both must be true before Done will save; a prefilled last infusion sets both.
     */
    private boolean treatmentSelected = false, siteSelected = false;
    /**
     * Result code for the profile editors; any result, including this one, refreshes the header
     * name in onActivityResult.
     */
    private int profileRequestCode = 123;
    final Calendar calendar = Calendar.getInstance();
    /**
     * Start at today's date. month is zero-based as in Calendar. They seed the date picker and the
     * time picker's is-today check.
     */
    private int year = calendar.get(Calendar.YEAR);
    private int month = calendar.get(Calendar.MONTH);
    private int day = calendar.get(Calendar.DAY_OF_MONTH);
    /**
     * Kept in a field so timeDismissListener can reset the same dialog instance.
     */
    private TimePickerDialog timePickerDialog;

    /**
     * Null until a site comes back from InfusionTypeActivity; saveInfusion then falls back to the
     * last infusion's site fields.
     */
    private InfusionSite infusionSite;

    /**
     * Stores the picked date, moves infusionTimeMillis to it and shows it as MM/dd/yyyy.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int sYear, int sMonth, int sDay) {

            NewInfusion.this.year = sYear;

            // Stored so the time picker's future check and the next date dialog use the picked
            // day.
            month = sMonth;

            day = sDay;

            // getInstance starts at the current moment, and set(year, month, day) changes only the
            // date fields, so infusionTimeMillis keeps the current time of day.
            final Calendar calendar = Calendar.getInstance();

            calendar.set(sYear, sMonth, sDay);
            infusionTimeMillis = calendar.getTimeInMillis();
            StringBuilder date = new StringBuilder();
            // month is zero-based, so values below 9 become one-digit month numbers and are
            // padded; sMonth 2 and sDay 5 give "03/05/" followed by the year.
            if (month < 9)
                date.append("0");
            date.append(month + 1);
            date.append(("/"));
            if (day < 10)
                date.append("0");
            date.append(day);
            date.append("/");
            date.append(year);

            dateView.setText(date);

        }
    };
    /**
     * Last accepted time of day in 24-hour form; both start at 0, so the picker first opens at
     * 12:00 am.
     */
    private int hourOfDay;
    private int minuteOfHour;
    /**
     * Puts the managed time dialog back to the last accepted time, so a rejected or cancelled
     * choice is not shown when it is next opened.
     */
    private DialogInterface.OnDismissListener timeDismissListener = new OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface arg0) {

            timePickerDialog.updateTime(hourOfDay, minuteOfHour);
            dismissDialog(998);
        }
    };

    /**
     * Accepts a picked time unless it lies in the future, and shows it in 12-hour form.
     */
    private OnTimeSetListener timeSetListener = new OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            String AM_PM = "am";
            // Stays 12 for hour 0, which gives midnight as 12 am.
            int newhour = 12;
            Calendar calendar = Calendar.getInstance();
            // The future check compares the hour and minute against the current clock when the
            // chosen date is today; any time of a past day is accepted.
            boolean isToday = year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)
                    && day == calendar.get(Calendar.DAY_OF_MONTH);
            if (isToday && (hour > calendar.get(Calendar.HOUR_OF_DAY)
                    || (hour == calendar.get(Calendar.HOUR_OF_DAY) && minute > calendar.get(Calendar.MINUTE)))) {
                Toast.makeText(getApplicationContext(), R.string.future_time_not_allowed, Toast.LENGTH_LONG).show();
                // A rejected time leaves timeView and the stored hour and minute unchanged.
                return;
            } else {

                NewInfusion.this.hourOfDay = hour;
                NewInfusion.this.minuteOfHour = minute;

                // This converts 24-hour time to 12-hour text. 13 gives "01 pm", 0 keeps the
                // default 12 and gives "12 am", 12:00 and 12:30 give "12:00 pm" and "12:30 pm".
                if (hourOfDay > 12) {
                    newhour = hourOfDay - 12;
                    AM_PM = "pm";
                } else if (hourOfDay == 12) {
                    newhour = hourOfDay;
                    AM_PM = "pm";
                } else if (hourOfDay != 0)
                    newhour = hourOfDay;

            }
            StringBuilder sb = new StringBuilder();
            // Hours and minutes are padded to two digits; 9:05 becomes "09:05 am".
            sb.append((newhour < 10) ? "0" + newhour : "" + newhour);
            sb.append(":");
            sb.append((minuteOfHour < 10) ? "0" + minuteOfHour : "" + minuteOfHour);
            sb.append(" ");
            sb.append(AM_PM);

            timeView.setText(sb.toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure during setup is logged through FileUtils.logException instead of crashing;
        // initHeader still runs after it.
        try {
            setContentView(R.layout.add_infusion);
            toolbar = findViewById(R.id.profile_toolbar);
            setSupportActionBar(toolbar);

            Objects.requireNonNull(getSupportActionBar()).setTitle("");

            RelativeLayout timeLayout = findViewById(R.id.add_infusion_time_layout);
            timeLayout.setOnClickListener(this);
            timeView = findViewById(R.id.add_infusion_time);

            ScrollView svParent = findViewById(R.id.sv_parent);

            // Must exist before initViews, because initViews ends with refreshDoseList, which
            // walks this list and builds the adapter on it.
            doses = new ArrayList<DoseRecord>();
            infusionTimeMillis = System.currentTimeMillis();


            int height = getWindowManager().getDefaultDisplay().getHeight();

            // requireNonNull makes a launch with no extras throw, which the catch below logs.
            Bundle bundle = Objects.requireNonNull(getIntent().getExtras());
            boolean isRepeat = bundle.getBoolean("repeat");


            initViews();
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            db.open();
            // The database is opened only for this one read and closed straight after.
            ContentValues patientDetails = db.getPatientDetails(SessionManager.getInstance().getPatientProfile().getId());
            db.close();

            if (patientDetails.get("amountLeft") != null) {
                // amountLeft is read as text and parsed to a long, so a non-numeric value throws
                // into the catch and remainingIu stays 0.
                remainingIu = Long.parseLong(patientDetails.get("amountLeft").toString());

            }


        } catch (Exception e) {
            FileUtils.logException(e, NewInfusion.class.getSimpleName());
        }

        initHeader();

    }

    private void initHeader() {
        // The toolbar must already be set from onCreate; the image view must be found before
        // loadHeaderImage draws into it.
        headerImage = toolbar.findViewById(R.id.patient_header_image);
        loadHeaderImage();
        headerName = toolbar.findViewById(R.id.patient_header_name);
        headerName.setText(String.format("%s %s", SessionManager.getInstance().getPatientProfile().getFirstName(), SessionManager.getInstance().getPatientProfile().getLastName()));
        headerName.setHorizontallyScrolling(true);

        toolbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                collapseToolbar(false);
                Intent intent;
                // The caregiver editor opens only when the session is a caregiver's and the app's
                // current role is CAREGIVER; otherwise the patient's own profile editor opens with
                // that patient's id.
                if ((SessionManager.getInstance().isCaregiver() && HemMobile.UserRole.CAREGIVER == HemMobile.getInstance().getCurrentRole())) {
                    intent = new Intent(NewInfusion.this, EditCaregiver.class);
                } else {
                    intent = new Intent(NewInfusion.this, EditProfileNew.class);
                    intent.putExtra("_id", SessionManager.getInstance().getPatientProfile().getId());
                }

                startActivityForResult(intent, profileRequestCode);
            }
        });
    }


    private void initViews() {
        dateView = findViewById(R.id.add_infusion_date);
        RelativeLayout dateLayout = findViewById(R.id.add_infusion_date_layout);
        locationView = findViewById(R.id.add_infusion_location);
        customTreatmentView = findViewById(R.id.txt_treatment_infusion);
        // Prefills the site from the last infusion. A known site type shows its display name,
        // OTHER shows the typed name, and an empty type falls back to the stored name. The type
        // text must be an InfusionSiteType constant name, or valueOf throws.
        if (LoggingHome.hasInfusion == 1) {
            String custInfusionSite = LoggingHome.lastInfusion.getSiteName();
            String siteLabel;
            if (!TextUtils.isEmpty(LoggingHome.lastInfusion.getSiteType())) {
                if (InfusionSiteType.valueOf(LoggingHome.lastInfusion.getSiteType()) != InfusionSiteType.OTHER)
                    siteLabel = InfusionSiteType.getDisplayName(InfusionSiteType.valueOf(LoggingHome.lastInfusion.getSiteType()));
                else
                    siteLabel = LoggingHome.lastInfusion.getSiteName();
            } else {
                siteLabel = custInfusionSite;
            }
            locationView.setText(siteLabel);
            siteSelected = true;
        }
        RelativeLayout locationLayout = findViewById(R.id.add_infusion_location_layout);
        treatmentView = findViewById(R.id.add_infusion_treatment);

        // Prefills the treatment, and for "Other" also shows the custom treatment text saved with
        // the last infusion.
        if (LoggingHome.hasInfusion == 1) {
            treatmentView.setText(LoggingHome.lastInfusion.getTreatment());
            treatmentSelected = true;
            // This compares "Other" without regard to case, as the treatment picker in onClick does.
            if (LoggingHome.lastInfusion.getTreatment().equalsIgnoreCase("Other")) {
                customTreatmentView.setVisibility(View.VISIBLE);
                customTreatmentView.setText(LoggingHome.lastInfusion.getCustomTreatment());
            }

        }

        totalIuView = findViewById(R.id.new_infusion_total_IU);
        RelativeLayout addDoseLayout = findViewById(R.id.add_infusion_dose_layout);
        notesEdit = findViewById(R.id.add_infusion_notes);
        //keeps the parent views from intercepting touches while scrolling inside the notes box
        notesEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.add_infusion_notes) {
                    // Asked on each touch in the box and released on ACTION_UP, so the outer
                    // scroll view takes touches back once the finger lifts.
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
        TextView factorText = findViewById(R.id.add_infusion_factor);
        RelativeLayout addFactorLayout = findViewById(R.id.add_infusion_factor_layout);
        doseListView = findViewById(R.id.add_infusion_dose_list);
        doseListLayout = findViewById(R.id.doselist_layout);

        RelativeLayout addTreatmentLayout = findViewById(R.id.add_infusion_treatment_layout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) doseListView.getLayoutParams();

        Calendar calendar = Calendar.getInstance();
        // Today's date and time, formatted to match the text saveInfusion later parses; the time
        // pattern carries its own leading space.
        String thisDate = new SimpleDateFormat("MM/dd/yyyy").format(calendar.getTime());
        String thisTime = new SimpleDateFormat(" hh:mm aa").format(calendar.getTime());

        // The initial factor type comes from the patient profile; MyFactor can later replace it.
        factorType = SessionManager.getInstance().getPatientProfile().getFactorType();
        dateView.setText(thisDate);
        dateLayout.setOnClickListener(this);
        locationLayout.setOnClickListener(this);
        addTreatmentLayout.setOnClickListener(this);
        addDoseLayout.setOnClickListener(this);
        addFactorLayout.setOnClickListener(this);
        dateLayout.requestFocus();

        timeView = findViewById(R.id.add_infusion_time);
        timeView.setText(thisTime);
        // Shows or hides the dose area for the still-empty list and sets the total to 0.
        refreshDoseList();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Runs for every result, so a name changed in a profile editor shows at once.
        headerName.setText(String.format("%s %s", SessionManager.getInstance().getPatientProfile().getFirstName(), SessionManager.getInstance().getPatientProfile().getLastName()));

        // An edited dose comes back through SessionManager and replaces the one at
        // selectedDoseIndex. The returned supplyToBeUpdated amount is added to remainingIu, so
        // this branch expects data with extras.
        if (resultCode == RESULT_OK && requestCode == 44) {
            remainingIu = remainingIu + (data.getExtras().getLong("supplyToBeUpdated"));
            doses.set(selectedDoseIndex, SessionManager.getInstance().getCurrentDose());
            doseAdapter.notifyDataSetChanged();
            refreshDoseList();
        }
        if (resultCode == RESULT_OK && requestCode == factorRequestCode) {
            if (data != null) {
                if (data.hasExtra("factor_type")) {
                    factorType = data.getStringExtra("factor_type");

                }
                // An empty or missing factor type from MyFactor falls back to the profile's.
                if (TextUtils.isEmpty(factorType)) {
                    factorType = SessionManager.getInstance().getPatientProfile().getFactorType();
                }
            }
        }
        // A new dose comes back through SessionManager and is appended; remainingIu changes only
        // when data is present.
        if (resultCode == RESULT_OK && requestCode == 13) {
            if (data != null)
                remainingIu = remainingIu + (data.getExtras().getLong("supplyToBeUpdated"));
            doses.add(SessionManager.getInstance().getCurrentDose());
            doseAdapter.notifyDataSetChanged();
            refreshDoseList();
        } else if (requestCode == 12) {
            // This branch runs whatever the result code.
            locationView.setText(SessionManager.getInstance().getSelectedLocation());
        } else if (requestCode == 11111 && resultCode == RESULT_OK && data != null) {
            // A missing site leaves the earlier site, and siteSelected, unchanged.
            infusionSite = (InfusionSite) data.getSerializableExtra("infusionSite");
            if (infusionSite == null)
                return;

            siteSelected = true;

            // OTHER sites show the name the user typed; other types show the type's display name.
            if (InfusionSiteType.OTHER == infusionSite.getType()) {
                locationView.setText(infusionSite.getName());
            } else {
                locationView.setText(InfusionSiteType.getDisplayName(infusionSite.getType()));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onClick(View v) {

        int opFlag = 0;

        Intent intent;
        // Dialog-based choices set opFlag and are opened after the switch; screen-based choices
        // start an activity for a result.
        switch (v.getId()) {

            case R.id.add_infusion_treatment_layout:

                final String[] treatments = getResources().getStringArray(
                        R.array.treatments);

                LayoutInflater inflater = LayoutInflater.from(this);
                inflater.inflate(R.layout.listpopup, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(treatments, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // Choosing "other" (any case) clears and shows the custom treatment field;
                        // any other choice hides it but keeps its text.
                        if (treatments[item].equalsIgnoreCase("other")) {
                            customTreatmentView.setText("");
                            customTreatmentView.setHint(R.string.enter_treatment);
                            customTreatmentView.setVisibility(View.VISIBLE);
                        } else {
                            customTreatmentView.setVisibility(View.GONE);
                        }
                        treatmentView.setText(treatments[item]);
                        treatmentSelected = true;
                        dialog.dismiss();
                    }

                });


                AlertDialog alert = builder.create();
                alert.setTitle(R.string.select_treatment);

                alert.show();
                break;

            case R.id.add_infusion_factor_layout:

                Intent factorActivityIntent;

                /**
                 * intent for selecting factor from factor list
                 * */

                factorActivityIntent = new Intent(getApplicationContext(), MyFactor.class);

                // Refills an empty factor type from the profile, so MyFactor always receives a
                // value to preselect.
                if (TextUtils.isEmpty(factorType))
                    factorType = SessionManager.getInstance().getPatientProfile().getFactorType();

                factorActivityIntent.putExtra("factor_type", factorType);
                factorActivityIntent.putExtra("hemo_type", SessionManager.getInstance().getPatientProfile().getHemoType());

                startActivityForResult(factorActivityIntent, factorRequestCode);

                break;

            case R.id.add_infusion_date_layout:
                // 999 and 998 are the ids onCreateDialog maps to the date and time pickers.
                opFlag = 999;
                break;
            case R.id.add_infusion_location_layout:

                intent = new Intent(this, InfusionTypeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 11111);

                break;
            case R.id.add_infusion_time_layout:
                opFlag = 998;
                break;
            case R.id.add_infusion_dose_layout:
                intent = new Intent(this, AddDose.class);
                intent.putExtra("isEdit", "1");                    //set flag as add
                intent.putExtra("keyFactorType", factorType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 13);
                break;

            default:
                break;
        }

        // 0 means the click did not need a dialog.
        if (opFlag != 0) {
            showDialog(opFlag);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_dose:
                // AddDose gets the dose through SessionManager and hands it back the same way
                // under request code 44.
                SessionManager.getInstance().setCurrentDose(doses.get(selectedDoseIndex));
                Intent intent = new Intent(this, AddDose.class);
                intent.putExtra("isEdit", "2");                    //set flag as edit
                intent.putExtra("keyFactorType", factorType);
                startActivityForResult(intent, 44);
                return true;
            case R.id.delete_dose:
                // Deleting returns the dose's units to the supply before it is removed; a dose of
                // 2 x 500 IU adds 1000 to remainingIu.
                remainingIu = remainingIu + (doses.get(selectedDoseIndex).getIu() * doses.get(selectedDoseIndex).getCount());
                doses.remove(selectedDoseIndex);
                refreshDoseList();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Records which row was long-pressed; onContextItemSelected reads this index afterwards.
        selectedDoseIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dose_options, menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 999:
                // Opens on the stored year, month and day, so it reopens on the last picked date.
                return new DateDialog(NewInfusion.this, android.R.style.Theme_DeviceDefault_Dialog, dateSetListener, year,
                        month, day);

            case 998:
                // The false argument selects the 12-hour view, matching the am/pm text in
                // timeView.
                timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_DeviceDefault_Dialog, timeSetListener,
                        hourOfDay, minuteOfHour, false);
                timePickerDialog.setTitle("");
                // Lets timeDismissListener reset this dialog to the last accepted time.
                timePickerDialog.setOnDismissListener(timeDismissListener);

                return timePickerDialog;

            default:
                break;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.done_menu_with_profile, menu);
        return true;
    }

    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg2) {
        // Position 3 shows an empty custom treatment box; any other position hides it and copies
        // the treatment text into it.
        if (position == 3) {
            customTreatmentView.setVisibility(View.VISIBLE);
            customTreatmentView.setText("");
        } else {
            customTreatmentView.setVisibility(View.GONE);
            customTreatmentView.setText(treatmentView.getText().toString());
        }
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_done:

                // Called before the checks below, so it runs even when validation fails.
                AppInitializer.onNewInfusionDone();
                // Both checks must pass; the dialog then offers to finish or to go straight on to
                // logging a bleed. Either button saves first.
                if ((treatmentSelected && siteSelected)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewInfusion.this);
                    builder.setTitle(R.string.NewInfusion_added_title);
                    builder.setMessage(R.string.NewInfusion_added_message);
                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveInfusion();
                            finish();
                        }
                    });
                    builder.setNegativeButton(R.string.log_bleed, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveInfusion();
                            // The bleed screen is started with repeat set, after this activity is
                            // finished.
                            Intent intent = new Intent(NewInfusion.this, NewBleed.class);
                            intent.putExtra("repeat", true);
                            finish();
                            startActivity(intent);
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return false;

                } else {
                    String error;
                    // A missing treatment is reported before a missing site, so only one message
                    // shows at a time.
                    if (!treatmentSelected) {
                        error = getApplicationContext().getString(R.string.please_select_valid_treatment_type);
                    } else {
                        error = getApplicationContext().getString(R.string.please_select_valid_infusion_site);
                    }
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
                return false;


            case R.id.menusafetyinfo:
                intent = new Intent(this, SafetyInfo.class);
                intent.putExtra("showActionBar", true);
                startActivity(intent);
                return false;

            case R.id.menuterms:
                intent = new Intent(this, TermsAndConditions.class);
                startActivity(intent);
                return false;

        }
        return false;
    }

    public void collapseToolbar(Boolean isCollapsable) {
        View view = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(view);
    }

    /**
     * Updates the listview that displays the doses entered
     */
    @SuppressWarnings("deprecation")
    void refreshDoseList() {
        // The total is rebuilt from scratch on each call, so adds, edits and deletions all show
        // correctly.
        totalIu = 0L;
        int i;
        for (i = 0; i < doses.size(); i++) {
            totalIu = totalIu + doses.get(i).getTotalIu();
        }
        // The dose area is hidden while the list is empty.
        if (doses.isEmpty()) {
            doseListLayout.setVisibility(View.GONE);
            doseListView.setVisibility(View.GONE);

        } else {
            doseListLayout.setVisibility(View.VISIBLE);
            doseListView.setVisibility(View.VISIBLE);
        }

        totalIuView.setText(String.valueOf(totalIu));
        // The adapter is created once on the shared list; later calls only notify it of changes.
        if (doseAdapter == null) {
            doseAdapter = new DoseAdapter(doses, this);
            doseListView.setAdapter(doseAdapter);
        } else {
            // The context menu is unregistered here and registered again below, so the list ends
            // up registered exactly once either way.
            unregisterForContextMenu(doseListView);
            doseAdapter.notifyDataSetInvalidated();
            doseAdapter.notifyDataSetChanged();
            doseListView.invalidate();
        }
        registerForContextMenu(doseListView);
        // Runs after the adapter is set, since showAllRows needs it to measure the rows.
        showAllRows(doseListView);
    }

    /**
     * The dose list sits in the form's ScrollView, which measures a ListView one row high; its
     * height is set to that of all its rows, so that every dose shows.
     */
    static void showAllRows(ListView list) {
        android.widget.ListAdapter adapter = list.getAdapter();
        // Without an adapter there are no rows to measure, so the height is left as it was.
        if (adapter == null) {
            return;
        }
        int height = 0;
        // Each row is measured with no size limit, so it reports its natural height.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            row.measure(unspecified, unspecified);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = list.getLayoutParams();
        // Dividers sit only between rows; three rows of 60 px with a 2 px divider give 180 + 2 × 2
        // = 184. Math.max keeps an empty list at 0.
        params.height = height + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        list.setLayoutParams(params);
    }

    /**
     * used to save this infusion, its doses and the patient entry
     * in the database
     */
    @SuppressWarnings("deprecation")
    void saveInfusion() {
        String siteCode = "";
        String siteType = "";
        String siteArea = "";
        String siteName = "";
        // A site picked on this screen wins. Otherwise the last infusion's site fields are reused,
        // so that path relies on LoggingHome.lastInfusion being set.
        if (infusionSite != null) {
            siteArea = infusionSite.getArea() != null ? infusionSite.getArea().toString() : "";
            siteType = infusionSite.getType() != null ? infusionSite.getType().toString() : "";
            siteCode = !TextUtils.isEmpty(infusionSite.getCode()) ? infusionSite.getCode() : "";
            siteName = infusionSite.getName();
        } else {
            siteArea = !TextUtils.isEmpty(LoggingHome.lastInfusion.getSiteArea()) ? LoggingHome.lastInfusion.getSiteArea() : "";
            siteType = !TextUtils.isEmpty(LoggingHome.lastInfusion.getSiteType()) ? LoggingHome.lastInfusion.getSiteType() : "";
            siteCode = !TextUtils.isEmpty(LoggingHome.lastInfusion.getSiteCode()) ? LoggingHome.lastInfusion.getSiteCode() : "";
            // An empty stored site name is saved as "Select".
            siteName = !TextUtils.isEmpty(LoggingHome.lastInfusion.getSiteName()) ? LoggingHome.lastInfusion.getSiteName() : "Select";
        }

        PatientProfile patientProfile = SessionManager.getInstance().getPatientProfile();
        InfusionRecord newInfusion;
        // Joins the shown date and time texts; the same string is stored on the session row and
        // parsed below.
        String timeAndDate = dateView.getText().toString().trim() + " " + timeView.getText().toString();
        ActivitySession session = new ActivitySession(patientProfile.getId(), siteName, timeAndDate, notesEdit.getText().toString(), "1", getApplicationContext());

        long timeInMillis = 0;
        try {
            // Parses the shown texts into epoch milliseconds, so a date or time picked on this
            // screen is what gets stored.
            timeInMillis = FileUtils.parseDate("MM/dd/yyyy hh:mm aa", timeAndDate);
        } catch (ParseException e) {
            e.printStackTrace();
            // If the text does not parse, the stored time falls back to infusionTimeMillis, the
            // picked date or the creation time.
            timeInMillis = infusionTimeMillis;
        }
        // totalIu is the value from the last refreshDoseList, which matches the doses list because
        // every change runs it.
        newInfusion = new InfusionRecord(siteName, totalIu, customTreatmentView.getText()
                .toString(),
                treatmentView.getText().toString(),
                timeInMillis,
                factorType, patientProfile.getHemoType(),
                siteArea,
                siteType,
                siteCode);

        Logger.i("complete(): patient info: " + session.toString());
        Logger.i("complete(): infusion info: " + newInfusion.toString());
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.open();
        // Writes the doses, the infusion and the session in one helper call.
        db.insertInfusion(doses, newInfusion, session);
        db.close();

        // The supply is written back only when the infusion's factor type matches the profile's,
        // ignoring case; other factor types leave amountLeft unchanged.
        if (patientProfile.getFactorType().equalsIgnoreCase(factorType)) {
            if (remainingIu < 0) {
                // A negative supply, such as -200, is stored as 0.
                remainingIu = 0;
            }
            db.open();
            db.updateAmountLeft(
                    SessionManager.getInstance().getPatientProfile().getId(), remainingIu
            );
            db.close();
        }
        // Tells the calling screen an infusion was saved; both Done paths call this method before
        // finishing.
        setResult(RESULT_OK);
    }

    /**
     * Custom adapter to display a list of doses entered.
     */
    class DoseAdapter extends BaseAdapter {
        /**
         * The activity's own doses list, shared by reference, so notifyDataSetChanged picks up
         * changes made to it.
         */
        ArrayList<DoseRecord> doses;
        private LayoutInflater mInflater;

        DoseAdapter(ArrayList<DoseRecord> doses, Context context) {
            mInflater = LayoutInflater.from(context);
            this.doses = doses;
        }

        public DoseRecord getItem(int position) {
            return doses.get(position);
        }

        /**
         * Returns the size of doses array
         */
        public int getCount() {
            return doses.size();
        }

        /**
         * Returns the id of the item in this position
         */
        public long getItemId(int position) {
            // The row position serves as the id, so ids shift when a dose is deleted.
            return position;
        }

        /**
         * Displays a view to display the dose detail
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, inflating only when none is given.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.dose_list_item, null);
            TextView name = convertView.findViewById(R.id.dose_list_name);
            TextView iu = convertView.findViewById(R.id.dose_list_iu);
            // Labels count from 1, so position 0 reads "Dose 1".
            name.setText(getString(R.string.dose) + " " + Integer.toString(position + 1));
            // Shows count and unit size; a count of 2 and 500 IU reads "2 x 500 IU".
            iu.setText(Integer.toString(doses.get(position).getCount()) + " x " + Integer.toString(doses.get(position).getIu()) + " IU");
            return convertView;
        }
    }

    public void loadHeaderImage() {
        String patientId = SessionManager.getInstance().getPatientProfile().getId();
        String firstName = SessionManager.getInstance().getPatientProfile().getFirstName();
        String lastName = SessionManager.getInstance().getPatientProfile().getLastName();
        // Called with the profile's names and id before the header bitmap is drawn below.
        ImageUtils.loadProfileImage(getApplicationContext(), firstName, lastName, patientId);


        // Uses the profile's stored image bytes when present; otherwise the add_photo drawable is
        // shown.
        byte[] imageByteArray = SessionManager.getInstance().getPatientProfile().getImage();

        Bitmap icon = null;
        if (imageByteArray != null) {
            icon = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);

        } else {

            // The cast requires add_photo to be a bitmap drawable.
            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.add_photo);

            icon = drawable.getBitmap();
        }

        headerImage.setImageBitmap(icon);

    }


}
