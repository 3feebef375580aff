/*
 * Lets the user review and edit one saved infusion: onCreate loads the infusion, its session
 * (date, time, notes) and its doses through BleedRepository, fills the form, and keeps the doses
 * in an in-memory list shown by DoseAdapter. Dose adds and edits go out to AddDose and come back
 * through onActivityResult, while context-menu deletes act on the list directly; every change also
 * adjusts a running supplyCount. Nothing reaches the database until the Done menu item, which
 * rewrites the infusion and session, replaces all dose rows with the list, and may store the new
 * supply count. The delete menu item instead removes the whole infusion after confirmation.
 */
package com.pelletix.hemo.logging;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.logging.twodmodel.BodyPosition;
import com.pelletix.hemo.logging.twodmodel.InfusionSiteType;
import com.pelletix.hemo.profile.EditCaregiver;
import com.pelletix.hemo.profile.EditProfileNew;
import com.pelletix.hemo.profile.MyFactor;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import g4.InfusionSite;

import java.text.SimpleDateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import core.BaseActivity2;
import common.BleedRepository;
import core.DateDialog;
import core.ImageUtils;
import core.SessionManager;
import util.FileUtils;

public class EditInfusionDone extends BaseActivity2 implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	/**
	 * Static, so it is shared by every instance of this screen; set in onCreate and stamped onto
	 * each dose added or edited here.
	 */
	static String infusionId;
    RelativeLayout doseLayout;
	RelativeLayout dateLayout;
	RelativeLayout factorLayout;
	RelativeLayout treatmentLayout;
	TextView dateText;
	TextView locationText;
	TextView factorText;
	EditText treatmentInput;
	TextView treatmentText;
	EditText notesText;
	TextView totalIuText;
	ListView doseList;
	RelativeLayout locationLayout;
	String patientId;
	/**
	 * Supply loaded in onCreate and adjusted as doses change: AddDose results add their
	 * "supplyToBeUpdated" value and deleting a dose adds back quantity times IU; only written back
	 * on Done.
	 */
	private long supplyCount;
	
	DoseAdapter doseAdapter;
	ArrayList<DoseRecord> doses;
	Long totalIu;
	/**
	 * Static list index, no longer read: a request-14 result replaces the dose at
	 * selectedDosePosition.
	 */
	static int editDoseIndex;
	InfusionRecord infusionInfo;
	int selectedDosePosition;
	ActivitySession session;
	private ScrollView scrollView;
	private int profileRequestCode = 123;
	private static int factorRequestCode = 134;
	private TextView headerName;
	private LinearLayout doseListLayout;
	private Toolbar toolbar;
	private TextView timeText;

    /**
     * The picker date fields start at today; the hour and minute start at 0 and follow each time
     * the user sets.
     */
    final Calendar calendar = Calendar.getInstance();
    private int pickerYear = calendar.get(Calendar.YEAR);
    private int pickerMonth = calendar.get(Calendar.MONTH);
    private int pickerDay = calendar.get(Calendar.DAY_OF_MONTH);
    private int pickerHour;
    private int pickerMinute;
    /**
     * Stores the chosen date and shows it as month/day/year, adding 1 because DatePicker months
     * count from 0 (month 2, day 4 shows "3/4/…").
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            pickerYear = year;
            pickerMonth = monthOfYear;
            pickerDay = dayOfMonth;
            dateText.setText(new StringBuilder().append(pickerMonth+1).append("/").append(pickerDay).append("/")
                    .append(pickerYear));
        }
    };
    
    private TimePickerDialog timePickerDialog;
    /**
     * On dismiss the time dialog is reset to the last chosen hour and minute, so the next opening
     * starts from that value.
     */
    private DialogInterface.OnDismissListener timeDismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			timePickerDialog.updateTime(pickerHour, pickerMinute);
			removeDialog(998);
		}
	};
    
    /**
     * Converts the 24-hour pick into the "hh:mm AM/PM" text the Done handler saves, e.g. 15:07
     * becomes hour 3 with "pm" and then "03:07 PM", and 0:30 becomes "12:30 AM".
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		
		@Override
		public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
			pickerHour = hourOfDay;
			pickerMinute = minute;			
            int hour = hourOfDay;
            String aM_PM = "am";
            if (hour > 12) {
                hour -= 12;
                aM_PM = "pm";
            } else if (hour == 12) {
                aM_PM = "pm";
            } else if (hour == 0) {
                hour = 12;
            }
            // Hour and minute are zero-padded to two digits, so 9 and 5 become "09" and "05".
            String hourStr = "";
            if (hour < 10) {
                hourStr = "0" + hour;
            } else {
                hourStr = hour + "";
            }
            String minuteStr = "";
            if (minute < 10) {
                minuteStr = "0" + minute;
            } else {
                minuteStr = minute + "";
            }
            String time = hourStr + ":" + minuteStr + " " + aM_PM.toUpperCase();
            timeText.setText(time);
			
		}
	};
	
	/**
	 * The confirm button deletes by the "_id" extra of the launching intent plus the loaded
	 * patientId, returns RESULT_OK and closes; Cancel only closes the dialog.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.EditBleedDone_delete_message);

		builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				Bundle bundle = getIntent().getExtras();

				DatabaseHelper db = new DatabaseHelper(getApplicationContext());
	    		db.open();
	    		db.deleteInfusion(
						bundle.getString("_id"), patientId);
				db.close();
				setResult(RESULT_OK);
				finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows the current profile's picture and full name in the toolbar; tapping the toolbar opens
	 * the caregiver or patient profile for a result, and onActivityResult then refreshes the name.
	 */
	private void setupHeader() {

		SessionManager.getInstance().getProfile().getRole();
		ImageView patientImage = (ImageView) toolbar.findViewById(R.id.patient_header_image);
		ImageUtils.loadProfileImage(patientImage, getApplicationContext());

		this.headerName = (TextView) toolbar.findViewById(R.id.patient_header_name);
		this.headerName.setText(String.format("%s %s", SessionManager.getInstance().getProfile().getFirstName(),
				SessionManager.getInstance().getProfile().getLastName()));
		this.headerName.setHorizontallyScrolling(true);
		
		toolbar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				hideKeyboard(false);
				Intent i =null;
				// The caregiver editor is used only while caregiving and the app role is
				// CAREGIVER; otherwise the patient profile opens with the profile id.
				if(SessionManager.getInstance().isCaregiving() && HemMobile.UserRole.CAREGIVER == HemMobile.getInstance().getUserRole()) {
					// we care-giving, show the caregiver profile
					i = new Intent(EditInfusionDone.this, EditCaregiver.class);
				} else {
					i = new Intent(EditInfusionDone.this, EditProfileNew.class);
					i.putExtra("_id", SessionManager.getInstance().getProfile().getId());
				}
				startActivityForResult(i, profileRequestCode);
			}
		});
	}
	
	/**
	 * Needs session and doses to be loaded first: the time text is read from session and refreshDoseList
	 * reads doses.
	 */
	private void bindViews() {
		dateText = (TextView) findViewById(R.id.add_infusion_date);
		dateLayout = (RelativeLayout)findViewById(R.id.add_infusion_date_layout);
		locationText = (TextView)findViewById(R.id.add_infusion_location);
		treatmentInput = (EditText)findViewById(R.id.txt_treatment_infusion);
		locationLayout = (RelativeLayout) findViewById(R.id.add_infusion_location_layout);
		treatmentLayout = (RelativeLayout) findViewById(R.id.add_infusion_treatment_layout);
		treatmentText = (TextView) findViewById(R.id.add_infusion_treatment);
		treatmentText.setOnClickListener(this);

		scrollView = (ScrollView)findViewById(R.id.sv_parent);
		
		doseLayout = (RelativeLayout) findViewById(R.id.add_infusion_dose_layout);
		
		totalIuText = (TextView) findViewById(R.id.new_infusion_total_IU);
		
		notesText = (EditText) findViewById(R.id.add_infusion_notes);
		notesText.setLongClickable(true);
        // While a finger is on the notes field, the parent is told not to intercept touches, so
        // dragging scrolls the text rather than the outer ScrollView; interception resumes on
        // ACTION_UP. Returning false leaves normal EditText handling in place.
        notesText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventAction = event.getAction();
	            switch (v.getId()) 
	            {
	                case R.id.add_infusion_notes:
	                    v.getParent().requestDisallowInterceptTouchEvent(true);
	                    switch (eventAction & MotionEvent.ACTION_MASK) 
	                    {
	                    	case MotionEvent.ACTION_UP:
	                    		v.getParent().requestDisallowInterceptTouchEvent(false);
	                            break;                          
	                    }
	                    break;
	            }
	            return false;
			}
		});
		
		factorText = (TextView) findViewById(R.id.add_infusion_factor);
		factorLayout = (RelativeLayout) findViewById(R.id.add_infusion_factor_layout);
		
		doseList = (ListView) findViewById(R.id.add_infusion_dose_list);
		// Stops the outer ScrollView from taking touches that start on the dose list, so the inner
		// list can scroll.
		doseList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scrollView.requestDisallowInterceptTouchEvent(true);
	            return false;
			}
		});
		
		Calendar mCal = Calendar.getInstance();
		SimpleDateFormat mdformat = new SimpleDateFormat(" hh:mm aa");
		dateLayout.setOnClickListener(this);
		locationLayout.setOnClickListener(this);
		doseLayout.setOnClickListener(this);
		factorLayout.setOnClickListener(this);
		treatmentLayout.setOnClickListener(this);
		dateLayout.requestFocus();
		
		RelativeLayout timeLayout = (RelativeLayout) findViewById(R.id.add_infusion_time_layout);
		 timeText = (TextView)findViewById(R.id.add_infusion_time);
		// Keeps the stored date-time from its first space onward (the time part, with a leading
		// space); the Done handler trims it before saving. With no space the time field keeps its
		// layout text, as onCreate gives the whole value to the date.
		if(session.getDateTime().contains(" "))
			timeText.setText(session.getDateTime().substring(session.getDateTime().indexOf(" "), session.getDateTime().length()));
		timeLayout.setOnClickListener(this);
		
		doseListLayout = (LinearLayout) findViewById(R.id.doselist_layout);
		refreshDoseList();
	}

	private void startInfusionSiteActivity(InfusionSite infusionSite) {

		Intent intent = new Intent(this, SelectInfusionSiteActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("isEditable", false);
		intent.putExtra("infusionSite", infusionSite);
		startActivity(intent);

	}
	
	public void hideKeyboard(Boolean finish) {
		View v = getSupportActionBar().getCustomView();
		getSupportActionBar().setCustomView(v);
	}

	/**
	 * Recomputes totalIu as the sum of each dose's getTotalIu, switches the add-dose label and
	 * list visibility on whether any dose exists, and refreshes the list.
	 */
	void refreshDoseList() {
		totalIu = 0l;
		for(int i=0; i < doses.size(); i++) {
			totalIu += doses.get(i).getTotalIu();
		}

		((TextView)findViewById(R.id.add_dose_label)).setText(!doses.isEmpty() ? getResources().getString(R.string.add_new_dose_string_label) : getString(R.string.dose));

		if(!doses.isEmpty()) {
			doseListLayout.setVisibility(View.VISIBLE);
			doseList.setVisibility(View.VISIBLE);
		} else {
			doseListLayout.setVisibility(View.GONE);
			doseList.setVisibility(View.GONE);
		}
		
		totalIuText.setText(totalIu.toString());

		// The adapter is created once and keeps a reference to the doses list, so later add,
		// remove and replace calls on doses are what it shows; replacing the doses list itself
		// after this point would leave the adapter on the old one.
		if(doseAdapter == null)
			doseAdapter = new DoseAdapter(doses, this);

		doseList.setAdapter(doseAdapter);
		registerForContextMenu(doseList);
		doseAdapter.notifyDataSetChanged();
		doseList.invalidate();
		NewInfusion.showAllRows(doseList);
	}
	
	/**
	 * Same total, visibility and list refresh as refreshDoseList, but it does not change the
	 * add-dose label; the database is not touched here, since deleted doses only disappear when
	 * Done rewrites all doses.
	 */
	void refreshDosesAfterDelete(String dose_id) {
		totalIu = 0l;
		for(int i=0; i < doses.size(); i++) {
			totalIu += doses.get(i).getTotalIu();
		}

		totalIuText.setText(totalIu.toString());

		if(!doses.isEmpty()) {
			doseListLayout.setVisibility(View.VISIBLE);
			doseList.setVisibility(View.VISIBLE);
		} else {
			doseListLayout.setVisibility(View.GONE);
			doseList.setVisibility(View.GONE);
		}
		
		if(doseAdapter == null)
			doseAdapter = new DoseAdapter(doses, this);

		doseList.setAdapter(doseAdapter);
		registerForContextMenu(doseList);
		doseAdapter.notifyDataSetChanged();
		doseList.invalidate();
		NewInfusion.showAllRows(doseList);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The header name is reloaded for every result, since the profile screens opened from the
        // toolbar may have changed it.
        this.headerName.setText(String.format("%s %s", SessionManager.getInstance().getProfile().getFirstName(), SessionManager.getInstance().getProfile().getLastName()));

		// A factor result shows the returned "factor_type", or the profile's factor type when none
		// came back.
		if(resultCode == RESULT_OK && requestCode == factorRequestCode && data != null){
			String factorType = null;
        	if(data != null){
        		if(data.hasExtra("factor_type")){
        			factorType = data.getStringExtra("factor_type");
        		}
        	}
        	if(!TextUtils.isEmpty(factorType)){
        		factorText.setText(factorType);
        	} else {
        		factorText.setText(SessionManager.getInstance().getProfile().getFactorType());
        	}
		}
		// Request 13 is a new dose from AddDose: its id is cleared and it is tied to this infusion
		// before it is appended, so Done inserts it as a new row.
		if(resultCode == RESULT_OK && requestCode == 13){
			
			Bundle b = new Bundle();
			if(data != null){
				b = data.getExtras();
				supplyCount = supplyCount + b.getLong("supplyToBeUpdated");
			}
			currentDose = SessionManager.getInstance().getCurrentDose();
			currentDose.setId(null);
			currentDose.setInfusionId(infusionId);
			doses.add(currentDose);
			doseAdapter.notifyDataSetChanged();
			refreshDoseList();
		} else if(resultCode == RESULT_OK && requestCode == 14){
			Bundle b = new Bundle();
			if(data != null){
				b = data.getExtras();
				supplyCount = supplyCount + b.getLong("supplyToBeUpdated");
			}
			currentDose = SessionManager.getInstance().getCurrentDose();
			currentDose.setInfusionId(infusionId);
			doses.remove(selectedDosePosition);
			doses.add(selectedDosePosition, currentDose);
			doseAdapter.notifyDataSetChanged();
			refreshDoseList();
			
		} else if (requestCode == 12) {
			locationText.setText(SessionManager.getInstance().getSelectedLocation());
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	DoseRecord currentDose;
	@Override
	public void onClick(View v) {
		int id = v.getId();

		Intent intent;
		
		switch(id) {
		// Opens the factor picker with the infusion's hemo and factor type; the result comes back
		// under factorRequestCode.
		case R.id.add_infusion_factor_layout: {
			intent = new Intent(getApplicationContext(), MyFactor.class);
			intent.putExtra("hemo_type", infusionInfo.getHemoType());
			intent.putExtra("factor_type", infusionInfo.getFactorType());
			startActivityForResult(intent, factorRequestCode);
		} break;
		case R.id.add_infusion_location_layout: {
			
			// With no location, or the placeholder "Select", there is no site to show and only a
			// toast appears.
			if(TextUtils.isEmpty(infusionInfo.getLocation())
					|| "Select".equalsIgnoreCase(infusionInfo.getLocation())) {
				Toast.makeText(this, R.string.no_infusion_site_available, Toast.LENGTH_SHORT).show();
				break;
			}
			
			// With no site type, the site screen opens with a null type; the body position is
			// given only when one is stored and must match a BodyPosition constant name.
			if(TextUtils.isEmpty(infusionInfo.getSiteType())) {
				
				startInfusionSiteActivity(new InfusionSite(null,
						!TextUtils.isEmpty(infusionInfo.getBodyPosition()) ? BodyPosition.valueOf(infusionInfo.getBodyPosition()) : null,
								infusionInfo.getLocation(),
								infusionInfo.getSiteDetail()));
				return;
			}
			
			// Port sites are not shown on the site screen; only a toast appears. The stored site
			// type must match an InfusionSiteType constant name, or valueOf throws.
			if(InfusionSiteType.PORT == InfusionSiteType.valueOf(infusionInfo.getSiteType())) {
				Toast.makeText(this, R.string.infusion_site_port, Toast.LENGTH_SHORT).show();
				break;
			}
			
			startInfusionSiteActivity(new InfusionSite(InfusionSiteType.valueOf(infusionInfo.getSiteType()),
					!TextUtils.isEmpty(infusionInfo.getBodyPosition()) ? BodyPosition.valueOf(infusionInfo.getBodyPosition()) : null,
							infusionInfo.getLocation(),
							infusionInfo.getSiteDetail()));
		} break;
		// 998 and 999 are the picker ids that showPicker switches on.
		case R.id.add_infusion_time_layout:
			showPicker(998);
			break;
		case R.id.add_infusion_date_layout:
			showPicker(999);
			break;
		// Opens AddDose in add mode ("isEdit" "1") with this infusion's id and stored factor type;
		// the dose comes back through request 13.
		case R.id.add_infusion_dose_layout:
			String databaseFactorType = infusionInfo.getFactorType();
			intent = new Intent(this, AddDose.class);
			intent.putExtra("isEdit", "1");
			intent.putExtra("InfusionID", infusionId);
			intent.putExtra("keyFactorType", databaseFactorType);
			startActivityForResult(intent, 13);
			break; 
			
		// Both the treatment text and its row open a list of the treatments array; picking "Other"
		// clears and shows the free-text input, any other pick hides it, and the pick becomes the
		// treatment text.
		case R.id.add_infusion_treatment:
		case R.id.add_infusion_treatment_layout:
			Resources res = getResources();
			final String[] treatmentArray = res.getStringArray(R.array.treatments);
			//attach an adapter to the ListView
			AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.HemophiliaTheme));
			View layout = LayoutInflater.from(this).inflate(R.layout.listpopup, null); //never null!
			adb.setView(layout);
			ListView listView = (ListView) layout.findViewById(R.id.contentsList);
			ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.alert_pop_up, treatmentArray);
			listView.setAdapter(aa);
			final AlertDialog dialog = adb.create();
			dialog.setTitle(getString(R.string.select_treatment));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				  if(listView.getItemAtPosition(position).toString()
						  .equalsIgnoreCase("Other")){
					  treatmentInput.setText("");
					  treatmentInput.setHint(getString(R.string.enter_treatment));
					  treatmentInput.setVisibility(View.VISIBLE);
				  }
				  else
				  treatmentInput.setVisibility(View.GONE);
				  treatmentText.setText(listView.getItemAtPosition(position).toString());
				  dialog.dismiss();
			  }
			});
			dialog.show();
			
			break;
		}
	}

	/**
	 * selectedDosePosition was recorded by onCreateContextMenu when the menu opened on a dose row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent i = null;
		switch(item.getItemId()) {
		// Edit passes the chosen dose through SessionManager to AddDose in edit mode ("isEdit"
		// "2"); the result comes back through request 14.
		case R.id.edit_dose:
			SessionManager.getInstance().setCurrentDose(doses.get(selectedDosePosition));
			i = new Intent(this, AddDose.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("isEdit", "2");
			i.putExtra("keyFactorType", infusionInfo.getFactorType());
			startActivityForResult(i, 14);
			return true;
		// Delete removes the dose from the list only and returns its units to supplyCount, e.g.
		// quantity 2 of 500 IU adds 1000.
		case R.id.delete_dose:
			currentDose = doses.get(selectedDosePosition);
			doses.remove(selectedDosePosition);
			supplyCount = supplyCount +  (currentDose.getQuantity() * currentDose.getIu());
			refreshDosesAfterDelete(currentDose.getId());
			return true;
		default:
			return false;
		}
	}

	/**
	 * Shows the activity's doses in the ListView, one row per dose, reusing a recycled row view
	 * when there is one.
	 */
	class DoseAdapter extends BaseAdapter {

	    private LayoutInflater inflater;
	    ArrayList<DoseRecord> doses;

	    DoseAdapter(ArrayList<DoseRecord> doses, Context context) {
	        inflater = LayoutInflater.from(context);
	        this.doses = doses;
	    }

		@Override
		public int getCount() {
			return doses.size();
		}

		@Override
		public DoseRecord getItem(int position) {
			return doses.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			if(convertView == null) {
				view = inflater.inflate(R.layout.dose_list_item, null);
			} else {
				view = convertView;
			}

			//assign name and contents
			TextView name = (TextView) view.findViewById(R.id.dose_list_name);
			TextView qtty = (TextView) view.findViewById(R.id.dose_list_iu);

			// Rows are labelled by position starting at 1, with the amount as quantity and unit
			// size, e.g. "Dose 2" and "2x 500 IU".
			name.setText(getResources().getString(R.string.dose) + " " + Integer.toString(position + 1));
			qtty.setText(Integer.toString(doses.get(position).getQuantity()) + "x "+ Integer.toString(doses.get(position).getIu()) + " IU");

			return view;
		}
	}
	/**
	 * Order matters here: infusionInfo supplies the patient and infusion ids, session and doses must
	 * be loaded before bindViews reads them, and the fields are filled only after the views are
	 * bound.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_infusion);
		this.toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
		
		setSupportActionBar(toolbar);

		Objects.requireNonNull(getSupportActionBar()).setTitle("");

		doses = new ArrayList<DoseRecord>();
		
		final Bundle bundle = getIntent().getExtras();
		
		infusionInfo = BleedRepository.getInfusion(bundle.getString("_id"), this);
		patientId = infusionInfo.getPatientId();
		session = BleedRepository.getSession(infusionInfo.getPatientId(), this);
		infusionId = infusionInfo.getInfusionId();
		doses = BleedRepository.getDoses(infusionId, this);
		bindViews();
		// The stored date-time is split at its first space; the part before it is the date, or the
		// whole value when there is no space.
		if(session.getDateTime().contains(" ")) {
			dateText.setText(session.getDateTime().substring(0, session.getDateTime().indexOf(" ")));
		} else {
			dateText.setText(session.getDateTime());
		}
		notesText.setText(session.getNotes());
		String locationSite = infusionInfo.getLocation();
		// For any site type other than OTHER the location shows the type's display name; OTHER, or
		// no type, shows the stored location text.
		if (!TextUtils.isEmpty(infusionInfo.getSiteType())) {
			if(InfusionSiteType.valueOf(infusionInfo.getSiteType()) != InfusionSiteType.OTHER)
				locationSite = InfusionSiteType.getDisplayName(InfusionSiteType.valueOf(infusionInfo.getSiteType()));
			else
				locationSite = infusionInfo.getLocation();
		}
		locationText.setText(locationSite);
		factorText.setText(infusionInfo.getFactorType());
		treatmentText.setText(infusionInfo.getTreatment());
		// A saved "Other" treatment also shows its free-text value in the input field.
		if(infusionInfo.getTreatment().equalsIgnoreCase("Other")) {
			treatmentInput.setVisibility(View.VISIBLE);
			treatmentInput.setText(infusionInfo.getOtherTreatment());
		}
		DatabaseHelper db = new DatabaseHelper(this);
		supplyCount = db.getSupplyCount();
		setupHeader();
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedDosePosition = info.position;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dose_options, menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInf = getMenuInflater();
		menuInf.inflate(R.menu.done_menu_infusion, menu);
		return true;
	}
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position,
			long id) {
		// Position 3 shows the free-text field with the saved other-treatment text; any other
		// position hides it and copies the treatment text into it.
		if(position == 3)
		{
			treatmentInput.setVisibility(View.VISIBLE);
			treatmentInput.setText(infusionInfo.getOtherTreatment());
		}
		else
		{
			treatmentInput.setVisibility(View.GONE);
			treatmentInput.setText(treatmentText.getText().toString());
		}
					
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	/**
	 * The edited date and time ("MM/dd/yyyy hh:mm AM") in milliseconds, or now when they cannot be parsed.
	 */
	private long getEditedTimeMillis() {
		try {
			return FileUtils.parseDate("MM/dd/yyyy hh:mm aa", dateText.getText().toString().trim() + " " + timeText.getText().toString().trim());
		} catch (ParseException e) {
			return System.currentTimeMillis();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch(menuItem.getItemId()) {

		default:
			return false;

		// Builds the updated infusion from the form, with the edited date and time as its timestamp
		// and the site fields copied unchanged from the loaded infusion, plus a session joining date
		// and time text with one space.
		case R.id.menu_done:
			// The site is not edited on this screen: its stored name is kept (the field shows the
			// display name of a forearm or hand site, which names no area of its map).
			final InfusionRecord infusion = new InfusionRecord(infusionInfo.getLocation(), totalIu, 
			treatmentInput.getText().toString(), 
			treatmentText.getText().toString(),
			getEditedTimeMillis(), factorText.getText().toString(), infusionInfo.getHemoType(),
					infusionInfo.getBodyPosition(), infusionInfo.getSiteType(), infusionInfo.getSiteDetail());
			ActivitySession aSession = new ActivitySession();
			String time = timeText.getText().toString().trim();
			aSession.setDateTime(dateText.getText().toString().trim() + " " + time);
			aSession.setNotes(notesText.getText().toString());
			Bundle bundle = getIntent().getExtras();
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());
			db.open();
			db.updateInfusion(
					infusion, bundle.getString("_id"));
			db.updateSession(aSession, patientId);
			// Dose rows are replaced as a whole: all rows of this infusion are deleted and every
			// dose in the list is inserted again, which is how list deletes and edits reach the
			// database.
			db.deleteDoses(infusionId);
			
			for(DoseRecord doseRecord : doses) {
				// A dose added or edited here comes from AddDose without a product name; it keeps
				// the infusion's factor, as insertInfusion gives new doses.
				if (doseRecord.getDrugName() == null) {
					doseRecord.setDrugName(factorText.getText().toString());
				}
				db.insertDose(doseRecord);
			}
			db.close();
			// The supply count is saved only when the chosen factor matches the profile's factor
			// type, and a negative count is stored as 0 (e.g. -200 becomes 0).
			if(SessionManager.getInstance().getProfile().getFactorType().equalsIgnoreCase(factorText.getText()
					.toString())){
				if(supplyCount < 0){
					supplyCount = 0;
				}
				db.open();
				db.updateSupplyCount(SessionManager
						.getInstance().getProfile().getId(), supplyCount);
				db.close();
			}
			// The caller receives the infusion id as an int, the new total IU and the date text,
			// under RESULT_FIRST_USER.
			Intent intent = new Intent();
			intent.putExtra("_id", Integer.parseInt(bundle.getString("_id")));
			intent.putExtra("totalIu", totalIu);
			intent.putExtra("date", dateText.getText().toString());
			setResult(RESULT_FIRST_USER, intent);
			finish();
			return false;
		// Result 33 is set before the dialog, so it stays in place if the user cancels; confirming
		// replaces it with RESULT_OK.
		case R.id.delete_image_button:
			setResult(33);
			showDeleteDialog();
			return false;
		case R.id.menuterms:
			intent = new Intent(this,TermsAndConditions.class);
			startActivity(intent);
			return false;
		case R.id.menusafetyinfo:
			intent = new Intent(this, SafetyInfo.class);
            intent.putExtra("showActionBar", true);
			startActivity(intent);
			return false;
		}
	}
	/**
	 * 998 opens only the time picker; 999 opens the date picker and then the time picker straight
	 * after, so both values are asked for in one step. Both start from the last chosen values.
	 */
	public void showPicker(int picker) {
		switch (picker) {
		case 998:
			timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_DeviceDefault_Dialog, timeSetListener,
					pickerHour, pickerMinute, false);
			timePickerDialog.setTitle("");
			timePickerDialog.setOnDismissListener(timeDismissListener);
			timePickerDialog.show();
			break;
		case 999:
			
			DateDialog dialog = new DateDialog(this, android.R.style.Theme_DeviceDefault_Dialog, dateSetListener,
					pickerYear, pickerMonth, pickerDay);
			dialog.show();
			
			// picking a date also asks for the time
			timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_DeviceDefault_Dialog, timeSetListener,
					pickerHour, pickerMinute, false);
			timePickerDialog.setTitle("");
			timePickerDialog.setOnDismissListener(timeDismissListener);
			timePickerDialog.show();
			break;
		}
	}
}
