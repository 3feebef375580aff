/*
 * Android screen for adding, viewing, editing or deleting one logged physical activity (date, end
 * time, duration, type and note) for the signed-in user. A new entry starts with empty pickers; an
 * entry opened with isEditable loads its database row in onResume, stays read-only until Edit is
 * chosen, and then saves by deleting the old row and writing a new one. When the user is connected
 * to Google Fit and is not a caregiver, saving also sends a Fit session built from the same
 * calendar and duration fields, and editing or deleting first reads Fit sessions back to refresh
 * stored online entries. Every save or delete ends by returning the intent's _id and flag extras
 * to the caller.
 */
package com.pelletix.hemo.logging;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import model.ActivityRecord;
import model.ActivitySession;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.history.HistoryActivityUpdated;
import com.pelletix.hemo.profile.EditCaregiver;
import com.pelletix.hemo.profile.EditProfileNew;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import database.DatabaseHelper;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.result.SessionReadResponse;
import common.BaseActivity;
import core.ImageUtils;
import core.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.SQLException;

/**
 * The activity listens for clicks on the four picker rows; onClick dispatches on the view id.
 */
public class NewActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * True when the intent asked to open an existing entry; it switches the menu, onResume and
	 * saving into edit mode.
	 */
	private boolean editable = false;
	/**
	 * Set by loadActivity when the stored entry type is "online" or "isBriratec";
	 * onCreateOptionsMenu then hides both Done and Edit, so such entries cannot be changed here.
	 */
	private boolean isOnline = false;
	private EditText notesEdit;
	private TextView notesText;
	private Calendar dateCalendar;
	private TextView activityDescText;
	private TextView dateText;
	private TextView timeText;
	private TextView durationText;
	private TextView activityText;
	private RelativeLayout dateLayout, durationLayout,activityTypeLayout, timeLayout;
	private Calendar timeCalendar;
	private int durationMinutes,durationHours;
	/**
	 * Length of the activity in milliseconds, computed when Done is pressed and used as the gap
	 * between session start and end.
	 */
	private long durationMillis;
	private MenuItem doneItem, editItem,deleteItem;
	private SimpleDateFormat dtFormatDate, dtFormatTime;

	private Toolbar toolbar;
	private ImageView patientImage;
	private TextView patientNameText;
	/**
	 * Request code for the profile screen opened from the toolbar; onActivityResult refreshes the
	 * name for any code.
	 */
	private static final int RC_ACTIVITY = 123;
	/**
	 * Stored with each record as "CareGiver" or "Patient", from the isCaregiver preference.
	 */
	private String userType;


	/**
	 * Earliest selectable date for the date picker, read from the appStartDateTime preference (0
	 * when missing).
	 */
	private long appStartMillis;
	/**
	 * Whether a Google Fit authorization request is pending.
	 */
	private boolean authPending = false;

	/**
	 * Guards against a second save from repeated Done taps; cleared again in onResume.
	 */
	private boolean isSaving = false;
	/**
	 * sessionTag names the Fit session and record being written; sessionName is the Fit session
	 * name loaded from the stored entry and is used to match sessions when reading back.
	 */
	private String sessionTag = "", sessionName = "";
	/**
	 * Start and end of the loaded entry in epoch milliseconds; they bound the Fit session read and
	 * seed the time picker while editing.
	 */
	private long startTime = 0, endTime = 0;

	/**
	 * Fit data-type options shared by the permission check, permission request and account lookup;
	 * built in onCreate before any of them runs.
	 */
	private FitnessOptions fitOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the options are built before connectGoogleFit because the permission
		// check reads them, and bindViews runs before bindPatientHeader and before any picker or
		// loadActivity touches the views.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_activity);
		toolbar = findViewById(R.id.profile_toolbar);
		setSupportActionBar(toolbar);
		Objects.requireNonNull(getSupportActionBar()).setTitle("");

		// Restores whether a Fit permission request was already in flight when the activity was
		// recreated.
		if (savedInstanceState != null) {
			authPending = savedInstanceState.getBoolean("auth_state_pending");
		}

		SharedPreferences sett = getSharedPreferences("prefs", 0);
		boolean isGoogleConnected = sett.getBoolean("isGoogleConnected", false);
		 boolean isCaregiver = sett.getBoolean("isCaregiver", false);
		appStartMillis = sett.getLong("appStartDateTime",0);


		fitOptions = FitnessOptions.builder().addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
						.addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
						.addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
						.addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
						.build();


		// Caregivers never trigger Fit sign-in, even when the connected flag is set.
		if (isGoogleConnected && !isCaregiver) {
			connectGoogleFit();}

        userType = (isCaregiver) ? "CareGiver" : "Patient";

		editable = getIntent().getBooleanExtra("isEditable", false);

		// The time format is 12-hour without an AM/PM marker; it is only used to display a loaded
		// entry's end time.
		dtFormatDate=new SimpleDateFormat("MM/dd/yyyy");
		dtFormatTime=new SimpleDateFormat("hh:mm");

		bindViews();
		bindPatientHeader();

	}

	private boolean hasGooglePermissions() {
		// True only when the account returned by getGoogleAccount already holds every permission
		// in fitOptions.
		return GoogleSignIn.hasPermissions(getGoogleAccount(), fitOptions);

	}

	private SessionReadRequest buildReadRequest() {
		// Reads Fit sessions in the loaded entry's startTime to endTime window with the stored
		// session name, so it only gives a meaningful range after loadActivity has filled those
		// fields.
		return new SessionReadRequest.Builder()
				.setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
				.read(DataType.TYPE_ACTIVITY_SEGMENT)
				.setSessionName(sessionName)
				.build();

	}

	/**
	 * Builds and returns a SessionInsertRequest.
	 */
	private SessionInsertRequest buildSession() {
		// The displayed activity label is mapped to a Fit activity string, which is used both as
		// the session activity and as the single data point's value.
		String fitActivity = SessionManager.getFitnessActivity( activityText.getText().toString(), getApplicationContext());

		// Build a session object, set start and end times and the activity type.
		Session session = new Session.Builder()
					.setName(sessionTag)
					.setDescription(getResources().getString(R.string.session_description))
					.setIdentifier(sessionTag)
					.setActivity(fitActivity)
					.setStartTime(dateCalendar.getTimeInMillis()-durationMillis, TimeUnit.MILLISECONDS)
					.setEndTime(dateCalendar.getTimeInMillis(), TimeUnit.MILLISECONDS)
					.build();

		// Build a data source that specifies the data type.
		DataSource stepSource = new DataSource.Builder()
				.setAppPackageName(getPackageName())
				.setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
				.setStreamName("activity segments")
				.setType(DataSource.TYPE_RAW)
				.build();

		// Create a data set including a point for the activity at the
		// start time and end time of the session.

		DataPoint segmentActivityStep = DataPoint.builder(stepSource)
					.setTimeInterval(dateCalendar.getTimeInMillis()-durationMillis, dateCalendar.getTimeInMillis(),TimeUnit.MILLISECONDS )
					.setActivityField(Field.FIELD_ACTIVITY, fitActivity)
					.build();
		// One data set holding the single segment point, attached to the insert request below.
		DataSet stepDataSet = DataSet.builder(stepSource).add(segmentActivityStep).build();


		return new SessionInsertRequest.Builder()               // <-- The session insert request builder
				.setSession(session)                                                // <-- Attach the session
				.addDataSet(stepDataSet)                                    // <-- Attach the data set
				.build();
	}

	// Sends a request for the time range of a session that matches the loaded session name
	private void deleteSessionData(Session session) {

		// Sessions whose name differs, ignoring case, from the loaded sessionName are skipped
		// without any request.
		if(session.getName().equalsIgnoreCase(sessionName)){
			DataDeleteRequest request = new DataDeleteRequest.Builder()
					.setTimeInterval(session.getStartTime(TimeUnit.MILLISECONDS),
							session.getEndTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)
					.addDataType(DataType.TYPE_ACTIVITY_SEGMENT)
					.addSession(session)
					.build();

			// Only success is observed; a failed update is not reported anywhere.
			Fitness.getHistoryClient(this, getGoogleAccount()).deleteData(request)
					.addOnSuccessListener(result -> onSessionDataDeleted(result));
		}
	}

	// Nothing to do once the request succeeds
	private static void onSessionDataDeleted(Void result) {
	}

	/*
	   * Inserts the activity as a Google Fit session on a background thread,
	   * then returns to the history screen.
	   */
	public void insertSession() {
		// The Handler is bound to the main looper so that setResult and finish run on the UI
		// thread while the Fit call is started from a worker thread.
		final Handler h = new Handler(Looper.getMainLooper());
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				// Create a new session and register it with the Sessions API
				SessionInsertRequest insertRequest = buildSession();
				// The insert is asynchronous; its listeners only log, so the screen finishes
				// without waiting for the outcome.
				Fitness.getSessionsClient(NewActivity.this, getGoogleAccount())
						.insertSession(insertRequest)
						.addOnSuccessListener(sr -> logSuccess(sr))
						.addOnFailureListener(e -> logFailure(e));

				// Returns the original _id and flag extras to the caller; requireNonNull throws if
				// the intent carried no extras.
				h.post(new Runnable() {
					public void run() {
						Intent returnIntent = new Intent(NewActivity.this, HistoryActivityUpdated.class);
						Bundle bundle;
						bundle = getIntent().getExtras();
						String _id = getIntent().getStringExtra("_id");
						Objects.requireNonNull(bundle);
						String flag = bundle.getString("flag");
						returnIntent.putExtra("_id", _id);
						returnIntent.putExtra("flag", flag);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});

			}
			private void logSuccess(Void aVoid){
				Log.i(BaseActivity.TAG, "Session insert was successful!");}
			private void logFailure(Exception e) {
				Log.i(BaseActivity.TAG, "There was a problem inserting the session: " +
						e.getMessage());
			}


		});
		thr.start();
	}
	/**
	 * Starts a background thread to read the Fit sessions
	 **/
	public void syncFitActivities() {

		// Called before an edited entry is replaced and before a delete, so online rows are
		// refreshed from Fit.
		final Handler h = new Handler(Looper.getMainLooper());
		// Setup the thread
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				SessionReadRequest readRequest = buildReadRequest();
				// Results arrive through the success listener; the main-thread runnable posted
				// afterwards does nothing.
				Fitness.getSessionsClient(NewActivity.this, getGoogleAccount())
						.readSession(readRequest)
						.addOnSuccessListener(sr -> handleReadResult(sr));

				h.post(new Runnable() {
					public void run() {

					}
				});

			}


			// Removes the stored online entries, then handles each session that was read
			private void handleReadResult(SessionReadResponse sessionReadResult) {
				// All entries of type "online" are deleted before the read sessions are walked,
				// and each session is then passed to deleteSessionData, which only acts on the one
				// matching sessionName.
				DatabaseHelper db = new DatabaseHelper(getApplicationContext());
				db.open();
				db.deleteActivitiesByType("online");
				db.close();
					for(Session session: sessionReadResult.getSessions()){
						deleteSessionData(session);
					}}

		});
		thr.start();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Defaults: Done shown, Edit and Delete hidden. In edit mode an online entry shows none of
		// the three, an offline entry shows only Edit; Delete becomes visible later from the Edit
		// action.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.edit_activity_done_menu, menu);
		doneItem = menu.findItem(R.id.menu_done);
		editItem = menu.findItem(R.id.menu_edit);
		deleteItem = menu.findItem(R.id.delete_image_button);
		doneItem.setVisible(true);
		editItem.setVisible(false);
		deleteItem.setVisible(false);
			if (editable) {
				if (isOnline) {
					doneItem.setVisible(false);
					editItem.setVisible(false);

				} else {
					doneItem.setVisible(false);
					editItem.setVisible(true);

				}
				deleteItem.setVisible(false);
			}

		return true;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getMenuInflater();
		// Any view registered for a context menu gets the dose_options menu.
		menuInflater.inflate(R.menu.dose_options, menu);

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Edit mode starts read-only: every picker row is disabled and the note field disabled,
		// then loadActivity fills the fields and swaps the note field for the plain text view when
		// a row is found.
		if(editable){

			dateLayout.setEnabled(false);
			timeLayout.setEnabled(false);
			durationLayout.setEnabled(false);
			activityTypeLayout.setEnabled(false);
			notesText.setVisibility(View.GONE);
			notesEdit.setVisibility(View.VISIBLE);
			notesEdit.setEnabled(false);
			activityDescText.setText("");

			String _id = getIntent().getStringExtra("_id");
			loadActivity(_id);
		}
		// Reset on every resume, so Done works again after returning to this screen.
		isSaving = false;
	}

	private void bindPatientHeader() {
		// The header views live inside the toolbar, so they are looked up on it rather than on the
		// activity.
		patientImage = (ImageView) toolbar.findViewById(R.id.patient_header_image);
		loadPatientImage();

		patientNameText = (TextView) toolbar.findViewById(R.id.patient_header_name);
		patientNameText.setText(String.format("%s %s", SessionManager.getInstance().getUser().getFirstName(), SessionManager.getInstance().getUser().getLastName()));
		patientNameText.setHorizontallyScrolling(true);


		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showToolbarMenu();

				final Intent intent;
				// The caregiver editor opens only when a caregiver is logged in and the current
				// role is caregiver; otherwise the profile editor gets the user's id.
				if (SessionManager.getInstance().isCaregiverLoggedIn() && HemMobile.UserRole.CAREGIVER == HemMobile.getInstance().getCurrentRole()) {
					intent = new Intent(NewActivity.this, EditCaregiver.class);
				}else{
					intent = new Intent(NewActivity.this, EditProfileNew.class);
					intent.putExtra("_id", SessionManager.getInstance().getUser().getId());
				}

				startActivityForResult(intent, RC_ACTIVITY) ;
			}
		});
	}
	private void showToolbarMenu() {
		 View view = getSupportActionBar().getCustomView();
		getSupportActionBar().setCustomView(view);
	}
	private void loadPatientImage() {

		// ImageUtils is called first with the user's names and id; the header then shows the
		// user's stored image bytes, or the add_photo drawable when there are none.
		final String _id = SessionManager.getInstance().getUser().getId();

		String firstName = SessionManager.getInstance().getUser().getFirstName();
		ImageUtils.preparePatientImage(getApplicationContext(), firstName, SessionManager.getInstance().getUser().getLastName(), _id);

		byte[] patientImageByte = SessionManager.getInstance().getUser().getImage();
		Bitmap bm = null;
		if (patientImageByte != null) {
			bm = BitmapFactory.decodeByteArray(patientImageByte, 0, patientImageByte.length);
		} else {
			bm = ((BitmapDrawable) getApplicationContext().getDrawable(R.drawable.add_photo)).getBitmap();
		}

		patientImage.setImageBitmap(bm);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The header name is refreshed on every result, since the profile screen may have changed
		// it.
		patientNameText.setText(
				SessionManager.getInstance().getUser().getFirstName() + " " + SessionManager.getInstance().getUser().getLastName());
		// Request code 1 is the one used by connectGoogleFit, so its result clears the pending
		// flag whatever the outcome.
		if (requestCode == 1) {
			authPending = false;
		}

	}

	private void saveActivity() {

		// New entries confirm with a dialog first and save on a worker thread behind a progress
		// dialog; edits save at once on the calling thread. Both paths return _id and flag and
		// finish.
		if (!editable) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(NewActivity.this);
			// Setting Dialog Title
			alertDialog.setTitle(R.string.new_activity_added_title);
			// Setting Dialog Message
			alertDialog.setMessage(R.string.new_activity_added_message);
			// Setting OK Button
			alertDialog.setNeutralButton(getResources().getString(R.string.done), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					final ProgressDialog progress= new ProgressDialog(NewActivity.this);
					progress.setMessage(getString(R.string.str_activity_tracker_updating));
					progress.setIndeterminate(true);
					progress.show();
					final Handler h = new Handler(Looper.getMainLooper());
					Thread thr = new Thread(new Runnable() {
						@Override
						public void run() {
							saveLocalActivity();
							// Back on the main thread after saving: closes the progress dialog and
							// returns the extras to the caller.
							h.post(new Runnable() {
								@Override
								public void run() {
									progress.dismiss();
									final Intent returnIntent = new Intent(NewActivity.this, HistoryActivityUpdated.class);
									Bundle bundle = getIntent().getExtras();
									String _id = getIntent().getStringExtra("_id");
									String flag = bundle.getString("flag");
									returnIntent.putExtra("_id", _id);
									returnIntent.putExtra("flag", flag);
									setResult(RESULT_OK, returnIntent);
									finish();
								}

							});

						}

					});
					thr.start();

				}});
			// Showing Alert Message
			AlertDialog alert = alertDialog.create();
			alert.show();

		} else {
			final ProgressDialog progress= new ProgressDialog(this);
			progress.setMessage(getString(R.string.str_activity_tracker_updating));
			progress.setIndeterminate(true);
			progress.show();
			saveLocalActivity();

			final Intent returnIntent = new Intent(NewActivity.this, HistoryActivityUpdated.class);
			Bundle bundle = getIntent().getExtras();
			String _id = getIntent().getStringExtra("_id");
			String flag = bundle.getString("flag");
			returnIntent.putExtra("_id", _id);
			returnIntent.putExtra("flag", flag);
			setResult(RESULT_OK, returnIntent);
			finish();

		}
	}
	private void saveLocalActivity(){
		SharedPreferences prs = getSharedPreferences("prefs", 0);
		// session_count is a persistent counter that makes each session tag unique: with a count
		// of 3 the tag is the fixed prefix followed by 3, and the count is stored as 4 afterwards.
		int count = prs.getInt("session_count", 0);
		boolean isGoogleConnected = prs.getBoolean("isGoogleConnected", false);
		boolean isCaregiver=prs.getBoolean("isCaregiver",false);
		sessionTag = "HemMobile" + count;

		//If edit, delete the record
		if (editable) {
			// When editing, the old entry is removed before the new one is written, so an edit is
			// a delete plus a fresh insert with a new tag.
			if (isGoogleConnected && !isCaregiver) {
				syncFitActivities();
			}
			deleteLocalActivity();
		}

		boolean isSynced = false;
		// Entries written while connected are marked unsynced (0) until the Fit insert runs;
		// entries with no Fit write are marked synced (1).
		if (isGoogleConnected && !isCaregiver) {
			insertSession();
		} else {
			isSynced = true;
		}

		// The description combines the chosen date as MM/dd/yyyy with the displayed time text, for
		// example "05/04/2023 10:00 AM".
		String activityDesc = dtFormatDate.format(dateCalendar.getTimeInMillis()).trim() + " " + timeText.getText().toString().trim();
		String patientId = SessionManager.getInstance().getUser().getId();
		String type= activityText.getText().toString();
		String note = notesEdit.getText().toString();
		String status="1";
		ActivitySession session = new  ActivitySession(patientId,type, activityDesc,	note, status, getApplicationContext());
		String refId= session.getId();

		// The record stores the date calendar's time as both activity date and end, that time
		// minus durationMillis as start, entry type "offline", the duration as a decimal string,
		// and the new tag as session name; the object itself is not kept.
		new ActivityRecord(refId, dateCalendar.getTimeInMillis(), dateCalendar.getTimeInMillis()-durationMillis, dateCalendar.getTimeInMillis(), "offline",durationMillis+"",activityText.getText().toString(), notesEdit.getText().toString(), sessionTag, NewActivity.this, userType, (isSynced) ? 1 : 0);

		SharedPreferences.Editor editor = prs.edit();
		editor.putInt("session_count", count + 1);
		editor.apply();

		setResult(RESULT_OK);

		// When Google is not connected nothing else will finish the screen, so the result is
		// returned here; when connected, insertSession's posted runnable finishes it.
		if(!isGoogleConnected){
			Intent returnIntent = new Intent(NewActivity.this, HistoryActivityUpdated.class);
			Bundle bundle;
			bundle = getIntent().getExtras();
			String _id = getIntent().getStringExtra("_id");
			Objects.requireNonNull(bundle);
			String flag = bundle.getString("flag");
			returnIntent.putExtra("_id", _id);
			returnIntent.putExtra("flag", flag);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	private void deleteLocalActivity() {
		try {
			// Removes the row for the intent's _id, passing the name of the second column of the
			// row's cursor to deleteActivity; only SQLException is caught.
			String _id = getIntent().getStringExtra("_id");
			DatabaseHelper db = new DatabaseHelper(this);
			db.open();
			Cursor c = db.getActivity(_id);
			db.deleteActivity(_id, c.getColumnName(1));

			c.close();
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	private void loadActivity(String id) {
		DatabaseHelper db = new DatabaseHelper(this);
		db.open();
		try {
			// The inner handler closes the cursor on any throwable, keeping close failures as
			// suppressed, and rethrows; the outer catch logs exceptions and the finally always
			// closes the database.
			Cursor cursor = db.getActivity(id);
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					long activityDb = cursor.getLong(cursor.getColumnIndex("ActivityDate"));
					startTime = cursor.getLong(cursor.getColumnIndex("StartTime"));
					endTime = cursor.getLong(cursor.getColumnIndex("EndTime"));
					sessionName = cursor.getString(cursor.getColumnIndex("SessionName"));
					String activity_type = cursor.getString(cursor.getColumnIndex("ActivityName"));
					String note = cursor.getString(cursor.getColumnIndex("AddNote"));
					String duration = cursor.getString(cursor.getColumnIndex("Duration"));
					String type = cursor.getString(cursor.getColumnIndex("EntryType"));

					// "online" and "isBriratec" entries are treated as coming from outside and get
					// the online footer text; all other types stay editable.
					if (type.equalsIgnoreCase("online") || type.equalsIgnoreCase("isBriratec")) {
						isOnline = true;
						activityDescText.setText(getString(R.string.bottom_text_new_activity_online));
					}
					else
					{
						isOnline = false;
					}
					Date activityDay = new Date(activityDb);
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
					String activityDate = dateFormat.format(activityDay);
					String endTimeText = dtFormatTime.format(new Date(endTime));
					// The date calendar is moved to the stored end time, so a save without changes
					// keeps the same date and time.
					dateCalendar.setTime(new Date(endTime));
					dateText.setText(activityDate);
					timeText.setText(endTimeText);
					activityText.setText(activity_type);
					notesEdit.setVisibility(View.GONE);
					notesEdit.setText(note);
					notesText.setVisibility(View.VISIBLE);
					notesText.setText(note);

					// Duration is stored in milliseconds as text: "5400000" gives 90 % 60 = 30
					// minutes and 1 % 24 = 1 hour, shown as "01:30"; anything under 60000 ms shows
					// "< 1 min".
					durationMinutes = Integer.parseInt(duration)/60000%60;
					durationHours  = Integer.parseInt(duration)/3600000%24;
					String totalDuration = "";
					if (durationMinutes == 0 && durationHours == 0){
						totalDuration = "< 1 min";
					}
					else{
						totalDuration = String.format("%02d", durationHours) + ":"+ String.format("%02d", durationMinutes);
					}
					durationText.setText(totalDuration);

				}
			} catch (Throwable error) {
				if (cursor != null)
					try {
						cursor.close();
					} catch (Throwable closeError) {
						error.addSuppressed(closeError);
					}
				throw error;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
	
	private void bindViews(){

		dateLayout = (RelativeLayout)findViewById(R.id.rl_add_date);
		dateLayout.setOnClickListener(this);
		timeLayout = (RelativeLayout)findViewById(R.id.rl_add_time);
		timeLayout.setOnClickListener(this);
		durationLayout = (RelativeLayout)findViewById(R.id.rl_add_duration);
		durationLayout.setOnClickListener(this);
		activityTypeLayout=(RelativeLayout) findViewById(R.id.rl_activity_type);
		activityTypeLayout.setOnClickListener(this);
		activityDescText=(TextView)findViewById(R.id.txv_activity_desc);
		durationText=(TextView)findViewById(R.id.txv_duration);
		notesEdit=(EditText) findViewById(R.id.edt_add_notes);
		notesText=(TextView)findViewById(R.id.txt_add_notes);
		dateText=(TextView)findViewById(R.id.txv_date);
		timeText=(TextView)findViewById(R.id.txv_time);
		activityText=(TextView)findViewById(R.id.txv_activity);

		// Both calendars start at the current moment, and both labels start with the placeholder
		// text that the Done check compares against.
		dateCalendar=Calendar.getInstance();
		dateText.setText(getString(R.string.select_new_activity));
		timeCalendar=Calendar.getInstance();
		timeText.setText(getString(R.string.select_new_activity));

	}

	
	@Override
	public void onClick(View v) {
		TimePickerDialog timePickerdialog;
		switch(v.getId()){
		case R.id.rl_add_date:
			
			// The picker opens at the date already chosen (today at first), keeping the chosen time
			// of day; it is limited to the range from appStartMillis to now.
		    int year = dateCalendar.get(Calendar.YEAR);
		    int month = dateCalendar.get(Calendar.MONTH);
		    int day = dateCalendar.get(Calendar.DAY_OF_MONTH);

		    DatePickerDialog dialog = new DatePickerDialog(this, android.R.style.Theme_DeviceDefault_Dialog, dateSetListener, year, month, day);
			dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
			dialog.getDatePicker().setMinDate(appStartMillis);
		    dialog.show();
			
			break;
		case R.id.rl_add_time:
			timeCalendar=Calendar.getInstance();
			// From here both fields refer to the same Calendar object, so a time picked later is
			// written into the chosen date, and the Done check tests the combined date and time.
			timeCalendar=dateCalendar;
			int hour=timeCalendar.get(Calendar.HOUR_OF_DAY);
			int minute=timeCalendar.get(Calendar.MINUTE);
			// While editing, the picker opens at the stored end time, read on a calendar of its own
			// so that the shared calendar keeps the date already chosen.
			if (editable) {
				Calendar storedEnd = Calendar.getInstance();
				storedEnd.setTimeInMillis(endTime);
				hour = storedEnd.get(Calendar.HOUR_OF_DAY);
				minute = storedEnd.get(Calendar.MINUTE);
				timeCalendar = dateCalendar;

			}
			timePickerdialog=new TimePickerDialog(NewActivity.this,android.R.style.Theme_DeviceDefault_Dialog, timeSetListener,hour,minute,
					false);
			    timePickerdialog.show();
			
			break;
		case R.id.rl_add_duration:
			// A 24-hour picker is reused for the duration, opening at the current hours and
			// minutes.
			timePickerdialog = new TimePickerDialog(NewActivity.this, android.R.style.Theme_DeviceDefault_Dialog, durationSetListener, durationHours, durationMinutes, true);
			timePickerdialog.setTitle(null);
			timePickerdialog.show();

			break;
		case R.id.rl_activity_type:
			final String[] activityTypes = getResources().getStringArray(R.array.activity_array);

			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			builder.setItems(activityTypes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,int which) {
					// Stores the chosen label text; buildSession later maps it to a Fit activity.
					activityText.setText(activityTypes[which]);
					dialog.dismiss();					
				}
			});
			AlertDialog activityDialog=builder.create();
			activityDialog.setTitle(getString(R.string.select_activity_type));
			activityDialog.show();
			
			break;
		}
		
	}
	

	private final DatePickerDialog.OnDateSetListener dateSetListener=new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {

			// Only year, month and day are replaced, so the time of day already in the calendar is
			// kept.
			dateCalendar.set(Calendar.YEAR, year);
			dateCalendar.set(Calendar.MONTH, monthOfYear);
		    dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		    dateText.setText(dtFormatDate.format(dateCalendar.getTime()));
			
		}
		
	};
	
	private final TimePickerDialog.OnTimeSetListener timeSetListener=new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// Writes into timeCalendar, which after the time-row tap is also dateCalendar.
			timeCalendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
			timeCalendar.set(Calendar.MINUTE, minute);
			showTime(hourOfDay, minute);
			
		}
	};

	private final TimePickerDialog.OnTimeSetListener durationSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker viewDuration, int hour,int minute) {
			// The fields feed the Done calculation; the label is zero-padded, so 1 hour 5 minutes
			// shows "01:05".
			durationHours=hour;
			durationMinutes=minute;
			String hr;
			String min;

			if(hour < 10){
				hr = "0" + hour;

			}else{
				hr ="" +hour;
			}

			if(minute<10){
				min = "0" + minute;
			}else{
				min = ""+minute;
			}


			String totalDurationTime = hr + ":" + min;
			durationText.setText(totalDurationTime);

		}
	};

	// Shows the time in 12-hour form with two-digit hour and minute
	private void showTime(int hour, int min) {
	    // Converts 24-hour input: 13 becomes "01 PM", 0 becomes "12 AM", 12 stays "12 PM", 9
	    // becomes "09 AM".
	    String amOrpm = "AM";

	    if (hour > 12) {
	        hour -= 12;
	        amOrpm = "PM";
	    } else if (hour == 0) {
	        hour += 12;
	    } else if (hour == 12) {
	        amOrpm = "PM";
	    }

	    String formatHour = hour < 10 ? "0" + hour : String.valueOf(hour);
	    String minuteStr = min < 10 ? "0" + min : String.valueOf(min);
	    String display = formatHour + ":" + minuteStr + " " + amOrpm;
	    timeText.setText(display);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		Intent intent = null;
		switch (item.getItemId()) {

			case R.id.delete_image_button:
				confirmDelete();
				break;

			case R.id.menu_done:

				String message;
				// Text still equal to "Select" means that field was never chosen, and "00:00"
				// means an empty duration; the first unset field decides the message, with
				// duration last.
				if (dateText.getText().equals("Select") || timeText.getText().equals("Select") ||
						durationText.getText().equals("Select") || activityText.getText().equals("Select") || durationText.getText().equals("00:00")) {
					if (dateText.getText().equals("Select")) {
						message = getString(R.string.date_validation);
					} else if (timeText.getText().equals("Select")) {
						message = getString(R.string.time_validation);
					} else if (activityText.getText().equals("Select")) {
						message = getString(R.string.activity_validation);
					} else {
						message = getString(R.string.duration_validation);
					}
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				} else {
					// For 1 hour 30 minutes this gives 90 minutes and 5,400,000 ms; the largest
					// picker value, 23:59, stays within int range.
					int totalMinutes = (durationHours * 60) + durationMinutes;

					durationMillis = totalMinutes * 60 * 1000;

					// A zero result falls back to reading the hours and minutes from the "hh:mm"
					// duration label.
					if (durationMillis == 0){
						String hour = durationText.getText().toString().substring(0, 2);
						String min = durationText.getText().toString().substring(3, 5);
						int totMin  = ((Integer.parseInt(hour) * 60) + Integer.parseInt(min));
						durationMillis = totMin * 60 * 1000;
					}

					// Only times at or before now may be saved; a later time shows the time
					// validation message and nothing is saved.
					if (timeCalendar.getTimeInMillis() <= System.currentTimeMillis())
					{
						if(!isSaving) {
							isSaving = true;
							saveActivity();
						}
						break;
					}else{
						message = getString(R.string.time_validation);
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

					}
				}
				break;

			case R.id.menu_edit:

				// Unlocks every field and swaps the menu to Done and Delete; the short delayed
				// invalidate redraws the activity row after the state change.
				dateLayout.setEnabled(true);
				timeLayout.setEnabled(true);
				durationLayout.setEnabled(true);
				activityTypeLayout.setEnabled(true);
				notesEdit.setVisibility(View.VISIBLE);
				notesText.setVisibility(View.GONE);
				notesEdit.setEnabled(true);
				doneItem.setVisible(true);
				editItem.setVisible(false);
				deleteItem.setVisible(true);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						findViewById(R.id.rl_activity).invalidate();
					}
				}, 20);
				break;

			case R.id.menusafetyinfo:
				intent = new Intent(this, SafetyInfo.class);
				intent.putExtra("showActionBar", true);
				startActivity(intent);
				break;


			case R.id.menuterms:
				intent = new Intent(this, TermsAndConditions.class);
				startActivity(intent);
				break;

		}

		// The superclass still receives every item after the switch, including those handled here.
		return super.onOptionsItemSelected(item);
	}
	private void confirmDelete() {
		SharedPreferences prs = getSharedPreferences("prefs", 0);
		boolean isGoogleConnected = prs.getBoolean("isGoogleConnected", false);
		boolean isCaregiver=prs.getBoolean("isCaregiver",false);
		// The Fit read and online-row refresh start as soon as the dialog is shown, whether or not
		// the user confirms.
		if (isGoogleConnected && !isCaregiver) {
			syncFitActivities();
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(NewActivity.this);

		// Setting Dialog Message
		alertDialog.setMessage(R.string.EditBleedDone_delete_message);
		// Setting Dialog Positive Button
		alertDialog.setPositiveButton(
				getResources().getString(R.string.add_bleed_Delete), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						try {
							// Confirming deletes the row for the intent's _id and returns _id and
							// flag to the caller; Cancel only closes the dialog.
							String _id = getIntent().getStringExtra("_id");

							DatabaseHelper db = new DatabaseHelper(NewActivity.this);
							db.open();
							Cursor c = db.getActivity(_id);
							db.deleteActivity(_id, c.getColumnName(1));
							c.close();
							db.close();

							final Intent returnIntent = new Intent(NewActivity.this, HistoryActivityUpdated.class);
							Bundle bundle = getIntent().getExtras();
							String flag = bundle.getString("flag");
							returnIntent.putExtra("_id", _id);
							returnIntent.putExtra("flag", flag);
							setResult(RESULT_OK, returnIntent);
							finish();

						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});

		// On pressing Cancel button
		alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// Showing Alert Message
		alertDialog.create().show();
	}

	/**
	 * Saves instance state for this Activity.
	 *
	 * @param savedInstanceState Bundle to fill with current state
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so onCreate can restore it after recreation.
		savedInstanceState.putBoolean("auth_state_pending", authPending);
	}

	/**
	 * Requests Google Fit permissions unless they are already granted.
	 **/
	private void connectGoogleFit() {

		SharedPreferences prs = getSharedPreferences("prefs", 0);

		// Without permissions a request with code 1 is started and its answer comes back through
		// onActivityResult; with them, the connected flag is stored as true.
		if (!hasGooglePermissions()) {
			GoogleSignIn
					.requestPermissions(
							NewActivity.this, 1,
							getGoogleAccount(), fitOptions);
		} else {
			SharedPreferences.Editor editor = prs.edit();
			editor.putBoolean("isGoogleConnected", true);
			editor.apply();
		}

	}

	private GoogleSignInAccount getGoogleAccount() {
		// The same fitOptions are used here and in the permission check, so the account and the
		// check always match the data types requested.
		return  GoogleSignIn.getAccountForExtension(this, fitOptions);
	}
}
