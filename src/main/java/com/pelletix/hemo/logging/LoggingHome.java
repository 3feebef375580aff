/*
 * Shows the logging home screen: the newest bleed, infusion and activity or step entry read from
 * the local database, first-time or default layouts chosen from preferences, and buttons that open
 * new-entry screens through the parent activity. onCreate builds the views and fitness options and
 * loads the session patient. onResume resets the layout and checks the factor supply. onPostResume
 * then either syncs daily step totals from the Google Fitness history API, which stores them on a
 * worker thread and refreshes on the UI thread, or refreshes directly. Shared state lives in the
 * db field, the connection flags and the pending-permission flag.
 */
package com.pelletix.hemo.logging;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import model.ActivityRecord;
import model.ActivitySession;
import model.BleedRecord;
import model.InfusionRecord;
import model.StepsActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.pelletix.hemo.R;
import com.pelletix.hemo.common.ReclickableTabHost;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.reminder.RemainderActivity;
import com.pelletix.hemo.reminder.Remindservice;

import database.DatabaseHelper;
import f4.MessageDialogFragment;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import j4.ConnectionStatusStore;
import util.FileUtils;
import j4.Logger;
import helpers.PasscodeSession;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import common.BaseActivity;
import core.PatientLoader;
import core.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Tab reclicks from the hosting tab host arrive in onReClick, and the removal dialog's callback
 * arrives in onRemovalRequested.
 */
public class LoggingHome extends BaseActivity implements ReclickableTabHost.OnReClickListener, BriratecRemovalDialogFragment.RemovalListener {

	/**
	 * Lets onReClick switch layouts and show the network message on the first reclick only.
	 */
	private boolean tabReclickHandled = false;

	LinearLayout newInfusionLayout;
	LinearLayout newBleedLayout;
	LinearLayout newActivityLayout;
    /**
     * Reassigned in onCreate and on every refreshLastEntries call. The low-supply dialog buttons
     * use whichever helper the field holds when they are clicked.
     */
    private DatabaseHelper db;
    /**
     * Read from the launch intent in onCreate and consumed once in onResume, where it forces the
     * first-time layout.
     */
    private boolean appUpdated;
	LinearLayout defaultLayout;
    Context context = this;
    private String patientId;
    ArrayList<Bitmap> patientImages;
	ScrollView firstTimeScroll;
	TextView lastBleedTimeText, lastInfusionTimeText, lastBleedLocationText, lastInfusionTypeText;
	 /**
	  * Set only on the skipped-tour branch of onResume.
	  */
	 SharedPreferences.Editor prefsEditor;
	
	ImageAdapter imageAdapter;
 TextView lastActivityTimeText, lastActivityLocationText;
	/**
	 * Bundle key under which onSaveInstanceState keeps authStatePending so that onCreate can
	 * restore it.
	 */
	private static final String AUTH_PENDING = "auth_state_pending";
	/**
	 * Becomes true when fitness permissions are requested and becomes false again only on a
	 * granted result. While true, connectGoogle does not ask a second time.
	 */
	private boolean authStatePending = false;
	/**
	 * Set by the first tap on any new-entry layout and cleared in onResume, so rapid taps start
	 * only one entry screen.
	 */
	private boolean navigating = false;
	/**
	 * Read from the "prefs" file in onPostResume and onStop. refreshLastEntries uses it, together
	 * with briratecConnected, to decide whether steps replace the activity entry.
	 */
	private boolean googleConnected;
	private boolean briratecConnected;
	/**
	 * Replaced with a new record on every refreshLastEntries call and filled from the infusion row
	 * with the greatest timestamp.
	 */
	static InfusionRecord lastInfusion;
    /**
     * Set to 1 when the infusion query returns rows and to 0 when it returns none.
     */
    static int hasInfusion;

    /**
     * Stays null until onCreate builds it. getSignInAccount, isGoogleSignedIn and connectGoogle
     * all depend on it being set first.
     */
    private FitnessOptions fitOptions;

    /**
     * When the account already holds the fitness permissions, the connected flag is saved and
     * history is loaded. Otherwise permissions are requested with request code 1, which
     * onActivityResult matches, unless a request is still pending or was refused.
     */
    private void connectGoogle()
	{
        // This is the same "prefs" file that onPostResume reads. It decides whether this method
        // runs at all.
        SharedPreferences prefs = LoggingHome.this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (isGoogleSignedIn()){
            SharedPreferences.Editor editor = prefs.edit();
            // Storing true keeps onPostResume taking the sync path on later resumes.
            editor.putBoolean("isGoogleConnected", true);

            editor.apply();
            loadStepsHistory();

        }else if (!authStatePending){
            // Set before the request so that a resume while the permission screen is open does not
            // launch a second request.
            authStatePending = true;
            GoogleSignIn.requestPermissions(
                    this,
                    1,
                    getSignInAccount(),
                    fitOptions);
        }
    }
	


