/*
 * Shows the current session user's reminders as an upcoming list and a past list, draws a
 * factor-supply gauge, and keeps AlarmManager alarms registered for upcoming reminders. When
 * AgeTracker holds a pending alarm id, onCreate reads that reminder and every reminder at the same
 * date and time, moves repeating ones forward by their repeat days, and shows dialog 0 listing
 * them. Each onResume schedules the gauge for the next layout pass and, unless a load is running,
 * starts ReminderLoaderTask. Its background step, loadReminders, refills the two static lists, and
 * onPostExecute then binds them to fresh adapters. The static scheduleAlarm and
 * rescheduleAllAlarms do the same alarm set-up without an activity instance.
 */
package com.pelletix.hemo.reminder;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import database.DatabaseHelper;

import model.PatientProfile;

import com.pelletix.hemo.R;
import com.pelletix.hemo.logging.EditFactorSupply;
import com.pelletix.hemo.logging.EditTotalSupply;
import com.pelletix.hemo.profile.NavigationActivity;

import helpers.AgeTracker;
import util.FileUtils;
import j4.Logger;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import common.BaseActivity;
import core.PatientLoader;
import core.SessionManager;

/**
 * Acts as the click listener for the add-reminder button, the enter-supply button and the
 * edit-supply link, and as the item-click listener for both lists; onItemClick tells the two lists
 * apart by the parent view id.
 */
public class RemainderActivity extends BaseActivity implements OnClickListener, OnItemClickListener{

	 /**
	  * Rows of the upcoming list, kept sorted earliest first. Each map holds title, subTitle,
	  * remId and image. The list is static, so it outlives this instance and is shared with the
	  * long-click listeners. loadReminders clears and refills it on a background thread.
	  */
	 static List<Map<String, Object>> futureReminders = new ArrayList<Map<String, Object>>();
	 /**
	  * Rows of the past list, built like the upcoming rows but kept sorted newest first.
	  */
	 static List<Map<String, Object>> pastReminders = new ArrayList<Map<String, Object>>();
	 
	 /**
	  * Reused by onCreate, loadReminders, openReminderEditor and confirmDelete. confirmDelete
	  * opens it without creating a new helper, so it depends on one of the others having assigned
	  * it first.
	  */
	 private DatabaseHelper database;
	 private ListView futureListView = null;
	 private ListView pastListView;
	 RelativeLayout contentLayout;
	 private RelativeLayout emptyStateLayout;
	 private TextView pastReminderLabel;
	 private View lineAboveText, lineBelowText;
	 private Typeface robotoTypeface;
	 /**
	  * Recomputed in every onResume from the launching intent. When true, the loader task skips
	  * the database and binds whatever the static lists already hold.
	  */
	 private boolean comeFromService=false;
	 /**
	  * Filled in onCreate in the same order as reminderTypeNames, so index z of a matched type
	  * name picks its icon; index 3 is the fallback icon.
	  */
	 private ArrayList<Integer> reminderIcons=new ArrayList<Integer>();
	 /**
	  * Compared with the Remind_type column to choose an icon. Index 3 doubles as the fallback
	  * when no name matches.
	  */
	 private String[] reminderTypeNames=new String[]{"Infusion","Doctor Appointment", "Reorder Factor","Other"};
	 
	 /**
	  * openReminderEditor appends the eight leading columns of each row it reads here.
	  */
	 private List<String[]> reminderRows = new ArrayList<String[]>();
	 /**
	  * Raw rows read by loadReminders: id, type, date, hour, minutes, repeat, alert, then the id
	  * again. It holds every row of the user, past and upcoming, and onClick uses its emptiness to
	  * decide whether to show the notice dialog first.
	  */
	 private List<String[]> futureReminderRows = new ArrayList<String[]>();
	 /**
	  * Instance calendar reused by setAlarm. Each call overwrites the date and time fields, so
	  * nothing carries over between reminders.
	  */
	 private Calendar calendar = Calendar.getInstance();
	 /**
	  * Set to each row's 24-hour hour in loadReminders just before setAlarm is called with it.
	  */
	 private int hour=0;
	 private PendingIntent myPendingIntent;
	 private Intent myIntent;

	 /**
	  * Pending alarm id read from AgeTracker in onCreate; -1 means no alarm is waiting. The
	  * turn-off branch of setAlarm puts it in its intent extra.
	  */
	 public int alarmId=1;
	 /**
	  * Written on the background thread by loadReminders or doInBackground and read in
	  * onPostExecute to choose between the lists and the empty state.
	  */
	 private boolean hasReminders=false;
	 /**
	  * Ids of reminders sorted into the past list; loadReminders clears it first on every load.
	  */
	 private ArrayList<Integer> reminderIds =new ArrayList<Integer>();
	 /**
	  * Percentage of supply left (0 to 100 for normal data), computed in the gauge callback and
	  * read later by the thumb-label layout callback.
	  */
	 private int progressPercent;
	 private int labelWidth;
	 private int thumbWidth;
	 private int progressBarWidth;
	 private ImageView fillImage1;
	 private ImageView fillImage2;
	 private ImageView fillImage3;

	 private ProgressBar supplyProgressBar;
	 private TextView labelAt25Percent;
	 private TextView labelAt50Percent;
	 private TextView labelAt75Percent;
	 private RelativeLayout trackLayout0;
	 private RelativeLayout trackLayout1;
	 private LinearLayout pastReminderLayout;
	 private TextView thumbLabel;
	 private TextView editSupplyLink;
	 private ImageView rxImage;
	 /**
	  * Raw amountLeft text from the latest supply row, shown on the thumb label as "<value> IU".
	  */
	 private String amountLeftText;
	 private SimpleAdapter futureAdapter=null, pastAdapter=null;
	 
	 private ScrollView listScrollView;

	/**
	 * Shared singleton that carries the id of the alarm that launched this screen. onCreate reads
	 * it and then resets it to -1 so the dialog is not shown again.
	 */
	private AgeTracker reminderSettings = AgeTracker.getInstance();
	/**
	 * reminderTypes and reminderUserIds are parallel lists filled in onCreate. onCreateDialog
	 * walks them with one shared index.
	 */
	private ArrayList<String> reminderTypes=null;
	/**
	 * hourText, minuteText and dateText hold the fired reminder's time exactly as read from the
	 * database, with hour and minute unpadded and the hour in 24-hour form.
	 */
	private String hourText="";
	private String minuteText="";
	private String dateText="";

	private ArrayList<String> reminderUserIds=null;

	/**
	 * Created in onCreateDialog and cancelled in onDestroy, so a showing dialog does not outlive
	 * the activity window.
	 */
	private AlertDialog reminderDialog=null;

	private Button enterSupplyButton = null;

	/**
	 * Stops onResume from starting a second loader while one is running. onPostExecute clears it;
	 * confirmDelete starts a loader without checking it.
	 */
	private boolean loadingInProgress = false;

