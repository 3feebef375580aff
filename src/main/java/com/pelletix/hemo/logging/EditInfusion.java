/*
 * Shows a stored infusion for editing and keeps its doses and IU total in the database in step
 * with the screen. onCreate reads the "_id" extra, loads the infusion, its activity session and
 * its doses, then fills the date, time, site, factor, treatment, notes and dose list. Edits and
 * deletes picked from a dose's context menu are written to the database at once, after which the
 * infusion's IU total is summed again and stored. The site row opens a site picker seeded from the
 * stored record, and the done action hands off to EditInfusionDone under request code 5, whose
 * result either closes this screen or passes the new amount and date back to the caller. The year,
 * month, day, hour and minute fields are picker state shared by the dialogs and their listeners.
 */
package com.pelletix.hemo.logging;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;

import model.ActivitySession;
import model.DoseRecord;
import model.InfusionRecord;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.history.HistoryActivityUpdated;
import com.pelletix.hemo.logging.twodmodel.BodyPosition;
import com.pelletix.hemo.logging.twodmodel.InfusionSiteType;
import com.pelletix.hemo.profile.EditCaregiver;
import com.pelletix.hemo.profile.EditProfileNew;
import com.pelletix.hemo.profile.MyFactor;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import g4.InfusionSite;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import core.BaseActivity2;
import common.BleedRepository;
import core.ImageUtils;
import core.SessionManager;

import database.DatabaseHelper;
import util.FileUtils;

public class EditInfusion extends BaseActivity2 implements OnClickListener {

    TextView dateText, locationText;
    private TextView timeText, patientNameText;
    EditText otherTreatmentText, notesText;
    TextView treatmentText, factorText, totalIuText;
    RelativeLayout locationLayout, dateLayout;
    ListView doseList;
    /**
     * Sum of getTotalIu over every dose, rebuilt from zero by refreshDoseList and saveDoseTotals
     * before it is shown.
     */
    Long totalIu;
    /**
     * The dose last picked from the context menu; request 14 in onActivityResult reads it when
     * AddDose returns, so it must still be the same object held in doses.
     */
    DoseRecord selectedDose;
    DoseAdapter doseAdapter;
    private LinearLayout doseListLayout;
    /**
     * Loaded in onCreate before initViews, which needs it to be non-null. The adapter holds this
     * same list, so set and remove calls on it show up after notifyDataSetChanged.
     */
    ArrayList<DoseRecord> doses;
    private Toolbar toolbar;
    /**
     * Static, so it is shared by every instance of this screen and holds the id of whichever
     * infusion was opened most recently.
     */
    static String infusionId;
    ActivitySession activitySession;
    InfusionRecord infusion;
    /**
     * Starting values for the date picker (dialog 999). month is zero-based, as DatePickerDialog
     * expects.
     */
    private int year = 2000;
    private int month = 0;
    private int day = 1;
    private int hour;
    private int minute;