	/**
	 * Walks every data point and every field of its data type. For each pair it creates an
	 * ActivitySession for the session patient, named after the field and stamped with the point's
	 * start time. A StepsActivity linked to that session then receives the point's start and end
	 * times and the field value as text.
	 */
	private void saveDataSet(DataSet dataSet, String patient) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        for (DataPoint dp : dataSet.getDataPoints()) {

            // Each field of a data point is stored as an activity session with its steps entry.
            for (Field field : dp.getDataType().getFields()) {
                // Uses a 12-hour clock with an AM/PM marker, so a point starting at 15:05 gets a
                // time part of "03:05 PM".
                format = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
                ActivitySession activitySession = new ActivitySession(SessionManager.getInstance().getPatient().getPatientId(), field
                        .getName(),
                        format.format(dp.getStartTime(TimeUnit.MILLISECONDS)),
                        "", "1", LoggingHome.this);
                // Receives the session id, the start time twice and then the end time.
                // refreshLastEntries later picks the newest row by its EndTime column.
                new StepsActivity(activitySession.getId(), dp.getStartTime(TimeUnit.MILLISECONDS), dp.getStartTime(TimeUnit.MILLISECONDS), dp.getEndTime(TimeUnit
                        .MILLISECONDS), dp.getValue(field).toString(), field.getName(), LoggingHome.this);


            }
        }

	}

    /**
     * The account is tied to fitOptions, so the permission check and the history client see the
     * same scopes.
     */
    private GoogleSignInAccount getSignInAccount() {
        return GoogleSignIn.getAccountForExtension(this, fitOptions);
    }

    /**
     * Runs from the low-supply dialog's neutral button. CLEAR_TOP reuses an existing
     * NavigationActivity, and the "reminders" value under "Callfrom" is left for that activity to
     * read.
     */
    private void openFactorSupply(DialogInterface dialog, int id) {
		Intent showFactorSupplyIntent = new Intent(LoggingHome.this, NavigationActivity.class);
		showFactorSupplyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		showFactorSupplyIntent.putExtra("Callfrom", "reminders");
		startActivity(showFactorSupplyIntent);
		dialog.dismiss();
	}

    /**
     * Runs from the reminder alert's OK button and closes this screen.
     */
    private void finishActivity(DialogInterface dialog, int which) {
		finish();
	}
	
    /**
     * Checks the granted scopes against the same fitOptions that connectGoogle requests.
     */
    private boolean isGoogleSignedIn() {
        return GoogleSignIn.hasPermissions(getSignInAccount(), fitOptions);
    }

    /**
     * Empties the "steps" table and then stores each returned data set through saveDataSet. The
     * request always covers everything from the saved start time up to now, so every read returns
     * the whole history again.
     */
    private void handleDataRead(DataReadResponse dataReadResult) {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        db.openDb();
        db.clearTable("steps");
        db.closeDb();
        // The whole response is written both to logcat and through Logger.
        Log.i("LoggingHome", "dataReadResult" + dataReadResult.toString());
        Logger.log("dataReadResult" + dataReadResult.toString());
        // If the DataReadRequest object specified aggregated data, dataReadResult will be returned
        // as buckets containing DataSets, instead of just DataSets.
        if (dataReadResult.getBuckets().size() > 0) {
            for (Bucket bucket : dataReadResult.getBuckets()) {
                for (DataSet dataSet : bucket.getDataSets()) {
                    saveDataSet(dataSet, patientId);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                saveDataSet(dataSet, patientId);
            }
        }
    }

    /**
     * The time range runs from the "appStartDateTime" preference up to the current time. If that
     * preference was never saved, the default of 0 makes the range start at the epoch. Aggregating
     * the derived "estimated_steps" stream of the Google Play services package gives one bucket
     * per day. For example, a start time three days back yields about four daily buckets, the last
     * one ending now.
     */
    private DataReadRequest buildReadRequest() {

        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        long endTime = calendar.getTimeInMillis();
        SharedPreferences prefs = LoggingHome.this.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long startTime = prefs.getLong("appStartDateTime", 0);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

        DataSource ESTIMATED_STEP_DELTAS = new DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setDataType(DataType.AGGREGATE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .setAppPackageName("com.google.android.gms")
                .build();

        // Steps from the app start time until now, one bucket per day.
        return new DataReadRequest.Builder()
                .aggregate(ESTIMATED_STEP_DELTAS)
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Shows the message dialog fragment under a fixed tag. The flag tells the fragment whether
     * this is the first use.
     */
    private void showDialog(boolean isFirstTimeUse) {
        MessageDialogFragment.newInstance(isFirstTimeUse).show(getSupportFragmentManager(), "MyDialogFragment");
    }


    // Reads the step history on a worker thread, then refreshes the entries on the UI thread.
    public void loadStepsHistory() {
        // The handler is bound to the main looper, so the refresh it posts runs on the UI thread,
        // where the text views may be changed.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {

            @Override

            public void run() {
                // The request is built on the worker thread, including its preference read.
                DataReadRequest readRequest = buildReadRequest();
                // Only a success listener is attached. When the read fails, nothing in this path
                // refreshes the entries.
                Fitness
                        .getHistoryClient(LoggingHome.this, getSignInAccount())
                        .readData(readRequest)
                        .addOnSuccessListener(dataReadResult -> {
                            handleDataRead(dataReadResult);

                            // The entries are refreshed once the read has stored its steps.
                            handler.post(new Runnable() {

                                @Override

                                public void run() {
                                    refreshLastEntries();

                                }

                            });
                        });

            }

        }).start();
    }


	/**
	 * Sets a one-shot broadcast to Remindservice one day from now. The pending intent's request
	 * code comes from the last seven digits of the current millisecond count. Any exception is
	 * logged and then written through FileUtils.
	 */
	public void scheduleReminder() {
		try {
			Calendar calendar = Calendar.getInstance();
			String timeStamp = String.valueOf(calendar.getTimeInMillis());
			// For example, a count ending in ...0123456 gives the string "0123456". That string is
			// the alarmID extra, while the parsed request code is 123456.
			String alarmID = timeStamp.substring(timeStamp.length() - 7, timeStamp.length());

			int iAlarmID = Integer.parseInt(alarmID);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(this, Remindservice.class);
			intent.setAction("com.pelletix.factor.broadcast.ALARM");
			intent.putExtra("alarmID", alarmID);
			intent.putExtra("msg", "Reminder");
			intent.putExtra("title", "HemMobile");

			// Distinct request codes keep reminders set at different moments from sharing one
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, iAlarmID, intent, PendingIntent.FLAG_IMMUTABLE);
			// remind again one day later

			calendar.add(Calendar.DAY_OF_MONTH, 1);
			// An RTC alarm goes off at wall-clock time but does not wake a sleeping device.
			alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
		} catch (Exception e) {
			Log.e("err", e.toString());
			FileUtils.writeException(e, RemainderActivity.class.getSimpleName());
		}
	}

	/**
	 * Opens the helper, closes its underlying database directly and then calls closeDb. onCreate
	 * calls it after loading the patient's details and entries.
	 */
	void clearCache() {
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
		dbHelper.openDb();
		dbHelper.getDatabase().close();
		dbHelper.closeDb();
	}
	
	/**
	 * Adapts the list it is given without copying it. Because onResume clears patientImages, an
	 * adapter built on that list becomes empty too. It is created only on the first-use branch of
	 * onCreate, which is why onResume checks it for null.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		ArrayList<Bitmap> images;
		
		ImageAdapter(ArrayList<Bitmap> images){
			// The inflater comes from the enclosing activity's context field.
			inflater = LayoutInflater.from(context);
			this.images = images;
		}
		
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup viewGroup) {
			// A recycled row view is reused as is. A fresh one is inflated without a parent.
			if (contentView == null) {
				contentView = inflater.inflate(R.layout.patient_images, null);
			}
			Bitmap iconThumb = images.get(position);
			((ImageView) contentView.findViewById(R.id.image_patient_congrats)).setImageBitmap(iconThumb);
			return contentView;
		}
	}
	
	/**
	 * Picks the largest unit of which at least one whole unit fits, using floor division and fixed
	 * lengths. A year is 365.25 days (31557600000 ms) and a month is a twelfth of that (2629800000
	 * ms). The singular label is used only when the quotient is exactly 1. For example, 90000000
	 * ms (25 h) gives "1 Day Ago", 59 s gives "0 Minutes Ago", and a negative span of -120000 ms
	 * fails every check and gives "-2 Minutes Ago".
	 */
	String formatTimeAgo(long time){
		if(time/31557600000L>0){
			if((time/31557600000L+"").equalsIgnoreCase("1"))
				return time/31557600000L+" Year Ago";
			else
				return time/31557600000L+" Years Ago";
		}
		if(time/2629800000L>0){
			if((time/2629800000L+"").equalsIgnoreCase("1"))
				return time/2629800000L+" Month Ago";
			else
				return time/2629800000L+" Months Ago";
		}
		if(time/86400000L>0){
			if((time/86400000L+"").equalsIgnoreCase("1"))
				return time/86400000L+" Day Ago";
			else
				return time/86400000L+" Days Ago";
		}
		if(time/(3600000)>0){
			if((time/(3600000)+"").equalsIgnoreCase("1"))
				return time/(3600000)+" Hour Ago";
			else
				return time/(3600000)+" Hours Ago";
		}
		if((time/(60000)+"").equalsIgnoreCase("1"))
			return time/(60000)+" Minute Ago";
		else
			return time/(60000)+" Minutes Ago";
	}
	
	/**
	 * Returns true while the key is absent. onPause and onKeyDown both write false.
	 */
	Boolean isFirstUse(){
		SharedPreferences hemoConfigPrefs = getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);
		return hemoConfigPrefs.getBoolean("isFirstUseLogging", true);
	}
    /**
     * Only request code 1, the fitness permission request, clears the pending flag, and only when
     * it was granted: a refused request is not asked again on the next resume.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            authStatePending = false;
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Any exception during setup is written through FileUtils, and the activity stays with
        // whatever was set up before the failure.
        try {
            setContentView(R.layout.logging_home);
            // Restores the pending-permission flag, so a recreated activity does not launch a
            // second permission request.
            if (savedInstanceState != null) {
                authStatePending = savedInstanceState.getBoolean(AUTH_PENDING);
            }

            newInfusionLayout = (LinearLayout) findViewById(R.id.new_infusion_layout);
            newBleedLayout = (LinearLayout) findViewById(R.id.new_bleed_layout);
            newActivityLayout = (LinearLayout) findViewById(R.id.new_activity_layout);
            lastBleedTimeText = findViewById(R.id.txt_last_bleed_time);
            lastInfusionTimeText = findViewById(R.id.txt_last_infu_time);
            firstTimeScroll = (ScrollView) findViewById(R.id.logging_home_first_time);
            defaultLayout = (LinearLayout) findViewById(R.id.logging_home_default);
            lastBleedLocationText = findViewById(R.id.txt_last_bleed_location);
            lastInfusionTypeText = findViewById(R.id.txt_last_infu_type);
            Button dismissClick = (Button) findViewById(R.id.btn_dismiss_congrats_message);
            lastActivityLocationText = (TextView) findViewById(R.id.txt_last_activity_location);
            lastActivityTimeText = (TextView) findViewById(R.id.txt_last_activity_time);
            // Asks for both read and write access on both data types. isGoogleSignedIn checks
            // against the same options, so these must match what is granted.
            fitOptions = FitnessOptions.builder()
                    .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                    .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                    .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                    .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                    .build();

            // Starts empty. Only onResume touches it later, and only to clear it.
            patientImages = new ArrayList();
            // On first use the first-time layout and the first-use dialog are shown. The patient
            // is loaded only when the session has none yet.
            if (isFirstUse()) {
                firstTimeScroll.setVisibility(View.VISIBLE);
                defaultLayout.setVisibility(View.INVISIBLE);

                showDialog(true);


                // Tables are initialised before any patient is loaded. A user id other than "-1"
                // loads the patient saved under "patientid", defaulting to "1". The id "-1" loads
                // patient "-1" together with its details and settings.
                if (SessionManager.getInstance().getPatient() == null) {
                    db = new DatabaseHelper(getApplicationContext());
                    db.openDb();
                    db.initTables();
                    db.closeDb();

                    String userID = SessionManager.getInstance().getPatientAttribute().getUserId();
                    if (!Objects.equals(userID, "-1")) {

                        SharedPreferences prefs = LoggingHome.this.getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);

                        String savedPatientId = prefs.getString("patientid","1");

                        SessionManager.getInstance().setPatient(PatientLoader.load(savedPatientId, getApplicationContext()));

                        patientId = SessionManager.getInstance().getPatient().getPatientId();

                        // Details and entries are loaded on the patient attribute, and clearCache
                        // runs afterwards.
                        SessionManager.getInstance().getPatientAttribute().loadDetails();
                        SessionManager.getInstance().getPatientAttribute().loadEntries();

                        clearCache();
                    }else{
                        SessionManager.getInstance().setPatient(PatientLoader.load("-1", getApplicationContext()));
                        SessionManager.getInstance().getPatient().loadDetails();
                        SessionManager.getInstance().getPatient().loadSettings();
                    }
                }

                imageAdapter = new ImageAdapter(patientImages);

            } else {
                // When the passcode session asks for the intro, the first-time layout is shown and
                // no patient is loaded here.
                if (PasscodeSession.getInstance(this.getApplicationContext()).showIntro) {
                    firstTimeScroll.setVisibility(View.VISIBLE);
                    defaultLayout.setVisibility(View.INVISIBLE);

                    // On this branch isFirstUse() was already false, so only the Briratec device
                    // check decides which dialog is shown.
                    if (!isFirstUse() && Logger.hasBriratecDevice(getApplicationContext())) {
                        BriratecRemovalDialogFragment.newInstance(this).show(getSupportFragmentManager(), "My Briratec removal dialog fragment");
                    } else {
                        showDialog(false);
                    }


                } else {
                    // Unlike the first-use branch, a user id of "-1" loads patient "1" here, and
                    // no details are loaded.
                    if (SessionManager.getInstance().getPatient() == null) {

                        db = new DatabaseHelper(getApplicationContext());
                        db.openDb();
                        db.initTables();
                        db.closeDb();

                        String userID = SessionManager.getInstance().getPatientAttribute().getUserId();

                        if (!Objects.equals(userID, "-1")) {

                            SharedPreferences prefs = LoggingHome.this.getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);

                            String savedPatientId = prefs.getString("patientid", "1");

                            SessionManager.getInstance().setPatient(PatientLoader.load(savedPatientId, getApplicationContext()));
                        } else {
                            SessionManager.getInstance().setPatient(PatientLoader.load("1", getApplicationContext()));
                        }
                    }

                    firstTimeScroll.setVisibility(View.INVISIBLE);
                    defaultLayout.setVisibility(View.VISIBLE);
                    // The default layout is shown, together with a no-network message when the
                    // connection store reports no connection.
                    if (!ConnectionStatusStore.isConnected(this)) {
                        Logger.showNoNetworkMessage(this);
                    }
                }
            }

            // refreshLastEntries reads the session patient, so it has to come after the loading
            // above.
            refreshLastEntries();

            // Each layout starts its entry screen through the parent activity with its own request
            // code (51 infusion, 52 bleed, 53 activity), a "repeat" extra set to false and no
            // transition animation. The navigating flag lets only the first tap through until the
            // next onResume.
            newInfusionLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!navigating) {
                        navigating = true;
                        Intent newInfusionIntent = new Intent(LoggingHome.this,
                                NewInfusion.class);
                        newInfusionIntent.putExtra("repeat", false);
                        getParent().startActivityForResult(newInfusionIntent, 51);
                        overridePendingTransition(0, 0);

                    }
                }
            });
            newBleedLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!navigating) {
                        navigating = true;
                        Intent newBleedIntent = new Intent(LoggingHome.this,
                                NewBleed.class);
                        newBleedIntent.putExtra("repeat", false);
                        getParent().startActivityForResult(newBleedIntent, 52);
                        overridePendingTransition(0, 0);

                    }
                }
            });
            newActivityLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!navigating) {
                        navigating = true;
                        Intent newActivityIntent = new Intent(LoggingHome.this,
                                NewActivity.class);
                        newActivityIntent.putExtra("repeat", false);
                        getParent().startActivityForResult(newActivityIntent, 53);
                        overridePendingTransition(0, 0);

                    }
                }
            });

            // Tables are initialised again on every create, whichever branch ran above.
            db = new DatabaseHelper(getApplicationContext());
            db.openDb();
            db.initTables();
            db.closeDb();

            // A "call_from" extra equal to "logging_home", in any letter case, shows the reminder
            // alert, whose OK button closes this screen.
            if (getIntent().hasExtra("call_from")) {
                if (getIntent().getStringExtra("call_from").equalsIgnoreCase("logging_home"))

                    showReminderAlert();
            }

            TextView tv_start_logging = (TextView) findViewById(R.id.tv_start_logging_next1);
            TextView tv_start_logging1 = (TextView) findViewById(R.id.tv_start_logging1);
            SharedPreferences sPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
            boolean isCaregiver = sPrefs.getBoolean("isCaregiver", false);
            // Caregivers never see the two start-logging prompts.
            if (isCaregiver) {
                tv_start_logging.setVisibility(View.GONE);
                tv_start_logging1.setVisibility(View.GONE);
            }


            // An app-update launch forces the first-time layout. onResume repeats this once and
            // then clears the flag.
            appUpdated = getIntent().getBooleanExtra("isAppUpdated", false);
            if (appUpdated) {
                firstTimeScroll.setVisibility(View.VISIBLE);
                defaultLayout.setVisibility(View.INVISIBLE);
            }
        }catch (Exception e) {
        // The exception is recorded under this class's simple name.
        FileUtils.writeException(e, LoggingHome.class.getSimpleName());
    }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While first use is still recorded, a back or home key shows the first-time layout and
		// clears the flag. The event is always passed on to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
			if (isFirstUse()) {
				firstTimeScroll.setVisibility(View.VISIBLE);
				defaultLayout.setVisibility(View.INVISIBLE);

				SharedPreferences hemoConfigPrefs = getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);
				boolean isFirstUse = hemoConfigPrefs.getBoolean("isFirstUseLogging", true);
				if (isFirstUse) {
					SharedPreferences.Editor editor = hemoConfigPrefs.edit();
					editor.putBoolean("isFirstUseLogging", false);
					editor.apply();
				}

			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The first pause ends first use, so every later onCreate takes the non-first-use branch.
		SharedPreferences hemoConfigPrefs = getSharedPreferences("hemoConfig", Context.MODE_PRIVATE);

		boolean isFirstUse = hemoConfigPrefs.getBoolean("isFirstUseLogging", true);
		if (isFirstUse) {
			SharedPreferences.Editor editor = hemoConfigPrefs.edit();
			editor.putBoolean("isFirstUseLogging", false);
			editor.apply();
		}
		// When this screen is hosted in a NavigationActivity, pausing collapses that activity's
		// menu.
		NavigationActivity activity = (NavigationActivity) this.getParent();
		if (activity != null) {
			activity.collapseMenu(false);
		}
	}

    @Override
	protected void onPostResume() {
		super.onPostResume();
		SharedPreferences prefs = LoggingHome.this.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// The connection flags are read before any refresh, because refreshLastEntries chooses
		// between steps and activity from them.
		googleConnected = prefs.getBoolean("isGoogleConnected", false);
		briratecConnected = prefs.getBoolean("isBriratecConnected", false);
		boolean isCaregiver = prefs.getBoolean("isCaregiver", false);

        // Caregivers never sync. Otherwise connectGoogle either requests permissions or loads the
        // history, and that load ends in its own refresh.
        if (googleConnected && !isCaregiver) {
            connectGoogle();


        } else {
            refreshLastEntries();
        }
	}
    @Override
    public void onResume() {

        super.onResume();

        // Clearing the flag here re-enables the new-entry buttons whenever the screen comes back.
        navigating = false;

        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        // The default of true makes the first resume ever show the first-time layout. Both
        // branches then store false, so later resumes show the default layout unless something
        // else sets the flag again.
        boolean skipped = getSharedPreferences("SkippedTour", MODE_PRIVATE).getBoolean("hasSkipped", true);
        try {
            if (skipped) {
                firstTimeScroll.setVisibility(View.VISIBLE);
                defaultLayout.setVisibility(View.INVISIBLE);
                // Clearing the shared list also empties the adapter, which is then told to redraw.
                patientImages.clear();
                if (imageAdapter != null) {
                    imageAdapter.notifyDataSetInvalidated();
                    imageAdapter.notifyDataSetChanged();
                }
                prefs = getSharedPreferences("SkippedTour", MODE_PRIVATE);
                prefsEditor = prefs.edit();
                prefsEditor.putBoolean("hasSkipped", false);
                editor = prefsEditor;
            } else {
                firstTimeScroll.setVisibility(View.INVISIBLE);
                defaultLayout.setVisibility(View.VISIBLE);
                prefs = getSharedPreferences("SkippedTour", MODE_PRIVATE);
                editor = prefs.edit();
                editor.putBoolean("hasSkipped", false);
            }
            editor.apply();


            // Consumes the app-update flag set in onCreate, so the forced layout appears only
            // once.
            if (appUpdated) {
                appUpdated = false;
                firstTimeScroll.setVisibility(View.VISIBLE);
                defaultLayout.setVisibility(View.INVISIBLE);
            }

            // refreshLastEntries sets these labels only when rows exist, so they are reset first
            // to show "no entries" when nothing is found.
            lastBleedTimeText.setText("");
            lastBleedLocationText.setText(R.string.no_entries);
            lastInfusionTimeText.setText("");
            lastInfusionTypeText.setText(R.string.no_entries);
            refreshLastEntries();
            DatabaseHelper db = new DatabaseHelper(getApplicationContext());
            db.openDb();
            // Supply values arrive as strings or integers, and missing values fall back to
            // defaults: amountLeft 0, notify level 100, monitoring and acknowledgement 0. A stored
            // -1 counts as unset.
            ContentValues fSupply = db.getFactorSupply(SessionManager.getInstance().getPatient().getPatientId());
            db.closeDb();
            if (fSupply != null) {
                if (fSupply.size() > 0) {
                    int amountLeft = 0, notifyLvl = 0,
                            isMonitoring = 0, alertFlag = 0;

                        if (fSupply.get("amountLeft") != null)
                            amountLeft = Integer.parseInt(fSupply.get("amountLeft").toString());

                        notifyLvl = 100;
                        if (fSupply.get("orderReminder") != null)
                            notifyLvl = Integer.parseInt(fSupply.get("orderReminder").toString());

                        if (fSupply.get("isSupplyMonitoring") != null
                                && fSupply.getAsInteger("isSupplyMonitoring") != -1)
                            isMonitoring = fSupply
                                    .getAsInteger("isSupplyMonitoring");

                        if (fSupply.get("isOKClicked") != null
                                && fSupply.getAsInteger("isOKClicked") != -1)
                            alertFlag = fSupply.getAsInteger("isOKClicked");

                        // The && operators bind tighter than ||, so the alert needs monitoring on,
                        // no acknowledgement, and either zero supply or supply at or below the
                        // notify level. For example, 80 left with a level of 100 alerts with 80,
                        // while 150 left does not. A non-numeric value makes parseInt throw into
                        // the catch below, and the check is skipped.
                        if (amountLeft == 0 && isMonitoring==1
                                && alertFlag==0 || notifyLvl >= amountLeft && isMonitoring==1
                                && alertFlag==0) {
                            showLowSupplyAlert(amountLeft);

                        }
                    }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pending flag across recreation, so onCreate can restore it.
		outState.putBoolean(AUTH_PENDING, authStatePending);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences prefs = LoggingHome.this.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// Refreshed here so that the value read in the next onResume refresh matches the stored
		// preference.
		googleConnected = prefs.getBoolean("isGoogleConnected", false);

	}

	@Override
	public void onRemovalRequested() {
		showDialog(false);
	}

    /**
     * Shows the newest entry of each kind for the session patient. Each query joins
     * PatientAttribute to an entry table, and a scan keeps the row with the largest time value.
     * Because the comparison is strictly greater, an earlier row wins a tie. A row is taken only
     * if its time is above 0. Labels for bleeds and infusions change only when rows exist.
     */
    void refreshLastEntries() {

		String patientID = SessionManager.getInstance().getPatient().getPatientId();
		
		db = new DatabaseHelper(getApplicationContext());
		db.openDb();
		
		String query = "select * from PatientAttribute pa ,"+"bleed b "
				+"where"
				+" pa._id=b.patientAttributeID"
				+" and "
				+"pa.patientID = "+patientID;
		Cursor c = db.rawQuery(query);
		BleedRecord recentBleed = new BleedRecord();
		long bleedstime=0;
		
		String stampdate;
		 if (c.moveToFirst()) {
			 do {
				 if(c.getLong(c.getColumnIndex("timestamp"))>bleedstime){
					 bleedstime=c.getLong(c.getColumnIndex("timestamp"));
					 recentBleed.setId(c.getString(c
								.getColumnIndex("_id")));
					 recentBleed.setImage(c.getString(c.getColumnIndex("image")));
						recentBleed
								.setLocation(c.getString(c
										.getColumnIndex("location")));
						recentBleed
								.setPainScale(c.getString(c.getColumnIndex("painScale")));
						recentBleed.setPatientAttributeId(c.getString(c
								.getColumnIndex("patientAttributeID")));
						
						recentBleed.setSeverity(c
								.getString(c
										.getColumnIndex("severity")));
						recentBleed.setThumbnail(c.getString(c
								.getColumnIndex("thumbnail")));
				 }

		} while (c.moveToNext());
			 // The age shown is the current time minus the newest bleed timestamp, formatted by
			 // formatTimeAgo.
			 stampdate=formatTimeAgo(System.currentTimeMillis()-bleedstime);
			 lastBleedTimeText.setText(" "+stampdate);
			 // An empty location or the placeholder "select" or "Select" shows the no-location
			 // string instead. matches treats these as whole-string patterns.
			 if(recentBleed.getLocation().matches("") || 
						recentBleed.getLocation().matches("select") || 
						recentBleed.getLocation().matches("Select"))
				{
					lastBleedLocationText.setText(R.string.no_bleed_location_enterd);
				} else
				{
					lastBleedLocationText.setText(recentBleed.getLocationText(true));
				}
			 
		 }

		 c.close();
		
		
		
		query = "select * from PatientAttribute pa ,"+"infusion b "
				+"where"
				+" pa._id=b.patientAttributeID and "
				+"pa.patientID= "+patientID;
		 c = db.rawQuery(query);
		 lastInfusion = new InfusionRecord();
		 long infSavedate=0;
		if (c.moveToFirst()) {
			 hasInfusion = 1;
			 do {
				 if(c.getLong(c.getColumnIndex("timestamp"))>infSavedate){
					 infSavedate=c.getLong(c.getColumnIndex("timestamp"));
					 lastInfusion.setId(c.getString(c
								.getColumnIndex("_id")));
					 lastInfusion.setInjectionLocation(c.getString(c
									.getColumnIndex("injectionLocation")));

					 lastInfusion.setPatientAttributeId(c.getString(c.getColumnIndex("patientAttributeID")));
					 lastInfusion.setTimestamp(c.getLong(c
								.getColumnIndex("timestamp")));
					 lastInfusion.setTotalInfusionIU(c.getLong(c.getColumnIndex("totalInfusionIU")));

					 lastInfusion.setTreatment(c
									.getString(c
											.getColumnIndex("treatment")));

					 lastInfusion.setTreatmentCustomString(c.getString(c
									.getColumnIndex("treatmentCustomString")));

					 lastInfusion.setInfusionFactor(c.getString(c
								.getColumnIndex("infusionFactor")));
					 lastInfusion.setBodyPosition(c.getString(c
								.getColumnIndex("bodyPosition")));
					 lastInfusion.setBodyType(c.getString(c
								.getColumnIndex("bodyType")));
					 lastInfusion.setCoordinates(c.getString(c
								.getColumnIndex("coOrdinates"))); 
				 		}

		} while (c.moveToNext());
			 lastInfusionTimeText.setText(" "+formatTimeAgo(System.currentTimeMillis()-infSavedate));
			 // An empty treatment or the same placeholder words show the no-treatment string
			 // instead of the raw treatment value.
			 if(lastInfusion.getTreatment().matches("") || 
						lastInfusion.getTreatment().matches("select") || 
						lastInfusion.getTreatment().matches("Select"))
				{
					lastInfusionTypeText.setText(R.string.no_treatment_type_enterd);
				} else
				{
					lastInfusionTypeText.setText(lastInfusion.getTreatment());
				}
			 
		 }else{
			 hasInfusion = 0;
		 }
		c.close();

		SharedPreferences prefs = this.getSharedPreferences("prefs", Context.MODE_PRIVATE);

		boolean isCaregiver = prefs.getBoolean("isCaregiver", false);

		String role = "Patient";

		// The role decides the activity query below and the display choice further down.
		if (isCaregiver) {
			role = "CareGiver";
		}

        try {
            if (role.equalsIgnoreCase("Patient")) {
                query = "select * from PatientAttribute pa, " +
                        "Activity activity where pa._id=activity.patientAttributeID and pa.patientID= " + patientID + "   order by pa.date ASC";

            } else {
                // Caregivers see only activities whose EntryType is 'offline'. The SQL ordering is
                // by date, but the loop still chooses by EndTime.
                query = "select * from PatientAttribute pa, " +
                        "Activity activity where pa._id=activity.patientAttributeID and pa.patientID= " + patientID + " and EntryType='offline' order by pa.date ASC";
            }
            c = db.rawQuery(query);
            ActivityRecord recentActivity = new ActivityRecord();
            long actSavedate = 0;
            if (c.moveToFirst()) {
                do {
                    if (c.getLong(c.getColumnIndex("EndTime")) > actSavedate) {
                        actSavedate = c.getLong(c.getColumnIndex("EndTime"));
                        recentActivity.setId(c.getString(c.getColumnIndex("_id")));
                        recentActivity.setActivityName(c.getString(c.getColumnIndex("ActivityName")));
                        recentActivity.setPatientAttributeId(c.getString(c.getColumnIndex("patientAttributeID")));
                    }

                } while (c.moveToNext());
            }
            c.close();

            // Steps rows are not filtered by role. For caregivers they are read but never shown.
            query = "select * from PatientAttribute pa, " +
                    "StepsActivity activity where pa._id=activity.patientAttributeID and pa.patientID= " + patientID;
            Cursor stepsCursor = db.rawQuery(query);

            StepsActivity stepActivity = new StepsActivity();
            long stepSaveDate = 0;

            if (stepsCursor.moveToFirst()) {
                do {
                    if (stepsCursor.getLong(stepsCursor.getColumnIndex("EndTime")) > stepSaveDate) {
                        stepSaveDate = stepsCursor.getLong(stepsCursor.getColumnIndex("EndTime"));
                        stepActivity.setId(stepsCursor.getString(stepsCursor.getColumnIndex("_id")));
                        stepActivity.setActivityName(stepsCursor.getString(stepsCursor.getColumnIndex("ActivityName")));
                        stepActivity.setPatientAttributeId(stepsCursor.getString(stepsCursor.getColumnIndex("patientAttributeID")));
                        stepActivity.setSteps(stepsCursor.getString(stepsCursor.getColumnIndex("Steps")));
                    }

                } while (stepsCursor.moveToNext());
            }
            stepsCursor.close();

            // With no activity or steps at all, the label shows "no entries". Caregivers always
            // see the newest activity. A patient with Google or the other device connected and at
            // least one steps row sees the newest step count, for example "1200 Steps". Everyone
            // else sees the newest activity's display name.
            if (actSavedate == 0 && stepSaveDate == 0) {
                lastActivityTimeText.setText("");
                lastActivityLocationText.setText(R.string.no_entries);
            } else if (role.equalsIgnoreCase("CareGiver")) {
                lastActivityTimeText.setText(" " + formatTimeAgo(System.currentTimeMillis() - actSavedate));
                lastActivityLocationText.setText(SessionManager.getActivityDisplayName(recentActivity.getActivityName()));
            } else if ((googleConnected || briratecConnected) && stepSaveDate != 0) {

                lastActivityTimeText.setText(" " + formatTimeAgo(System.currentTimeMillis() - stepSaveDate));
                lastActivityLocationText.setText(stepActivity.getSteps() + " Steps");
            } else {
                lastActivityTimeText.setText(" " + formatTimeAgo(System.currentTimeMillis() - actSavedate));
                lastActivityLocationText.setText(SessionManager.getActivityDisplayName(recentActivity.getActivityName()));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }


		db.closeDb();

	}
	@Override
	public void onReClick(){
		// Only the first reclick switches to the default layout and may show the no-network
		// message. The listener on the parent's tab host is cleared on every call.
		if(!tabReclickHandled){
			firstTimeScroll.setVisibility(View.GONE);
			defaultLayout.setVisibility(View.VISIBLE);
			if(!ConnectionStatusStore.isConnected(this)){
				Logger.showNoNetworkMessage(this);
			}
			tabReclickHandled = true;
		}
		((NavigationActivity)getParent()).getTabHost().clearReClickListener();
	}
		
	public void showLowSupplyAlert(int amountLeft) {
			// The threshold text is filled in with the remaining amount. Zero supply uses a
			// separate message instead.
			String thAlertMsg = String.format(getResources().getString(R.string.threshold_factor_alert_text), amountLeft);
			// build alert dialog
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dialogBuilder.setTitle(getString(R.string.low_factor_supply));
			// The dialog cannot be dismissed without choosing a button.
			dialogBuilder.setCancelable(false);
			if (amountLeft == 0) {
				dialogBuilder.setMessage(getString(R.string.no_more_factor_alert_text));
			} else {
                dialogBuilder.setMessage(thAlertMsg);
            }
			// three dialog buttons - positive, negative and neutral
			dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					db.openDb();
					db.setSupplyAlertAcknowledged(SessionManager.getInstance().getPatient().getPatientId());
					db.closeDb();
					dialog.dismiss();
				}
			});
			dialogBuilder.setNegativeButton(getString(R.string.remind_me_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					scheduleReminder();
					db.openDb();
					db.setSupplyAlertAcknowledged(SessionManager.getInstance().getPatient().getPatientId());
					db.closeDb();
					dialog.dismiss();
				}
			});
			// This button opens the factor supply screen without calling
			// setSupplyAlertAcknowledged.
			dialogBuilder.setNeutralButton(getString(R.string.view_factor_supply), (dialog, id) -> openFactorSupply(dialog, id));
			// get the alert dialogue and show it
			AlertDialog alert = dialogBuilder.create();
			alert.show();
	}

    /**
     * Shows a reminder titled alert with an empty message. Its OK button ends this activity.
     */
    public void showReminderAlert() {
		// build alert dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.reminder);
		dialogBuilder.setMessage("");
		dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> finishActivity(dialog, which));

		dialogBuilder.show();
	}

}