	/**
	 * Shared by both buttons of the notice dialog. Only the positive button opens
	 * ReminderChooseTypeAndDatesActivity; the negative button just lets the dialog close.
	 */
	DialogInterface.OnClickListener noticeDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichDialogButton) {
			if (whichDialogButton == DialogInterface.BUTTON_POSITIVE) {
				Intent myIntent = new Intent(getApplicationContext(),ReminderChooseTypeAndDatesActivity.class);
				startActivity(myIntent);
			} 
		}
	};

	 @Override
	public void onCreate(Bundle savedInstanceState) {
		 // Binds views, handles a pending alarm and sets up the list listeners. Loading the lists
		 // waits for onResume, which runs after this.
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.mainreminder);
		 try{
			 // Loads the bundled font asset once; it is reused for the no-reminder text, the
			 // supply button and the gauge labels.
			 robotoTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
		     "fonts/Roboto-Regular.ttf");

			 pastReminderLabel=(TextView) findViewById(R.id.pastreminderlabel);
			 lineAboveText = findViewById(R.id.line_above_text);
			 lineBelowText = findViewById(R.id.line_below_text);
			 TextView noReminderLabel = (TextView) findViewById(R.id.Remindertext);
			 noReminderLabel.setTypeface(robotoTypeface);
			 noReminderLabel.setText(Html.fromHtml(getString(R.string.reminder_no_item)));
			 pastListView=(ListView) this.findViewById(R.id.listView_pastrem);
			 TextView addReminderButton=(TextView) findViewById(R.id.btn_add_reminder);
			 addReminderButton.setOnClickListener(this);
			 emptyStateLayout =  (RelativeLayout) findViewById(R.id.current_track2);
			 
			 contentLayout =  (RelativeLayout) findViewById(R.id.current_track3);



			 // Neither adapter is attached to a list here. onPostExecute builds new adapters on
			 // the static lists and attaches those.
			 futureAdapter = new SimpleAdapter(getApplicationContext(), futureReminders, hour,
					 reminderTypeNames, new int[]{R.id.Reminderlisttext,R.id.Remindertypetext,R.id.imageView1});
			 pastAdapter = new SimpleAdapter(getApplicationContext(), futureReminders, hour,
					 reminderTypeNames, new int[]{R.id.Reminderlisttext,R.id.Remindertypetext,R.id.imageView1});
			 

			 
			 // A value other than -1 means this screen was opened for a fired alarm.
			 alarmId=reminderSettings.getAlarmId();

		     rxImage=(ImageView) findViewById(R.id.iv_rx);
			 enterSupplyButton = (Button) findViewById(R.id.enter_factor_supply_btn);
			 enterSupplyButton.setText(R.string.edit_profile_enter_factor_supply_button_title);
			 enterSupplyButton.setTypeface(robotoTypeface);
			 enterSupplyButton.setOnClickListener(this);
			 editSupplyLink=(TextView) findViewById(R.id.tv_edit_factor_supply);
			 editSupplyLink.setOnClickListener(this);
			 trackLayout0=(RelativeLayout) findViewById(R.id.rl_current_track0);
			 trackLayout1=(RelativeLayout) findViewById(R.id.rl_current_track1);
			 thumbLabel=(TextView) findViewById(R.id.tv_thumb);
			 supplyProgressBar=(ProgressBar)findViewById(R.id.progressBar1);
			 labelAt25Percent=(TextView) findViewById(R.id.tv_25);
			 labelAt50Percent=(TextView) findViewById(R.id.tv_50);
			 labelAt75Percent=(TextView) findViewById(R.id.tv_75);
			 fillImage1=(ImageView) findViewById(R.id.iv_fill1);
			 fillImage2=(ImageView) findViewById(R.id.iv_fill2);
			 fillImage3=(ImageView) findViewById(R.id.iv_fill3);
			 pastReminderLayout= (LinearLayout) findViewById(R.id.ll_for_past_reminder);
			 listScrollView= (ScrollView) findViewById(R.id.sv_for_two_lists);
			 if(alarmId != -1){
				 //get Reminder for this Alarm id
				 try{
					 // Only the hour, minutes and Date columns of the fired reminder are used.
					 // They become the key for finding every reminder due at the same moment.
					 String selectQuery="select remind_type,hour,minutes,Date,Repeat,userId from Reminder where _id="+alarmId+";";
					 database = new DatabaseHelper(this);
					 database.openDatabase();
					 Cursor cursor =database.select(selectQuery);

					 // With no matching row, the else branch closes the cursor and database and no
					 // dialog is shown.
					 if (cursor.getCount() != 0){
						 if (cursor.moveToFirst()) {
							 // If several rows matched, the values of the last row remain.
							 do {
								 hourText=""+cursor.getInt(1);
								 minuteText=""+cursor.getInt(2);
								 dateText=""+cursor.getString(3);
							 } while (cursor.moveToNext());

						 }
						cursor.close();

					 // New lists for this alarm, so the dialog lists only the reminders found
					 // below.
					 reminderTypes=new ArrayList<String>();
					 reminderUserIds=new ArrayList<String>();
					 ArrayList<Integer> repeatIntervals=new ArrayList<Integer>();
					 ArrayList<Integer> sameTimeIds=new ArrayList<Integer>();
					 //Find all reminders for the matching date, hour, minutes
					 String selectSameTimeReminders="select _id, remind_type,hour,minutes,Date,Repeat,userId from Reminder where Date ='"+dateText+
							 "' AND hour="+hourText+" AND minutes="+minuteText+";";
					 // Matches by date, hour and minute only, with no user filter, so reminders of
					 // every patient due at that moment are collected. The fired reminder is one
					 // of them.
					 cursor =database.select(selectSameTimeReminders);
					 if (cursor.moveToFirst()) {
						 do {
							 sameTimeIds.add(cursor.getInt(0));
							 reminderTypes.add(cursor.getString(1));
							 hourText=""+cursor.getInt(2);
							 minuteText=""+cursor.getInt(3);
							 dateText=""+cursor.getString(4);
							 repeatIntervals.add(cursor.getInt(5));
							 reminderUserIds.add(cursor.getString(6));
						 } while (cursor.moveToNext());

					 }
					 cursor.close();
					  database.closeDatabase();

					  // repeatIntervals and sameTimeIds are filled in the same cursor order, so
					  // index selects the id that belongs to each repeat value.
					  int index=0;
					  // repeatIntervals and sameTimeIds are filled in the same order, so
					  // index points into both lists.
					  for(Integer repeat: repeatIntervals){

						  // repeat is a day count; a nonzero value moves this reminder's stored
						  // date forward by that many days.
						  if(repeat!=0){ //we need to reschedule the reminder
							  String amPm="am";
							  SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");

							  Calendar nextReminderTime=Calendar.getInstance();

							  int hourInt=Integer.parseInt(hourText); // hour in 24 hours format
							  if ( hourInt > 12) {
							      hourInt -= 12;
							      amPm = "pm";
							  }
							  else if (hourInt == 12 && Integer.parseInt(minuteText)>=0){
							      hourInt = 12;
							      amPm = "pm";
							  }
							  // Builds "date hh:mm am/pm". Only the date part of the result is
							  // kept further down, so the hour conversion does not change the
							  // stored date.
							  String dateTime=dateText+" "+((hourInt < 10)?"0"+hourInt:hourInt)+":"+((Integer.parseInt(minuteText)<10)?
									  "0"+Integer.parseInt(minuteText):Integer.parseInt(minuteText))+" "+amPm;

							  // DateFormat.parse(String) stops after the HH:mm fields and leaves
							  // the trailing am/pm text unread. This sets the calendar to the
							  // stored date.
							  nextReminderTime.setTime(dateFormat.parse(dateTime));

							  // Calendar carries the day overflow into month and year, so adding 7
							  // to the last day of a month lands in the next month.
							  nextReminderTime.add(Calendar.DATE,repeat);
							  SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
							  // The new value is written back in the same MM/dd/yyyy form the
							  // queries compare against.
							  dateTime=sdf.format(nextReminderTime.getTime());

							  //update the date
							  database = new DatabaseHelper(this);
					    	     database.openDatabase();
							  // Updates only the row at this index; the other same-time reminders
							  // keep their own dates unless they also repeat.
							  database.updateReminderDate(sameTimeIds.get(index), dateTime);
							  database.closeDatabase();


						  }
						  index++;

					  }
				 // Activity.showDialog calls onCreateDialog(0) the first time this id is shown and
				 // then reuses that dialog.
				 showDialog(0);
				 }
				 //else do not alert

				 else
				 {
					 // Empty-result path: releases the cursor and the connection opened above.
					 cursor.close(); 
					 database.closeDatabase();
				 }	 
				 
				 //reset alarmId
				 reminderSettings.setAlarmId(-1);
						 
					
				 }
			 	 catch(Exception ex)
			 	 {
			 		 // A parse or database failure here is logged and onCreate goes on to set up
			 		 // icons and list listeners.
			 		 FileUtils.logException(ex, RemainderActivity.class.getSimpleName());  
				}
			 }
			 
			 // Order must match reminderTypeNames: infusion, appointment, reorder, other. The
			 // fifth icon is never selected by the type loops in loadReminders.
			 reminderIcons.add(R.drawable.infusiondropreminder);
			 reminderIcons.add(R.drawable.appointmentreminder);
			 reminderIcons.add(R.drawable.boxreminder);
			 reminderIcons.add(R.drawable.personreminder);
			 reminderIcons.add(R.drawable.fifth);
			 
				futureListView = (ListView) this.findViewById(R.id.listView2);
			    // The position indexes the static list directly, because onPostExecute builds the
			    // adapter on that same list. Returning true consumes the press, so no item click
			    // follows.
			    futureListView.setOnItemLongClickListener(new OnItemLongClickListener(){
				
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int pos, long id) {
						Map<String, Object> remMap = futureReminders.get(pos);
						String reminderId = remMap.get("remId").toString(); 
						confirmDelete(reminderId,"future");
					    return true;
					}});
			 
			
				 // Same flow for the past list. Passing "past" tells confirmDelete that no alarm
				 // needs cancelling.
				 pastListView.setOnItemLongClickListener(new OnItemLongClickListener(){
				
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int pos, long id) {
						Map<String, Object> remMap = pastReminders.get(pos);
						String reminderId = remMap.get("remId").toString();
					
						confirmDelete(reminderId,"past");
					    return true;
					}});
			
			 }catch (Exception ex) 
			 {
			// Errors while binding views are logged and the activity stays open.
			FileUtils.logException(ex, RemainderActivity.class.getSimpleName()); 
			 }
		 // Records this screen with the logging helper after setup, whether or not it succeeded.
		 Logger.logScreen(this);
	 }
	 
	 
	 
	 
	 
	 @Override
	public void onClick(View v) {
		
		
		Intent myIntent;
		// The enter-supply button opens the total-supply editor in edit mode for the current
		// user's factor, and the edit link opens the supply editor. Any other view is the
		// add-reminder button.
		if(v.equals(enterSupplyButton))
		{
			myIntent = new Intent(getApplicationContext(), EditTotalSupply.class);
			myIntent.putExtra("factor_type", SessionManager.getInstance().getCurrentUser().getFactorName());	
			myIntent.putExtra("isEdit", "1");
			myIntent.putExtra("factorSupplyFlow", true);
		}
		else if(v.equals(editSupplyLink))
		{
			myIntent = new Intent(getApplicationContext(), EditFactorSupply.class);
		}
		else if (futureReminderRows.size() == 0){

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Notice");
			builder.setMessage(R.string.RemainderActivity_rem_feature);
			builder.setPositiveButton("OK", noticeDialogListener)
					.setNegativeButton("Cancel", noticeDialogListener).show();
			
			return;
		}
		
		else
		{
			myIntent = new Intent(getApplicationContext(),ReminderChooseTypeAndDatesActivity.class);
		}
		
		startActivity(myIntent);	
	}
	 
	     @Override
			protected void onDestroy() {
	    	 	// Cancels the alarm dialog if it is still up, before the window is torn down.
	    	 	if(reminderDialog!=null && reminderDialog.isShowing()){
	    	 		reminderDialog.cancel();
	    	 	}
				super.onDestroy();
			}

		
	  @Override
		protected void onResume() {
			// Runs after onCreate and on every return to the screen, so both the gauge and the
			// lists are rebuilt each time.
			super.onResume();
			 
		    // When hosted inside NavigationActivity, its menu is collapsed on each resume.
		    if (this.getParent() instanceof NavigationActivity) {
				 ((NavigationActivity)this.getParent()).collapseMenu(Boolean.FALSE);
			     }
			
			comeFromService=false;
			
			// getIntent returns the intent that started the activity. A "come_from" value of
			// "reminder_service" (any case) makes the loader skip the database.
			Intent receivingIntent=getIntent();
			if(receivingIntent.hasExtra("come_from")){
				String receivedFlag=receivingIntent.getStringExtra("come_from");
				if(receivedFlag.equalsIgnoreCase("reminder_service")){
					comeFromService=true;
				}
			}
			
			// Only registers a layout listener; the gauge is filled on the next layout pass.
			updateSupplyProgress();
			
			
			// Adapters are detached first because the background task clears and refills the
			// static lists those adapters read.
			futureListView.setAdapter(null);
			pastListView.setAdapter(null);
			futureListView.removeAllViewsInLayout();
			pastListView.removeAllViewsInLayout();
			

			// Skips starting a task while one is still running; the running task rebinds the lists
			// when it finishes.
			if(!loadingInProgress){
				loadingInProgress=true;
				new ReminderLoaderTask().execute();
			}
			
	}
	
	
	/**
	 * Registers a one-shot layout listener on the progress bar, because widths are only known
	 * after layout. The callback reads the latest factor supply row and shows one of three states:
	 * the gauge, the empty track for a different factor, or the empty track with the rx image
	 * hidden when no supply is left.
	 */
	private void updateSupplyProgress(){
		ViewTreeObserver observer = supplyProgressBar.getViewTreeObserver();

	    observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

	        @Override
	        public void onGlobalLayout() {

	        	// Database read done on the UI thread inside the layout callback; the connection
	        	// is closed before any view work.
	        	DatabaseHelper myDBHelper = new DatabaseHelper(getApplicationContext());
	        	myDBHelper.openDatabase();
	        	ContentValues latestfactorSupplyRow=myDBHelper.getLatestFactorSupply(SessionManager.getInstance().getCurrentUser().getUserId());	
	        	myDBHelper.closeDatabase();	

	        	// The gauge is shown only when a row exists and amountLeft is above zero.
	        	if(latestfactorSupplyRow!=null && latestfactorSupplyRow.size()>0
	        			&& latestfactorSupplyRow.getAsInteger("amountLeft")>0 )
	        	{
	        		String factorNameFromRow=latestfactorSupplyRow.get("factorName")!=null?latestfactorSupplyRow.get("factorName").toString():"";
	        		// The supply row must be for the factor currently set on the user; otherwise
	        		// the empty track is shown even though supply remains.
	        		if(factorNameFromRow.equals(SessionManager.getInstance().getCurrentUser().getFactorName()))
	        		{
	        			trackLayout0.setVisibility(View.GONE);
	        			trackLayout1.setVisibility(View.VISIBLE);
	        			editSupplyLink.setOnClickListener(RemainderActivity.this);
			        	editSupplyLink.setTextColor(getResources().getColor(R.color.white));

				        	 amountLeftText="0";
				        	 if(latestfactorSupplyRow.get("amountLeft")!=null){
				        	 	amountLeftText=latestfactorSupplyRow.get("amountLeft").toString();
				        	 }
				        	 // Falls back to 100 when the row has no totalSupply value.
				        	 int totalSupply =100;
				        	 if(latestfactorSupplyRow.get("totalSupply")!=null){
				        		 totalSupply=Integer.parseInt(latestfactorSupplyRow.get("totalSupply").toString());
				        	 }

				        	 // Removed before changing layout params, so the layout passes
				        	 // triggered below do not run this callback again.
				        	 supplyProgressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				        	 progressBarWidth = supplyProgressBar.getMeasuredWidth();
				        	 supplyProgressBar.setMax(100);
				        	 // Skipping the division when totalSupply is zero or less avoids a
				        	 // division by zero; progressPercent then keeps its earlier value.
				        	 // Example: amountLeft 750 of 3000 gives 750*100/3000 = 25; integer
				        	 // division makes 1000 of 3000 give 33.
				        	 if(totalSupply>0){
					     		progressPercent=Integer.parseInt(amountLeftText)*100/totalSupply;
				        	 }
				        	 supplyProgressBar.setProgress(progressPercent);

				        	 // Positions the thumb label at the fill point once its own width is
				        	 // measured.
				        	 ViewTreeObserver.OnGlobalLayoutListener change = new ViewTreeObserver.OnGlobalLayoutListener() {

						        	 @Override
						        	  public void onGlobalLayout() {
						        	   thumbWidth = thumbLabel.getMeasuredWidth();
						        	   thumbLabel.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						        	   RelativeLayout.LayoutParams relParams=(RelativeLayout.LayoutParams)thumbLabel.getLayoutParams();

						        	   // Example: a 600 px bar at 25% gives a 150 px left margin.
						        	   // With a 120 px label at 90%, the margin is 540, which is
						        	   // more than 600-120=480, so the mirrored branch anchors the
						        	   // label to the right with rightMargin 600-540=60.
						        	   int thumbLeftMargin=(progressBarWidth*progressPercent/100);
						        	   // Mirror the label when it would run past the right edge of the bar
						        	   if(thumbLeftMargin>(progressBarWidth-thumbWidth)){
						        	    thumbLabel.setBackgroundResource(R.drawable.label_factor_supply_mirror_image);
						        	    thumbLabel.setPadding(10, 10, 10, 20);
						        	    relParams.rightMargin=progressBarWidth-thumbLeftMargin;
						        	    relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						        	   }
						        	   else{
						        	    relParams.leftMargin=thumbLeftMargin;
						        	   }
						        	   thumbLabel.setLayoutParams(relParams);

						        	   thumbLabel.setTypeface(robotoTypeface);
						        	   thumbLabel.setText(String.format("%s IU", amountLeftText));
						        	   thumbLabel.invalidate();
						        	  }
						        	 };

						        	 labelAt25Percent.getViewTreeObserver().addOnGlobalLayoutListener(change);

						        	 change = new ViewTreeObserver.OnGlobalLayoutListener() {

						        	 @Override
						        	  public void onGlobalLayout() {
						        	   labelWidth = labelAt25Percent.getMeasuredWidth();
						        	   labelAt25Percent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						        	   RelativeLayout.LayoutParams relParams=(RelativeLayout.LayoutParams)labelAt25Percent.getLayoutParams();

						        	   // Centres the 25% label under its tick: a 600 px bar and an
						        	   // 80 px label give 150-40 = 110 px.
						        	   int labelLeftMargin=(progressBarWidth*(25)/100)-(labelWidth/2);
						        	   relParams.leftMargin=labelLeftMargin;
						        	   labelAt25Percent.setLayoutParams(relParams);
						        	  }
						        	 };

						        	 labelAt25Percent.getViewTreeObserver().addOnGlobalLayoutListener(change);

						        	 change = new ViewTreeObserver.OnGlobalLayoutListener() {

						        	 @Override
						        	  public void onGlobalLayout() {
						        	   labelWidth = labelAt50Percent.getMeasuredWidth();
						        	   labelAt50Percent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						        	   RelativeLayout.LayoutParams relParams=(RelativeLayout.LayoutParams)labelAt50Percent.getLayoutParams();

						        	   // Same centring at 50%: 600 px bar, 80 px label gives
						        	   // 300-40 = 260 px.
						        	   int labelLeftMargin=(progressBarWidth*(50)/100)-(labelWidth/2);
						        	   relParams.leftMargin=labelLeftMargin;
						        	   labelAt50Percent.setLayoutParams(relParams);
						        	  }
						        	 };

						        	 labelAt50Percent.getViewTreeObserver().addOnGlobalLayoutListener(change);

						        	 change = new ViewTreeObserver.OnGlobalLayoutListener() {

						        	 @Override
						        	  public void onGlobalLayout() {
						        	   labelWidth = labelAt75Percent.getMeasuredWidth();
						        	   labelAt75Percent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						        	   RelativeLayout.LayoutParams relParams=(RelativeLayout.LayoutParams)labelAt75Percent.getLayoutParams();

						        	   // Same centring at 75%: 600 px bar, 80 px label gives
						        	   // 450-40 = 410 px.
						        	   int labelLeftMargin=(progressBarWidth*(75)/100)-(labelWidth/2);
						        	   relParams.leftMargin=labelLeftMargin;
						        	   labelAt75Percent.setLayoutParams(relParams);
						        	  }
						        	 };

						        	 labelAt75Percent.getViewTreeObserver().addOnGlobalLayoutListener(change);

						        	 labelAt25Percent.setTypeface(robotoTypeface);
						        	 labelAt50Percent.setTypeface(robotoTypeface);
						        	 labelAt75Percent.setTypeface(robotoTypeface);


						        	 // Tick labels use integer division: a total of 3000 gives
						        	 // 750, 1500 and 2250; a total of 10 gives 2, 5 and 7.
						        	 labelAt25Percent.setText(String.format("%s IU", String.valueOf((totalSupply/4))));
						        	 labelAt50Percent.setText(String.format("%s IU", String.valueOf((totalSupply/2))));
						        	 labelAt75Percent.setText(String.format("%s IU", String.valueOf((totalSupply*3/4))));

						        	 // Fill markers are placed in a later layout pass, using the
						        	 // bar width measured then.
						        	 positionFillImages();
	        		}
	        		else{
	        			// The supply belongs to another factor, so the gauge is hidden and the
	        			// edit link stops responding.
	        			supplyProgressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        			trackLayout0.setVisibility(View.VISIBLE);
	        			trackLayout1.setVisibility(View.GONE);
	        			editSupplyLink.setOnClickListener(null);
			        	editSupplyLink.setTextColor(Color.WHITE);

	        		}
	        	} else{
	        		// No row or nothing left: the empty track is shown and the rx image is hidden
	        		// as well.
	        		supplyProgressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        		trackLayout0.setVisibility(View.VISIBLE);
	        		trackLayout1.setVisibility(View.GONE);
		        	editSupplyLink.setOnClickListener(null);

		        	editSupplyLink.setTextColor(Color.WHITE);
		        	rxImage.setVisibility(View.GONE);
	        	}
	        }
	       });
	}








	 /**
	  * Waits for a layout pass to read the bar width, then lets each fill image centre itself on
	  * the 25, 50 or 75 percent mark once its own width is known. Example: a 600 px bar and a 40
	  * px image put the second image at 300-20 = 280 px.
	  */
	 private void positionFillImages() {
		  
		  ViewTreeObserver observer = supplyProgressBar.getViewTreeObserver();

		  observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
	  
		  @Override
		  public void onGlobalLayout() {
		   int progressBarWidth = supplyProgressBar.getMeasuredWidth();
		   supplyProgressBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		   fillImage1.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		     int fillWidth1 = fillImage1.getMeasuredWidth();
		     fillImage1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		     RelativeLayout.LayoutParams relParams=(RelativeLayout.LayoutParams)fillImage1.getLayoutParams();
		     relParams.leftMargin=((progressBarWidth*25)/100)-fillWidth1/2;

		     fillImage1.setLayoutParams(relParams);

		    }
		   });

		   fillImage2.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		     int fillWidth2 = fillImage2.getMeasuredWidth();
		     fillImage2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		     RelativeLayout.LayoutParams relParams2=(RelativeLayout.LayoutParams)fillImage2.getLayoutParams();
		     relParams2.leftMargin=((progressBarWidth*50)/100)-fillWidth2/2;

		     fillImage2.setLayoutParams(relParams2);

		    }
		   });

		   fillImage3.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		     int fillWidth3 = fillImage3.getMeasuredWidth();
		     fillImage3.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		     RelativeLayout.LayoutParams relParams=(RelativeLayout.LayoutParams)fillImage3.getLayoutParams();
		     relParams.leftMargin=((progressBarWidth*75)/100)-fillWidth3/2;

		     fillImage3.setLayoutParams(relParams);

		    }
		   });

		  }
		 });

		 }
	 
	    /**
	     * Static version of setAlarm for callers without an activity. When flag is false nothing
	     * is scheduled or cancelled. The trigger is the date plus hour and minute, shifted by
	     * interval minutes, and it repeats every repeatInterval days.
	     */
	    static  void scheduleAlarm(boolean flag,int id, int selectedHour, int selectedMinute,String todaysDate,int interval, int repeatInterval, Context context) {
	    	Calendar calendar = Calendar.getInstance();
	    	PendingIntent myPendingIntent;
			Intent myIntent;
	    	if (flag) {

			  	  //Run the Alarm
			       myIntent = new Intent("com.pelletix.reminders.broadcast.ALARM", null, context, ReminderReceiver.class);
			       AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			       myIntent.putExtra("AlarmID",id);
			       // The request code is the reminder id, so every reminder gets its own
			       // PendingIntent. Scheduling the same id again replaces the earlier alarm, and
			       // confirmDelete rebuilds this same intent to cancel it.
			       myPendingIntent = PendingIntent.getBroadcast(context, id, myIntent, PendingIntent.FLAG_IMMUTABLE);
			       long repeateInMs=0;
			       SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
			       try {
						// After the parse, the later HOUR and AM_PM sets decide the hour. With AM
						// forced, a lenient Calendar counts HOUR from midnight, so a 24-hour value
						// of 14 gives 14:00.
						calendar.setTime(sdf.parse(todaysDate));
						calendar.set(Calendar.HOUR,selectedHour);
			       		calendar.set(Calendar.MINUTE,selectedMinute);
			       		calendar.set(Calendar.SECOND,0);
			       		calendar.set(Calendar.AM_PM,Calendar.AM);
			       		
			       		// interval is in minutes; a negative value moves the trigger earlier, and
			       		// a positive one moves it later.
			       		calendar.add(Calendar.MINUTE, interval);
			       		
			       		// One and seven days fit in int arithmetic (7 days is 604,800,000 ms).
			       		// Thirty and 365 days exceed the int range, so they use long literals. Any
			       		// other value, including 0, leaves the repeat at 0 ms.
			       		if(repeatInterval==1||repeatInterval==7)
			       		{   
			       			repeateInMs=repeatInterval*24 * 60 * 60 * 1000; 
			       		}
			       		else if(repeatInterval==30)
			       		{
			       			repeateInMs= 30L*24L * 60 * 60 * 1000L; 
			       		}
			       		else if(repeatInterval==365)
			       		{
			       			repeateInMs= 365L*24L * 60 * 60 * 1000L; 
			       		}
						
					} catch (ParseException e) {
						e.printStackTrace();
					}
			      
			       // Only triggers at or after now are registered, so a repeating reminder whose
			       // stored time has passed gets no alarm here. RTC alarms do not wake a sleeping
			       // device.
			       if ((System.currentTimeMillis()) <= calendar.getTimeInMillis()) {
			    	   alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
	                           repeateInMs, myPendingIntent);
			       }
			        
			        // Each call overwrites these keys, so they hold the time of the last reminder
			        // scheduled.
			        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			        SharedPreferences.Editor editor = settings.edit();
			        editor.putBoolean("ALARM_ENABLED",true);
			        editor.putInt("ALARM_HOUR",selectedHour); // Reminder time
			        editor.putInt("ALARM_MIN",selectedMinute);
			        editor.apply();
			        
			        
			     }
	    }

	/**
	 * Re-registers an alarm for every reminder row of the current user, past or not; scheduleAlarm
	 * then drops triggers that are already past. Columns are read in the order id, type, date,
	 * hour, minutes, repeat, alert.
	 */
	public static void rescheduleAllAlarms(Context context){

		DatabaseHelper database = new DatabaseHelper(context);
		String selectQuery;
		database.openDatabase();
		List<String[]> reminderRows=new ArrayList<String[]>();

		
    	selectQuery= "select _id, Remind_type, Date,Hour, Minutes, Repeat, Alert  from Reminder where userId="+ SessionManager.getInstance().getCurrentUser().getUserId();
        Cursor cursor = database.query(selectQuery);
    	if(cursor.getCount() != 0){
    			 
    			 if (cursor.moveToFirst()) {
    				 do {
    					
    					  reminderRows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2),
          	    				cursor.getString(3), cursor.getString(4),cursor.getString(5),cursor.getString(6)});
      						
    					
    				 } while (cursor.moveToNext());
    			 }
    		
    	 cursor.close();
    	}
    	 // The connection is closed before scheduling, so scheduleAlarm runs with the rows already
    	 // copied into memory.
    	 database.closeDatabase();

		for(int i=0; i< reminderRows.size();i++)
		{
			String[] futureRow = reminderRows.get(i);

			String id = futureRow[0];
			String selHourText = futureRow[3];
			String selMinuteText = futureRow[4];
			// A null or non-numeric value makes parseInt throw; nothing here catches it, so the
			// remaining rows are not scheduled and the exception reaches the caller.
			int selMinute = Integer.parseInt(selMinuteText);
			String remindDate = futureRow[2];
			String repeatIntervalText = futureRow[5];
			String alertIntervalText = futureRow[6];
			int repeat  = Integer.parseInt(repeatIntervalText);

			int selHour = Integer.parseInt(selHourText);
			int alarmIdInt = Integer.parseInt(id);
			int alertIntervalInt = Integer.parseInt(alertIntervalText);
			scheduleAlarm(true, alarmIdInt, selHour, selMinute, remindDate,
					alertIntervalInt, repeat, context);
		}
	}
	    
	  // Returns true when the reminder time is now or later
	  public static boolean isReminderUpcoming(String todaysDate, String hour, String minutes){
	    	
	    	// Seconds are zeroed, so a reminder in the current minute still counts as upcoming.
	    	// Single-digit hour or minute text such as "9:5" parses as 09:05, and a parse failure
	    	// falls through to return true.
	    	Calendar cal = Calendar.getInstance();
			cal.set(Calendar.SECOND,0); 
			String remindTime=hour+":"+minutes;
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			try {
				Date reminderTime = dateFormat.parse(todaysDate+" "+remindTime);
				
				 if(reminderTime.before(cal.getTime()))
				 {
					 return false;
				 }else
					 return true;
				 
			    
			}catch(ParseException ex){
				ex.printStackTrace();
				FileUtils.logException(ex, RemainderActivity.class.getSimpleName());
	    }
			
		return true;
	  }
	
	    
	 /**
	  * Instance version of scheduleAlarm that keeps its intent, pending intent and calendar in
	  * fields. With flag false it cancels instead. Exceptions are logged, and the method returns
	  * true whenever it returns.
	  */
	 public boolean setAlarm(boolean flag,int id, int selectedHour, int selectedMinute,String todaysDate,int interval, int repeatInterval) {
	   
	     try{
	     if (flag) {

		  	  //Run the Alarm
	    	 
	       myIntent = new Intent(this, ReminderReceiver.class);
	       // Action plus explicit receiver gives an intent that matches the one built by
	       // scheduleAlarm and confirmDelete, which is what lets those calls replace or cancel the
	       // alarm.
	       myIntent.setAction("com.pelletix.reminders.broadcast.ALARM");
	       AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	       myIntent.putExtra("AlarmID",id);
	       myPendingIntent = PendingIntent.getBroadcast(this, id, myIntent, PendingIntent.FLAG_IMMUTABLE);
	      
	       long repeateInMs=0;
	       SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	       try {
				calendar.setTime(sdf.parse(todaysDate));
				calendar.set(Calendar.HOUR,selectedHour);
	       		calendar.set(Calendar.MINUTE,selectedMinute);
	       		calendar.set(Calendar.SECOND,0);
	       		calendar.set(Calendar.AM_PM,Calendar.AM);
	       		
	       		// Alert minutes shift the trigger the same way as in scheduleAlarm.
	       		calendar.add(Calendar.MINUTE, interval);
	       		
	       		if(repeatInterval==1 || repeatInterval==7)
	       		{   
	       			repeateInMs=repeatInterval*24 * 60 * 60 * 1000; 
	       		}
	       		else if(repeatInterval==30)
	       		{
	       			repeateInMs= 30L*24L * 60 * 60 * 1000L; 
	       		}
	       		else if(repeatInterval==365)
	       		{
	       			repeateInMs= 365L*24L * 60 * 60 * 1000L; 
	       		}
				
			} catch (ParseException e) {
				FileUtils.logException(e, RemainderActivity.class.getSimpleName());
				
			} 
	      
	       // Past triggers are skipped, so loadReminders re-registering a repeating reminder with
	       // an old date schedules nothing.
	       if ((System.currentTimeMillis()) <= calendar.getTimeInMillis()) {
	    	   alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                           repeateInMs, myPendingIntent);
	       }
	        
	        SharedPreferences settings = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("ALARM_ENABLED",true);
	        editor.putInt("ALARM_HOUR",selectedHour); // Reminder time
	        editor.putInt("ALARM_MIN",selectedMinute);
	        editor.apply();
	        
	        
	     }
	     else{ // turn alarm off
	    	    //Stop the Alarm
				
	    	    Intent cancelIntent = new Intent("com.hemo.broadcast.ALARM");
				// Turn-off path: builds a broadcast PendingIntent with request code 0, cancels it
				// with AlarmManager and then clears ALARM_ENABLED.
				cancelIntent.putExtra("AlarmID",alarmId);
	    	    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
	    	    PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
				alarmManager.cancel(pIntent);
				
				SharedPreferences settings = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		        SharedPreferences.Editor editor = settings.edit();
		        editor.putBoolean("ALARM_ENABLED", false);
		        editor.apply();
	 		
			}
	     }catch(Exception ex){FileUtils.logException(ex, RemainderActivity.class.getSimpleName()); }

	       
	        return true;  
				   
}
				    		
	    
	    /**
	     * Loads reminders off the UI thread. onPreExecute shows a non-cancelable progress dialog,
	     * doInBackground calls loadReminders, and onPostExecute dismisses the dialog and binds the
	     * static lists.
	     */
	    public class ReminderLoaderTask extends AsyncTask<Void, Void, Boolean> {

			ProgressDialog progressDialog;
			protected Boolean doInBackground(Void... params) {
	
				// When launched from the reminder service, the database is not read. hasReminders
				// is forced true, so the static lists are shown with whatever an earlier load left
				// in them.
				if(!comeFromService){
					 
					 loadReminders();
				}
				else{
					hasReminders=true;
				}	
				return false;
				
			}
			 /**
			  * Makes a list as tall as all its rows, because both lists sit inside one ScrollView
			  * and would otherwise scroll inside it. Example: three rows of 120 px with a 2 px
			  * divider give 360 + 2*2 = 364 px. The callers in onPostExecute only reach it with a
			  * non-empty list.
			  */
			 void fitListViewHeight( ListView listView) {
				    ListAdapter  mAdapter = listView.getAdapter();
				    if (mAdapter == null) {
				        return;
				    }
				    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

				    int totalHeight = 0;
				    View view = null;
				    for (int i = 0; i < mAdapter.getCount(); i++) {
				        view = mAdapter.getView(i, null, listView);
				        // Only the first row gets width-bounded params. Rows are measured with
				        // unspecified specs (0, 0), so each reports its natural height.
				        if (i == 0 && view instanceof ViewGroup){
				            view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
				        }
				        view.measure(0, 0);
				        totalHeight += view.getMeasuredHeight();
				    }
				    ViewGroup.LayoutParams params = listView.getLayoutParams();
				    params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
				    listView.setLayoutParams(params);
				    listView.requestLayout();
				}
			
			/**
			 * Runs on the UI thread after loadReminders has filled the static lists.
			 */
			protected void onPostExecute(final Boolean success) {
				super.onPostExecute(success);
				
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				
	        	
	        	// hasReminders reflects whether the user has any row at all, so a user whose
	        	// reminders are all past still sees the list area.
	        	if(hasReminders){
	        		emptyStateLayout.setVisibility(View.GONE);
	        		listScrollView.setVisibility(View.VISIBLE);
	        		contentLayout.setVisibility(View.VISIBLE);

	        	}
	        	else{
	        		emptyStateLayout.setVisibility(View.VISIBLE);
	        		listScrollView.setVisibility(View.GONE);
	        		contentLayout.setVisibility(View.GONE);
	        	}



	        	if(hasReminders)
	        	{
	        		// New adapters over the static lists on every load, mapping title, subTitle
	        		// and image to the row's two texts and icon.
	        		futureAdapter=null;
	        		futureAdapter = new SimpleAdapter(getApplicationContext(), futureReminders, R.layout.reminderslist,
	        				new String[]{"title","subTitle","image"}, new int[]{R.id.Reminderlisttext,R.id.Remindertypetext,R.id.imageView1});
	        		futureListView.setAdapter(futureAdapter);
	        		futureListView.setOnItemClickListener(RemainderActivity.this);


	        		pastAdapter=null;
	            	pastAdapter = new SimpleAdapter(getApplicationContext(), pastReminders, R.layout.reminderslist,
	            				new String[]{"title","subTitle","image"}, new int[]{R.id.Reminderlisttext,R.id.Remindertypetext,R.id.imageView1});
	            	pastListView.setAdapter(pastAdapter);
	            	pastListView.setOnItemClickListener(RemainderActivity.this);
	            	

	            	// Layout cases: with no past rows, the upcoming list takes the space; with no
	            	// upcoming rows, only the past section shows; with sizes equal (at most two
	            	// each) or one apart, both lists are sized to fit; otherwise both are shown
	            	// and fitted.
	            	if ( pastReminders.size() == 0 ) {
	                	  pastReminderLayout.setVisibility(View.GONE);
	                	  pastListView.setVisibility(View.GONE);
	                	  if ( futureReminders.size() != 0 ) {
	                		  fitListViewHeight(futureListView);
	                		  futureListView.setVisibility(View.VISIBLE);
	                		  futureListView.invalidate();
	                		  // The fitted height is replaced by MATCH_PARENT params here, so in
	                		  // this case the upcoming list fills its parent.
	                		  futureListView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	                	  }	
	                	  
	                }
	                else if ( futureReminders.size() == 0 ) {
	                	futureListView.setVisibility(View.GONE);
	                	pastReminderLayout.setVisibility(View.VISIBLE);
	                	lineAboveText.setVisibility(View.VISIBLE);
	                	pastReminderLabel.setVisibility(View.VISIBLE);
	                	lineBelowText.setVisibility(View.VISIBLE);
	                	pastListView.setVisibility(View.VISIBLE);
	                }
	                else if ( (futureReminders.size() <= 2 && pastReminders.size() <=2  && futureReminders.size() == pastReminders.size()) || 
	                		(futureReminders.size() + 1 == pastReminders.size())             || 
	                		(futureReminders.size() == pastReminders.size() + 1) 
	                            ) {
	                	
	                	// getLayoutParams returns the view's own params object, the same one
	                	// fitListViewHeight changes, so setting it back keeps the fitted height.
	                	ViewGroup.LayoutParams params = futureListView.getLayoutParams();
         				
         				fitListViewHeight(futureListView);
         				futureListView.setVisibility(View.VISIBLE);
                		futureListView.setLayoutParams(params);
                		futureListView.requestLayout();

                		
	                	pastReminderLayout.setVisibility(View.VISIBLE);
	                	pastReminderLabel.setVisibility(View.VISIBLE);
	                	pastListView.setVisibility(View.VISIBLE);
	            	    lineAboveText.setVisibility(View.VISIBLE);
	            	    lineBelowText.setVisibility(View.VISIBLE);
	            	    	            	    
	            	    ViewGroup.LayoutParams params1 = pastListView.getLayoutParams();
         				
         				fitListViewHeight(pastListView);
         				pastListView.setLayoutParams(params1);
         				pastListView.requestLayout();

                		
                		
	                }
	                else {
	                	// Example: five upcoming and one past reminder fall through to here, and
	                	// both lists are sized to their content.
	                	futureListView.setVisibility(View.VISIBLE);
	                	pastReminderLayout.setVisibility(View.VISIBLE);
	                	pastListView.setVisibility(View.VISIBLE);
                	    fitListViewHeight(futureListView);
                	    fitListViewHeight(pastListView);
	                	
	            	}
	        	}		
	        	
	        	// Cleared last, so an onResume during the binding does not start another load.
	        	loadingInProgress=false;
			}
			
			protected void onPreExecute() {
				super.onPreExecute();
				
				// The dialog belongs to this activity and cannot be cancelled by the user;
				// onPostExecute dismisses it.
				progressDialog=new ProgressDialog(RemainderActivity.this);
				progressDialog.setMessage("Please wait...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
	    	
	    }
	    
	    /**
	     * Runs on the background thread. A first query only checks whether the user has reminders;
	     * if so, a second query reads every row. Each row is formatted, classed as upcoming or
	     * past, given an alarm when upcoming, and inserted into the matching static list, which is
	     * then re-sorted.
	     */
	    public void loadReminders(){
		 try{ futureReminderRows.clear();
			 reminderIds.clear();
	    	
			 DatabaseHelper db = new DatabaseHelper(this);
			 String selectQuery="";
	    	 Cursor cursor=null; 
	    	 try {
				db.openDatabase();

				
	            selectQuery= "select _id, Remind_type, Date,Hour, Minutes, Repeat, Alert  from Reminder where userId="+ SessionManager.getInstance().getCurrentUser().getUserId();
				cursor = db.query(selectQuery);
				// Decides whether the lists are rebuilt at all. A query error leaves the previous
				// value in place.
				hasReminders= cursor.getCount() != 0;

		    }
		    catch(Exception ex)
		    { ex.printStackTrace();
		    	
		    } finally {
				if (cursor != null) {
					cursor.close();
				}
				db.closeDatabase();
			}

	 
	     // With no rows, the static lists keep their old contents, but onPostExecute shows the
	     // empty state because hasReminders is false.
	     if(hasReminders)
	     {
	    	futureReminders.clear();
	    	pastReminders.clear();

	    	database = new DatabaseHelper(this);
	    	database.openDatabase();
	    	selectQuery= "select _id, Remind_type, Date,Hour, Minutes, Repeat, Alert  from Reminder where userId="+ SessionManager.getInstance().getCurrentUser().getUserId();
	        Cursor cursor1 = database.query(selectQuery);
	        List<Integer> alarmIds=new ArrayList<>();
	    	if(cursor1.moveToFirst()){
	    			 do {
	    				 // The id is stored twice: once as column 0 and once appended as index 7,
	    				 // which is read back as alarmId below.
	    				 int alarmId=Integer.parseInt(cursor1.getString(0));
							
	    					 alarmIds.add(Integer.parseInt(cursor1.getString(0)));
							  futureReminderRows.add(new String[]{cursor1.getString(0), cursor1.getString(1), cursor1.getString(2),
	    	        				cursor1.getString(3), cursor1.getString(4),cursor1.getString(5),cursor1.getString(6),""+alarmId});
	      							
						 
						 
	    			 } while (cursor1.moveToNext());
	    		 }
	    
				 cursor1.close();
	    	
	    	database.closeDatabase();

	    	for(int i=0; i< futureReminderRows.size();i++)
			{
				String[] futureRow = futureReminderRows.get(i);
				
				String id = futureRow[0];
				String selHourText = futureRow[3];
				String selMinuteText = futureRow[4];
		    	int selMinute = Integer.parseInt(selMinuteText);
				String remindDate = futureRow[2];
				String repeatIntervalText = futureRow[5];
				String alertIntervalText = futureRow[6];
				int alarmId = Integer.parseInt(futureRow[7]);
				
                int selHour=Integer.parseInt(selHourText);
		    	String amPm="";
		    	// 24-hour to 12-hour conversion: 0 becomes 12 am, 9 becomes 09 am, 12 becomes 12
		    	// pm and 15 becomes 03 pm. Minutes are padded, so 5 shows as 05.
		    	if ( selHour > 12) {
		    	      selHour -= 12;
		    	      amPm = "pm";
		    	}
		    	else if (selHour == 12 && selMinute>=0)
		    	      amPm = "pm";
		    	else{
		    		if (selHour == 0) {
		    			selHour = 12;
		    		}
		    	 	amPm = "am";
		    	}

		     	// Example subtitle "<date> 03:05 pm". This matches the "MM/dd/yyyy hh:mm a"
		     	// dateFormat field, so the comparators can parse it back for sorting.
		     	String subTitleText = ""+remindDate+" "+((selHour < 10)?"0"+selHour:selHour)+":"+((selMinute<10)?"0"+selMinute:selMinute)+" "+amPm;
		     	
		     	int repeat  = Integer.parseInt(repeatIntervalText);

				boolean upcoming=false; 
				
				// Uses the raw 24-hour text from the row, not the converted 12-hour value.
				upcoming=isReminderUpcoming(remindDate, selHourText, selMinuteText);

				hour = Integer.parseInt(selHourText);
				int selMinuteInt = Integer.parseInt(selMinuteText);

				int alarmIdInt = Integer.parseInt(id);
				int alertIntervalInt = Integer.parseInt(alertIntervalText);
				// Repeating reminders are always listed as upcoming
				if(repeat!=0)
				{
					upcoming=true;
				}

				if( upcoming){
					// Re-registers the alarm on every load. The PendingIntent is equal for the
					// same id, so the old alarm is replaced rather than duplicated.
					setAlarm(true, alarmIdInt, hour, selMinuteInt, remindDate,
	    					alertIntervalInt, repeat);
					
					Map<String, Object> map= new HashMap<String, Object>();

    				map.put("title", futureRow[1]);
		    	 	map.put("subTitle",subTitleText);

		     	map.put("remId",id);

		     	String remType=futureRow[1];
		     	// Case-insensitive match of the type against the four names. If nothing has
		     	// matched by index 3, the fallback icon at index 3 is used.
		     	for(int z=0; z<reminderTypeNames.length;z++){
		     		if(reminderTypeNames[z].equalsIgnoreCase(remType))
		     		{
		     			map.put("image", reminderIcons.get(z));
		     			
		     			break;
		     		}else if(z==3){
		     			map.put("image", reminderIcons.get(3));
		     		
		     			break;
		     		}
		     	}
		     	
					futureReminders.add(map);

					// Re-sorted after each insertion, earliest first. The comparator returns -1
					// when either subtitle fails to parse, so such rows do not get a consistent
					// place.
					Collections.sort(futureReminders,new Comparator<Map<String, Object>>() {

			    	@Override
			    	public int compare(Map<String, Object> first, Map<String, Object> second) {
			    	Date date1, date2;
			    	int result = -1;
			    	String dateStr1 = first.get("subTitle").toString();
			    	String dateStr2 = second.get("subTitle").toString();
			    	
			    	try {
			    	date1 = (Date) dateFormat.parseObject(dateStr1);
			    	date2 = (Date) dateFormat.parseObject(dateStr2);
			    	result = date1.compareTo(date2);
			    	} catch (ParseException ex) {
			    	
			    	}
			    
			    	return result;
			    	
			    
			    	}
			    	});
				}
			   else
				{
					Map<String, Object> map= new HashMap<String, Object>();

			    	map.put("title", futureRow[1]);
			    	map.put("subTitle",subTitleText);
			     	map.put("remId",id);
			     	String remType=futureRow[1];
			     	// Here the index-3 check comes before the name test, and the name test is
			     	// case-sensitive. Only the first three names can pick their own icons;
			     	// everything else gets icon 3.
			     	for(int z=0; z<reminderTypeNames.length;z++){
			     		if(z==3){
			     			map.put("image", reminderIcons.get(3));
			     			break;
			     		}else   if(reminderTypeNames[z].equals(remType))
			     		{
			     			map.put("image", reminderIcons.get(z));
			     			 break;
			     		}
			     		
			     	}
			     	
			     	reminderIds.add(alarmId);
						pastReminders.add(map);

						
						// Past rows are ordered newest first, the reverse of the upcoming list.
						Collections.sort(pastReminders,new Comparator<Map<String, Object>>() {
										    	@Override
										    	public int compare(Map<String, Object> first, Map<String, Object> second) {
										    	Date date1, date2;
										    	int result = -1;
										    	String dateStr1 = first.get("subTitle").toString();
										    	String dateStr2 = second.get("subTitle").toString();
										    	
										    	try {
										    	date1 = (Date) dateFormat.parseObject(dateStr1);
										    	date2 = (Date) dateFormat.parseObject(dateStr2);
										    	result = date2.compareTo(date1);
										    	} catch (ParseException ex) {
										    	
										    	}
										    
										    	return result;
										    	
										    
										    	}
										    	});
					
				}
		
			}

	    }
			


        }catch(Exception ex){
			FileUtils.logException(ex, RemainderActivity.class.getSimpleName());
        }
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Pattern for parsing subtitles in the comparators. Locale.US keeps the am/pm text in English
	 * whatever the device language.
	 */
	private Format dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);

	@Override
	protected Dialog onCreateDialog(int id) {
		try {

			Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), alarmUri);

			// A missing ringtone or playback error is logged and the dialog is still built.
			ringtone.play();
		}catch(Exception ex){
			FileUtils.logException(ex,RemainderActivity.class.getSimpleName());
		}

		try {
			String messageText ="";
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Reminder");

			String amPm="am";
			// Same 12-hour conversion as elsewhere, except that hour 0 is not mapped to 12, so
			// midnight shows as 00 am.
			int selMinute = Integer.parseInt(minuteText);

			int selHour = Integer.parseInt(hourText);
			if ( selHour > 12) {
				selHour -= 12;
				amPm = "pm";
			}
			else if (selHour == 12 && selMinute>=0) {
				amPm = "pm";
			}
			else{
				amPm = "am";
			}

			String timeString = ""+((selHour < 10)?"0"+selHour:selHour)+":"+((selMinute<10)?"0"+selMinute:selMinute)+" "+amPm;

			// With several patients, each line names the patient. The profile is loaded by the
			// userId at the same index, and i advances even when the profile is null, which keeps
			// the two lists aligned.
			if(SessionManager.getInstance().hasMultiplePatients()){
				StringBuilder stringBuilder = new StringBuilder();
				int i=0;

				for(String reminderType: reminderTypes){

					PatientProfile profile= PatientLoader.loadPatient(reminderUserIds.get(i),RemainderActivity.this);
					if(profile!=null) {
						stringBuilder.append("Remember ");
						stringBuilder.append(profile.getName());
						stringBuilder.append("'s ");
						stringBuilder.append(reminderType);
						stringBuilder.append(" at ");
						stringBuilder.append(dateText);
						stringBuilder.append(" ");
						stringBuilder.append(timeString);
						stringBuilder.append("\n\n");
					}
					i++;
				}

				messageText=stringBuilder.toString();

			}else{
				StringBuilder stringBuilder = new StringBuilder();
				// Every line uses the same date and time, because all collected reminders were
				// matched on them.
				for(String reminderType: reminderTypes){
					stringBuilder.append("Remember your ");
					stringBuilder.append(reminderType);
					stringBuilder.append(" at ");
					stringBuilder.append(dateText);
					stringBuilder.append(" ");
					stringBuilder.append(timeString);
					stringBuilder.append("\n\n");
				}
				messageText=stringBuilder.toString();
			}

			builder.setMessage(messageText);
			builder.setCancelable(false);
			// OK dismisses the dialog and closes the activity, so the screen opened for the alarm
			// does not stay behind.
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					dismissDialog(0);
					finish();
				}
			});
			reminderDialog = builder.create();
			return reminderDialog;
		}
		catch(Exception ex)
		{
			FileUtils.logException(ex,RemainderActivity.class.getSimpleName());
		}
		// After an exception, returns whatever reminderDialog already holds, which is null on the
		// first call.
		return reminderDialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position,
							long id) {
		    String reminderId = "";
		    // The parent id tells which list was clicked. The position indexes the static list
		    // bound to that list, and the list name goes to the editor as "future" or "past".
		    switch(parent.getId()){
			case R.id.listView2:

				Map<String, Object> remMap = futureReminders.get(position);

				int reminderIdNumber = Integer.parseInt(remMap.get("remId").toString());
				reminderId = remMap.get("remId").toString();

				openReminderEditor(reminderId,"future");
				break;

			case R.id.listView_pastrem:

				remMap = pastReminders.get(position);

				reminderIdNumber = Integer.parseInt(remMap.get("remId").toString());
				reminderId = remMap.get("remId").toString();

				openReminderEditor(reminderId,"past");


				break;

		    }   
      
		
	}

	/**
	 * Reads the reminder row by id with select *, converts its time to 12-hour text and opens
	 * Newreminder with the fields as extras. Values are read by column position, so the table's
	 * column order decides what each extra holds.
	 */
	public void openReminderEditor(String remindId, String foundInListStr){
		
		try{
			   String reminderType;
			   String remindDay;
			   String remindHour;
			   String remindMinutes;
			   int remRepeate;
			   int remAlert;
			   String userIdFromRecord="";
			  
			   
				database = new DatabaseHelper(this);
	    	    database.openDatabase();
			   
			   // Open Newreminder prefilled with the selected reminder
			    
				String selectQuery = "select * from Reminder where "+"_id='"+remindId+"'";
			    Cursor cursor= database.rawQuery(selectQuery);
			   // The activity manages the cursor only while it is read; it is released and closed
			   // right after.
			   startManagingCursor(cursor);
			   
			    List<String> rowValues = new ArrayList<String>();
		        // If no row has this id, getString on the empty cursor throws. The catch logs it
		        // and the editor is not opened.
		        cursor.moveToFirst();
		      
		        for (int h=0;h<cursor.getColumnCount();h++) 
	               {  

	                   rowValues.add(cursor.getString(h));
	                  }

		      
		       if (cursor.moveToFirst()) {
		    	   do {
		               
		    			// Appends the first eight columns of the row to reminderRows.
		    			reminderRows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2),
		    				cursor.getString(3), cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7)});
		               
		               } while (cursor.moveToNext());
		          }
		        stopManagingCursor(cursor);
		        cursor.close();
		        
		        // Column 1 is the type, 2 the date, 3 the hour, 4 the minutes, 5 the repeat days,
		        // 6 the alert minutes and 7 the userId.
		        reminderType=rowValues.get(1);
		        remindDay=rowValues.get(2);
		        remindHour=rowValues.get(3);
		        remindMinutes=rowValues.get(4);
		        remRepeate=Integer.parseInt(rowValues.get(5));
		        remAlert=Integer.parseInt(rowValues.get(6));
		        userIdFromRecord=rowValues.get(7);

			   String amPm="am";
		       int selMinute = Integer.parseInt(remindMinutes);
		       // Hours above 12 lose 12 and get pm, 12 stays 12 pm, and 0 through 11 keep their
		       // value with am, so 0 shows as 00 am.
		       int selHour = Integer.parseInt(remindHour);
		       if ( selHour > 12) {
		    	      selHour -= 12;
		    	      amPm = "pm";
		    	}
		    	else if (selHour == 12 && selMinute>=0){
		    	      selHour = 12;
		    	      amPm = "pm";
		    	}
				String timeString = ""+((selHour < 10)?"0"+selHour:selHour)+":"+((selMinute<10)?"0"+selMinute:selMinute)+" "+amPm;

		      	Intent intent ;
		      	intent = new Intent(this,Newreminder.class);
				// The editor reads these keys; "type" tells it which list the reminder came from
				// and "launched_from" names this screen.
				intent.putExtra("k17", userIdFromRecord);
				intent.putExtra("k10", reminderType);
				intent.putExtra("k11", remindDay);
				intent.putExtra("k12",timeString);
		      	intent.putExtra("k13", remindHour);
		      	intent.putExtra("k14", remindMinutes);
		      	intent.putExtra("k15", remAlert);
		      	intent.putExtra("k16", remRepeate);
				intent.putExtra("k0", remindId);
		      	intent.putExtra("k4","re");
		      	intent.putExtra("type",foundInListStr);
				intent.putExtra("launched_from", "reminder_list");
		      	
				startActivity(intent);
				
			} catch (Exception ex) {
				ex.printStackTrace();
				FileUtils.logException(ex, RemainderActivity.class.getSimpleName());
        	    
			}
	    	 
	}


	/**
	 * Shows a confirm dialog. OK deletes the row, cancels the alarm for upcoming items and reloads
	 * the lists. Past items skip the cancel because loadReminders registers alarms only for
	 * upcoming ones.
	 */
	public void confirmDelete(final String remindId, final String type){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  
	     builder.setTitle("Delete");
	     builder.setMessage("This reminder will be deleted");
	     builder.setPositiveButton("OK", // Yes
	    		    new DialogInterface.OnClickListener()  
	                  {	  
	                    public void onClick(DialogInterface dialog, int which) 
	                         {  
	            			 
            			 // Uses the shared database field, which loadReminders assigns whenever
            			 // the user has reminder rows.
            			 database.openDatabase();
	        			   
				   
	        				String deleteQuery = "Delete from Reminder where "+"_id='"+remindId+"';";
	        				database.execSQL(deleteQuery); // use delete query to delete the record from the db
	        				database.closeDatabase();

							if(type.equalsIgnoreCase("future")){
								int intId = Integer.parseInt(remindId);
								// Rebuilds an intent equal to the scheduling one (same action,
								// receiver and request code), so AlarmManager finds and cancels
								// that reminder's alarm.
								myPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), intId, new Intent("com.pelletix.reminders.broadcast.ALARM", null, getApplicationContext(), ReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE);
								((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(myPendingIntent);
								// Also cancels the PendingIntent itself so it cannot be sent
								// later.
								myPendingIntent.cancel();
							}
						
	        				 // refresh the reminders layout; as in onResume, the adapters are dropped
	        				 // first, because the task refills the lists they read
	        				futureListView.setAdapter(null);
	        				pastListView.setAdapter(null);
	        			   // Reloads with a new task without checking loadingInProgress.
	        			   new  ReminderLoaderTask().execute();


	              
	                         }  
							
							 

	                 });
	     // Cancel does nothing more; the builder's button already closes the dialog.
	     builder.setNegativeButton("Cancel", // No  
	    		new DialogInterface.OnClickListener(){
				  public void onClick(DialogInterface dialog, int which){
				  
				  }
				  
				  });
				  
						 

	     AlertDialog alert = builder.create();
	     alert.show();
	}
}