    private TimePickerDialog timeDialog;
    /**
     * Request code for the profile editors opened from the toolbar; onActivityResult refreshes the
     * patient name for any returned result, this one included.
     */
    private int profileRequestCode = 123;

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener( ) {
        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            EditInfusion.this.hour = hourOfDay;
            EditInfusion.this.minute = minute;
            // Converts the picker's 24-hour value to a 12-hour label. For example 13:05 becomes
            // "01:05 pm": the hour is reduced by 12 and zero-padded to two digits; hour 0 shows 12.
            int h = (EditInfusion.this.hour > 12 ? EditInfusion.this.hour - 12 : EditInfusion.this.hour == 0 ? 12 : EditInfusion.this.hour);
            // Hours 12 through 23 are "pm" and hours 0 through 11 are "am". For example, 12:30
            // shows "12:30 pm", and 0:07 shows "12:07 am" because hour 0 maps to 12.
            String ampm = "am";
            if(EditInfusion.this.hour > 12){
                ampm = "pm";
            }else if(EditInfusion.this.hour == 12){
                ampm = "pm";
            }
            EditInfusion.this.timeText.setText(new StringBuilder()
                    .append(h < 10? "0" + h: h).append(":")
                    .append(EditInfusion.this.minute < 10? "0" + EditInfusion
                            .this.minute : EditInfusion.this.minute).append(" ")
                    .append(ampm));
        }
    };

    private DialogInterface.OnDismissListener timeDismissListener = new DialogInterface.OnDismissListener( ) {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {

            // Sets the dialog back to the last chosen hour and minute, so the cached managed
            // dialog opens on that time the next time it is shown.
            timeDialog.updateTime(hour,minute);

            dismissDialog(998);
        }
    };

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){
        @Override

        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            EditInfusion.this.year = year;
            EditInfusion.this.month = monthOfYear;
            EditInfusion.this.day = dayOfMonth;

            // The month is stored zero-based, so one is added for display. Day and month are not
            // zero-padded, so month index 0 and day 5 show as "1/5/" followed by the year. The
            // start-up text comes from the session string instead.
            EditInfusion.this.dateText.setText(new StringBuilder()
                    .append(EditInfusion.this.month + 1)
                    .append("/").append(EditInfusion.this.day)
                    .append("/").append(EditInfusion.this.year));
        }
    };

    /**
     * Fills the toolbar with the current patient's picture and name and makes the whole toolbar
     * open a profile editor.
     */
    private void initPatientHeader() {
        // toolbar patient pic and name
        ImageView patientImg = (ImageView) toolbar.findViewById(R.id.patient_header_image );
        ImageUtils.loadProfileImage(patientImg,getApplicationContext());
        patientNameText =  (TextView) toolbar.findViewById(R.id.patient_header_name );
        patientNameText.setText(String.format("%s %s", SessionManager.getInstance().getPatient().getFirstName(), SessionManager.getInstance().getPatient().getLastName()));
        patientNameText.setHorizontallyScrolling(true);
        toolbar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard(false);
                Intent profileIntent;
                 // The caregiver editor opens only when caregiver mode is on and the signed-in
                 // role is CAREGIVER. Otherwise the patient editor opens, given the patient's id.
                 if(SessionManager.getInstance().isCaregiverMode() && HemMobile.getInstance().getUserRole() == HemMobile.UserRole.CAREGIVER ){
                     profileIntent = new Intent(EditInfusion.this, EditCaregiver.class);
                 }else{
                     profileIntent = new Intent(EditInfusion.this, EditProfileNew.class);
                     profileIntent.putExtra("_id", SessionManager.getInstance().getPatient().getId());
                 }

                startActivityForResult(profileIntent, profileRequestCode);

            }
        });
    }

    /**
     * Looks up the form views and makes the display fields inert, since date and time are filled
     * from the session in onCreate. It ends with refreshDoseList, so doses and the dose list views
     * must be ready before this runs.
     */
    private void initViews() {
        dateText = (TextView) findViewById(R.id.add_infusion_date);
        dateText.setClickable(false);
        otherTreatmentText = (EditText) findViewById(R.id.txt_treatment_infusion);

        dateLayout = (RelativeLayout) findViewById(R.id.add_infusion_date_layout);

        locationText = (TextView) findViewById(R.id.add_infusion_location);
        locationLayout = (RelativeLayout) findViewById(R.id.add_infusion_location_layout);
        locationLayout.setOnClickListener(this);
        locationText.setClickable(false);

        treatmentText = (TextView) findViewById(R.id.add_infusion_treatment);
        totalIuText =  (TextView) findViewById(R.id.new_infusion_total_IU);
        totalIuText.setClickable(false);

        notesText = (EditText) findViewById(R.id.add_infusion_notes);
        // Notes are shown read-only here: the field is not focusable and cannot be clicked or
        // long-clicked.
        notesText.setClickable(false);
        notesText.setLongClickable(false);
        notesText.setFocusable(false);

        factorText = (TextView) findViewById(R.id.add_infusion_factor);
        factorText.setClickable(false);
        RelativeLayout factorLayout = (RelativeLayout) findViewById(R.id.add_infusion_factor_layout);
        doseList = (ListView) findViewById(R.id.add_infusion_dose_list);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String currentDate = sdf.format(cal.getTime());

        dateText.setClickable(false);
        dateLayout.requestFocus();

        doseListLayout = (LinearLayout) findViewById(R.id.doselist_layout);

        refreshDoseList();
    }

    public void hideKeyboard(Boolean show){

        // re-applies the header bar's current view
        View v;
        v = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(v);
    }

    /**
     * Recomputes the IU total from doses and shows or hides the list, without touching the
     * database. It also registers the list for the edit/delete context menu.
     */
    void refreshDoseList(){
        // The total restarts at zero on each call. For example, doses of 1000 and 500 IU give
        // "1500", and an empty list gives "0" and hides the list.
        totalIu = 0L;
        for (int i = 0; i<doses.size(); i++){
            totalIu += doses.get(i).getTotalIu();
        }
        if(!doses.isEmpty()){
            doseListLayout.setVisibility(View.VISIBLE);
            doseList.setVisibility(View.VISIBLE);
        }else{
            doseListLayout.setVisibility(View.GONE);
            doseList.setVisibility(View.GONE);
        }
        totalIuText.setText(totalIu.toString());
        // The adapter is built only once and keeps a reference to doses, so later calls just
        // notify it of changes.
        if(doseAdapter == null){
            doseAdapter = new DoseAdapter(doses, this);
        }
        doseList.setAdapter(doseAdapter);
        registerForContextMenu(doseList);
        doseAdapter.notifyDataSetChanged();
        doseList.invalidate();
        NewInfusion.showAllRows(doseList);
    }

    /**
     * Does what refreshDoseList does, and also writes the new IU total to the database for the
     * given infusion id. It also registers the list for the edit/delete
     * context menu.
     */
    void saveDoseTotals(String infusionId ){

        totalIu = 0L;
        for (int i = 0; i<doses.size(); i++){
            totalIu += doses.get(i).getTotalIu();
        }

        if (!doses.isEmpty()) {
            doseListLayout.setVisibility(View.VISIBLE);
            doseList.setVisibility(View.VISIBLE);
        } else {
            doseListLayout.setVisibility(View.GONE);
            doseList.setVisibility(View.GONE);
        }
        totalIuText.setText(totalIu.toString());

        // A fresh helper is opened and closed around the single update, so no connection is held
        // between calls.
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        dbHelper.open();
        dbHelper.updateInfusionTotal(totalIu, infusionId);
        dbHelper.close();

        if(doseAdapter == null){
            doseAdapter = new DoseAdapter(doses, this);
        }
        doseList.setAdapter(doseAdapter);
        registerForContextMenu(doseList);
        doseAdapter.notifyDataSetChanged();
        doseList.invalidate();
        NewInfusion.showAllRows(doseList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every returned request, so a name changed in a profile editor shows as soon as
        // this screen comes back.
        patientNameText.setText(String.format("%s %s", SessionManager.getInstance().getPatient().getFirstName(), SessionManager.getInstance().getPatient().getLastName()));

        // Request 5 is EditInfusionDone. RESULT_OK just closes this screen, while result 1
        // forwards the edited values to the caller.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                finish();
            }
            if (resultCode == 1) {
                // The amount defaults to 1 when data has no "totalIu" extra; data itself must be
                // non-null here.
                long recdUnits = data.getLongExtra("totalIu", 1);
                String totalUnits = Long.toString(recdUnits);
                Bundle bun = getIntent().getExtras();
                Intent i = new Intent(this, HistoryActivityUpdated.class);
                // The "_id" extra arrives as a String and is passed on as an int, so it must hold
                // a plain integer or parseInt throws.
                i.putExtra("_id", Integer.parseInt(bun.getString("_id")));
                i.putExtra("amount", totalUnits);
                i.putExtra("date", data.getStringExtra("date"));
                i.putExtra("flag", bun.getString("flag"));
                setResult(1, i);
                finish();
            }
        }
        // Request code 14 is AddDose editing the dose chosen in the context menu: the edited dose
        // takes its place, keeping its product, and the infusion's doses are stored again in list
        // order, as EditInfusionDone stores them.
        if (requestCode == 14 && resultCode == RESULT_OK) {
            DoseRecord editedDose = SessionManager.getInstance().getCurrentDose();
            editedDose.setInfusionId(selectedDose.getInfusionId());
            editedDose.setDrugName(selectedDose.getDrugName());
            // indexOf finds the position of the picked dose, which must still be in the list; if
            // it were missing, indexOf would return -1 and set would throw.
            doses.set(doses.indexOf(selectedDose), editedDose);
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            db.open();
            // Every dose of the infusion is deleted and the whole list is inserted again, so the
            // stored order matches the list. The total is saved only after these writes.
            db.deleteDoses(selectedDose.getInfusionId());
            for (DoseRecord dose : doses) {
                db.insertDose(dose);
            }
            db.close();
            saveDoseTotals(selectedDose.getInfusionId());
        }

    }

    @Override
    public void onClick(View v) {
        Intent i;
        int requestCode;

        switch (v.getId()) {
            case R.id.add_infusion_factor_layout:
                i = new Intent(getApplicationContext(), MyFactor.class);
                // The factor picker is given the infusion's hemo type under request code 134.
                i.putExtra("hemo_type", infusion.getHemoType());
                requestCode = 134;

                break;
            case R.id.add_infusion_location_layout:
                i = new Intent(this, SelectInfusionSiteActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                requestCode = 12;
                Serializable infusionSite = null;
                // A site is passed only when the location text holds a real choice; when it is
                // empty or "Select", the extra is null and the picker starts blank.
                if(!TextUtils.isEmpty(locationText.getText()) && !locationText.getText().toString().equalsIgnoreCase("Select")){
                    String defaultSiteName = infusion.getSiteName();
                    InfusionSiteType enumInfusionSiteType;
                    BodyPosition bodyPos = null;
                    if(!TextUtils.isEmpty(infusion.getSiteType()) ){
                        // valueOf needs the stored site type to match an InfusionSiteType constant
                        // exactly, otherwise it throws IllegalArgumentException.
                        InfusionSiteType storedSiteType = InfusionSiteType.valueOf(infusion.getSiteType());
                        if(storedSiteType != InfusionSiteType.OTHER){
                            // For any type except OTHER, the enum's display name is used. OTHER
                            // keeps the user's free-text site name, which is what fromName is then
                            // given.
                            defaultSiteName = InfusionSiteType.getDisplayName(InfusionSiteType.valueOf(infusion.getSiteType()));
                        }else{
                            defaultSiteName = infusion.getSiteName();
                        }
                    }
                    // the site type is looked up from the resolved site name
                    enumInfusionSiteType = InfusionSiteType.fromName(defaultSiteName);

                    if(!TextUtils.isEmpty(infusion.getBodyPosition())){
                        bodyPos = BodyPosition.valueOf(infusion.getBodyPosition());
                    }

                    infusionSite = new InfusionSite(enumInfusionSiteType, bodyPos, infusion.getSiteName(), infusion.getSiteDetails());

                }
                i.putExtra("infusionSite", infusionSite);
                i.putExtra("isEditable", false);

                break;
            case R.id.add_infusion_time_layout:
                // The time row shows the managed time dialog and returns, so no activity is
                // started for it.
                showDialog(998);
                return;
            default:
                // Returning on other views means i and requestCode are always set once the switch
                // falls through to startActivityForResult.
                return;
        }

        startActivityForResult(i, requestCode);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String selectedDoseId;
        switch (item.getItemId()) {
            case R.id.edit_dose:
                // info.position indexes the adapter, which holds the same list as doses, so it
                // indexes doses directly.
                int index = info.position;
                selectedDose = doses.get(index);
                selectedDoseId = selectedDose.getDoseId();
                // AddDose gets the dose to edit through the session singleton and not through the
                // intent; "2" in isEdit and request code 14 route its result to the branch in
                // onActivityResult.
                SessionManager.getInstance().setCurrentDose(selectedDose);
                Intent addDoseIntent = new Intent(this, AddDose.class);
                addDoseIntent.putExtra("isEdit", "2");
                addDoseIntent.putExtra("keyFactorType", infusion.getFactorType() );
                addDoseIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(addDoseIntent, 14);
                return true;
            case R.id.delete_dose:
                selectedDose = doses.get(info.position);
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                db.open();
                // The dose is deleted from the database by id before it is removed from the list.
                // selectedDose is read first so that its infusion id is still at hand for
                // saveDoseTotals.
                db.deleteDose(selectedDose.getDoseId());
                db.close();
                doses.remove(info.position);
                saveDoseTotals(selectedDose.getInfusionId());
                return true;
            default:
                return false;
        }
    }

    /**
     * Binds the dose list to rows showing a one-based "Dose N" label and the dose's vial count
     * times units per vial, for example "2 x 500" followed by the IU unit string.
     */
    class DoseAdapter extends BaseAdapter {
        ArrayList<DoseRecord> doses;
        private LayoutInflater inflater;


        DoseAdapter(ArrayList<DoseRecord> doses, Context context) {
            inflater = LayoutInflater.from(context);
            this.doses = doses;
        }

        public int getCount() {
            return doses.size();
        }

        public DoseRecord getItem(int position) {
            return doses.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as the item id, so ids follow list order and are not stable
            // across deletes.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // convertView is inflated only when the list has no recycled row to reuse; the
                // text is set again on every call.
                convertView = inflater.inflate(R.layout.dose_list_item, null);
            }

            TextView name = (TextView) convertView.findViewById(R.id.dose_list_name);
            TextView iu = (TextView) convertView.findViewById(R.id.dose_list_iu);
            name.setText(String.format("%s %s", getString(R.string.dose), Integer.toString(position+1)));
            iu.setText(Integer.toString(doses.get(position).getVialCount()) + " x " + Integer.toString(doses.get(position).getUnitsPerVial())+ " " + getString(R.string.unit_iu));
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.add_infusion);
            toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
            setHeaderToolbar(toolbar);
            ActionBar ab = getSupportActionBar();
            Objects.requireNonNull(ab).setTitle("");
            RelativeLayout container = (RelativeLayout) findViewById(R.id.add_infusion_time_layout);
            container.setClickable(false);
            ScrollView scrollView = (ScrollView) findViewById(R.id.sv_parent);
            timeText = (TextView) findViewById(R.id.add_infusion_time);
            timeText.setClickable(false);
            Bundle bun = getIntent().getExtras();
            // Reading "_id" assumes the intent has extras; if any step here throws, the catch
            // below logs it and the rest of the setup is skipped.
            String idfromBundle = bun.getString("_id");

            infusion = BleedRepository.getInfusion(idfromBundle, this);
            String activityId = infusion.getActivityId();

            activitySession = BleedRepository.getActivitySession(activityId, this);
            infusionId = infusion.getInfusionId();
            // This empty list is replaced at once by the loaded doses, which must be in place
            // before initViews calls refreshDoseList.
            doses = new ArrayList<DoseRecord>();

            doses = BleedRepository.getDoses(infusionId, this);
            initViews();

            // The session's date-time is split at its first space. For a value "D T", the date
            // becomes "D" and the time becomes " T", keeping the leading space. A value with no
            // space fills only the date.
            if (activitySession.getDateTime().contains(" ")) {
                dateText.setText(activitySession.getDateTime().substring(0, activitySession.getDateTime().indexOf(" ")));
                timeText.setText(activitySession.getDateTime().substring(activitySession.getDateTime().indexOf(" "), activitySession.getDateTime().length()));

            }else{
                dateText.setText(activitySession.getDateTime());
            }

            notesText.setText(activitySession.getNotes());
            factorText.setText(infusion.getFactorType());

            // Uses the same site-name rule as the location click: the display name for typed
            // sites, and the stored free text for OTHER or when no type is stored.
            String defaultSiteName = infusion.getSiteName();
            if(!TextUtils.isEmpty(infusion.getSiteType()) ){
                InfusionSiteType enumInfusionSiteType = InfusionSiteType.valueOf(infusion.getSiteType());
                if(enumInfusionSiteType != InfusionSiteType.OTHER){
                    defaultSiteName = InfusionSiteType.getDisplayName(InfusionSiteType.valueOf(infusion.getSiteType()));
                }else{
                    defaultSiteName = infusion.getSiteName();
                }
            }
            locationText.setText(defaultSiteName);

            treatmentText.setText(infusion.getTreatment());

            // The free-text treatment field is shown only when the treatment equals "Other",
            // ignoring case.
            if (infusion.getTreatment().equalsIgnoreCase("Other")) {
                otherTreatmentText.setVisibility(View.VISIBLE);
                otherTreatmentText.setText(infusion.getOtherTreatment());
            }


        } catch ( Exception ex ) {
            FileUtils.logException( ex, EditInfusion.class.getSimpleName() );
        }
        // Outside the try block, so the header (which onActivityResult refreshes) is filled even
        // if setup above failed part way.
        initPatientHeader();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Supplies the edit_dose and delete_dose items that onContextItemSelected handles for the
        // list registered in refreshDoseList.
        inflater.inflate(R.menu.dose_options, menu);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 998:
                // The time dialog uses the 12-hour view (false) and is kept in timeDialog so the
                // dismiss listener can reset its time. Managed dialogs are built once per id and
                // then reused.
                timeDialog = new TimePickerDialog(this, timeSetListener, hour, minute, false);
                timeDialog.setTitle("");

                timeDialog.setOnDismissListener(timeDismissListener);

                return timeDialog;
            case 999:
                return new DatePickerDialog(this, dateSetListener, year, month, day);
        }
        // Unknown ids return null, so showDialog with any id other than 998 or 999 gets no dialog.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_infusion_actions, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_done:

                Intent i  = new Intent(this, EditInfusionDone.class );
                Bundle bun = getIntent().getExtras();
                String idfromBundle = bun.getString("_id");
                i.putExtra("_id", idfromBundle);
                // EditInfusionDone gets the same "_id" this screen was opened with; request code 5
                // leads to the closing and forwarding logic in onActivityResult. The switch to it
                // runs with no animation.
                startActivityForResult(i, 5);
                this.overridePendingTransition(0, 0);
                return false;
            case R.id.menusafetyinfo:
                Intent intent = new Intent(this, SafetyInfo.class);
                intent.putExtra("showActionBar", true);
                startActivity(intent);
                return false;
            case R.id.menuterms:
                startActivity(new Intent(this, TermsAndConditions.class));
                break;
            default:
                return false;
        }

        // Every branch reports false, including the handled ones.
        return false;
    }

}
