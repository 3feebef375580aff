/*
 * Collects one bleed entry from a form and turns it into an ActivitySession plus a BleedRecord
 * when the user taps Done. Field pickers open dialogs or child activities. Their answers come back
 * through onActivityResult or dialog listeners and are written into the TextViews and the
 * selection flags. saveBleedRecord later reads everything back from those views and flags. Photos
 * follow a permission chain (onClick, then showPhotoSourceDialog, then onPermissionGranted, then
 * the camera or the gallery). The chosen image is tracked by the URI fields, usePickedImage and
 * cameraFilePath. The pain level is shared with the PainScale screen through SessionManager.
 */
package com.pelletix.hemo.logging;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import model.BleedRecord;
import model.ActivitySession;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.profile.EditCaregiver;
import com.pelletix.hemo.profile.EditProfileNew;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;
import com.pelletix.hemo.utility.PermissionType;

import bodymap.BodyPartSelection;

import helpers.AppInitializer;
import util.FileUtils;
import j4.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import core.DateDialog;
import core.BaseActivity2;
import core.ImageUtils;
import core.SessionManager;

/**
 * NewBleed: the Add Bleed form activity. It records a bleed with its location on the body, type, severity,
 * pain scale, date, time, notes and an optional photo.
 */
public class NewBleed extends BaseActivity2 implements View.OnClickListener,com.pelletix.hemo.utility.PermissionUtils.PermissionCallback  {
	// View containers 
	private RelativeLayout locationLayout,dateLayout,typeLayout,severityLayout,painscaleLayout;

	// TextView fields 
	private  TextView locationView,dateView,timeView,typeView,severityView,patientNameView ,painScaleView;
	
	// EditText Field 
	private  EditText notesEdit;
	
	// ImageView showing user attached photo  
	private  ImageView photoView;
	
	// Bleed Record's image URIs 
	private Uri cameraUri,pickedImageUri,secondaryPhotoUri;

	// bleed time 
	private long bleedTimeMillis;
	
	//Picker dialog instance 
	private TimePickerDialog timePickerDialog;

	//Pain scale level instance  
	private PainLevel painScale;

	// Current date, used as the date picker's initial value
	private final Calendar currentCalendar = Calendar.getInstance();

	//Picked date and time values
	private int pickedYear = currentCalendar.get(Calendar.YEAR), pickedMonth = currentCalendar.get(Calendar.MONTH), pickedDay = currentCalendar.get(Calendar.DAY_OF_MONTH), pickedHour, pickedMinute;

	/**
	 * Holds the patient header (picture and name); setupPatientHeader looks its child views up
	 * inside it, so it must be assigned before initViews runs.
	 */
	private Toolbar toolbar;

	/**
	 * Read once in initViews to fill the initial date and time text; the date and time listeners
	 * use their own local Calendars.
	 */
	private Calendar calendar;
    /**
     * The "MM/dd/yyyy" pattern for the date field; saveBleedRecord parses that text back with a
     * pattern that starts the same way.
     */
    private SimpleDateFormat dateFormat;
    private final Boolean useCameraImage = false;
    /**
     * Set to true after a gallery pick (result 144) and to false after a camera decode or a photo
     * removal; it decides whether pickedImageUri or secondaryPhotoUri is treated as the current
     * photo.
     */
    private Boolean usePickedImage = false;
	/**
	 * Absolute path of the file handed to the camera in launchCameraCapture. It is read by the
	 * result handler for request 11, and in saveBleedRecord it takes precedence over any URI.
	 */
	private String cameraFilePath;
    /**
     * Filled from the launching intent's "repeat" extra; when true, Done saves and finishes
     * without the follow-up dialog.
     */
    private Boolean repeatMode = false;
	// Selected part instance , carrying user chosen bleed location  
	private BodyPartSelection selectedPart = null;

	// Selection flag for each Bleed entry data item  ,  Bleed Type , Severity and Location
	private boolean typeSelected = false, severitySelected = false, locationSelected = false;

	/**
	 * Replaced by a new requester for every permission request; onRequestPermissionsResult
	 * forwards to whichever one was created last.
	 */
	private com.pelletix.hemo.utility.PermissionRequester permissionHelper=null;

	//OnCreate method which initialize and inflate view with data passed in or from saved preferences  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load layout resources , initialize view fields and instances

		try{
			setContentView(R.layout.add_bleed);

			toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
			setSupportActionBar(toolbar);
			Objects.requireNonNull(getSupportActionBar()).setTitle("");

			// initViews must run before setPainScale below, because setPainScale writes into
			// painScaleView, which initViews looks up.
			initViews();
			// Repeat mode saves the entry without asking for a follow-up
			repeatMode = getIntent().getExtras().getBoolean("repeat");

			// Restores the pending camera file path after the activity is recreated, so a capture
			// result (request 11) that arrives afterwards can still find the file.
			if (savedInstanceState != null) {
				cameraFilePath =  savedInstanceState.getString("mCameraFileName");
			}

			getSharedPreferences("hemoConfig", 0);
			// Default pain scale
			painScale = new PainLevel("Little Pain", 2,R.drawable.smiley_content,R.drawable.smiley_red_content);

			//  set default pain scale , in case , user does not change it .
			setPainScale(painScale);
			SessionManager.getInstance().setPainLevel(painScale);
		}catch (Exception ex){
			// Any failure during setup is only logged; the activity stays open with whatever views
			// were initialized up to that point.
			FileUtils.logException(ex,NewBleed.class.getSimpleName());
		}
	}

	
	//Sets up or initialize data views with data passed from other activities  
	private void initViews() {
		//Get view containers
		locationLayout = (RelativeLayout) findViewById(R.id.add_bleed_location_layout);
		dateLayout = (RelativeLayout) findViewById(R.id.add_bleed_date_layout);
		typeLayout= (RelativeLayout) findViewById(R.id.add_bleed_type_layout);
		severityLayout  = (RelativeLayout) findViewById(R.id.add_bleed_sensitivity_layout);
		painscaleLayout  = (RelativeLayout) findViewById(R.id.add_bleed_painscale_layout);
		// Get Data entry views
		locationView = (TextView) findViewById(R.id.add_bleed_location);
		dateView = (TextView) findViewById(R.id.add_bleed_date);

		typeView = (TextView) findViewById(R.id.add_bleed_type);
		severityView = (TextView) findViewById(R.id.add_bleed_sensitivity);
		painScaleView =(TextView)findViewById(R.id.add_bleed_painscale);

		notesEdit = (EditText) findViewById(R.id.add_bleed_notes);
		
		// While a finger is on the notes box, the parent is told not to intercept touches, so the
		// gesture stays with the EditText; the hold is released on ACTION_UP.
		notesEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if (v.getId() == R.id.add_bleed_notes) {
					v.getParent().requestDisallowInterceptTouchEvent(true);					
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				// Returning false lets the EditText still handle the touch itself (cursor
				// placement, scrolling).
				return false;
			}
		});
		
		
		photoView = (ImageView) findViewById(R.id.bleed_photo_view);
		LinearLayout photoLayout = (LinearLayout) findViewById(R.id.layout_add_bleed_photo);

		calendar = Calendar.getInstance();
		dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		// The pattern starts with a space, so the initial time text carries a leading blank;
		// saveBleedRecord adds another space before it when it joins date and time.
		SimpleDateFormat sdfTime = new SimpleDateFormat(" hh:mm aa");
		String currentDate = dateFormat.format(calendar.getTime());
		String currentTime = sdfTime.format(calendar.getTime());

		// An empty URI means "no photo": the photo view's click handler checks for an empty string
		// and reopens the source dialog instead of the details screen.
		cameraUri = Uri.parse("");
		secondaryPhotoUri = Uri.parse("");
		
		dateLayout.requestFocus();
		dateView.setText(currentDate);
		
		locationLayout.setOnClickListener(this);
		dateLayout.setOnClickListener(this);
		photoLayout.setOnClickListener(this);
		typeLayout.setOnClickListener(this);
		severityLayout.setOnClickListener(this);
		painscaleLayout.setOnClickListener(this);
		photoView.setOnClickListener(this);

		// get bleed time
		bleedTimeMillis = System.currentTimeMillis();		
		// The time row shares the activity's onClick; its id sends it to the time picker.
		RelativeLayout timeLayout = (RelativeLayout) findViewById(R.id.add_bleed_time_layout);
		timeLayout.setOnClickListener(this);

		timeView = (TextView) findViewById(R.id.add_infusion_time);
		timeView.setText(currentTime);



		// Needs toolbar, which onCreate assigns before calling initViews.
		setupPatientHeader();

	}



	//Sets up patients profile information , such the picture and patient's name
	private void setupPatientHeader() {
		ImageView imgView = toolbar.findViewById(R.id.patient_header_image);
		ImageUtils.loadProfileImage(imgView,getApplicationContext());
		
		patientNameView = (TextView) toolbar.findViewById(R.id.patient_header_name);
		// The name is rebuilt from SessionManager's current patient; onActivityResult repeats this
		// after every result, so edits made in the profile screen show up on return.
		patientNameView.setText(String.format("%s %s",SessionManager.getInstance().getCurrentPatient().getFirstName(),SessionManager.getInstance().getCurrentPatient().getLastName()));
		patientNameView.setHorizontallyScrolling(true);

		toolbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				resetFocusedView(false);
				
				Intent myIntent;				
				// Caregivers who are acting in the caregiver role edit their own profile; everyone
				// else edits the current patient, whose id is passed as "_id".
				if(SessionManager.getInstance().hasCaregiver() && HemMobile.UserRole.CAREGIVER == HemMobile.getInstance().getCurrentRole())
				{
					myIntent = new Intent(NewBleed.this, EditCaregiver.class);
				}
				else
				{
					myIntent = new Intent(NewBleed.this, EditProfileNew.class);					
					myIntent.putExtra("_id", SessionManager.getInstance().getCurrentPatient().getId());
				}
				// No branch below handles request 123; the only effect of returning is the name
				// refresh at the top of onActivityResult.
				startActivityForResult(myIntent,123);
			}

		});
		
	}

	@Override
	protected void onDestroy() {
		// Drops the displayed bitmap before teardown so the view no longer references it.
		photoView.setImageBitmap(null);
		System.gc();
		super.onDestroy();		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the file handed to the camera, which onCreate restores when the activity is recreated.
		outState.putString("mCameraFileName", cameraFilePath);
	}



	// Sets up Pain scale with new selected scale level
	private void setPainScale(PainLevel painScale) {
		// Writes the level into SessionManager as well as the label, so the PainScale screen and
		// this form share the same value.
		SessionManager.getInstance().setPainLevel(painScale);
		painScaleView.setText(painScale.getLabel());
	}
	
	/**
	 *ACTIVITY RESULT HANDLER METHODS , handles results back from camera , gallery , image details ,
	 *pain scale and bleed site selection.
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Runs for every result, whatever its request code.
		patientNameView.setText(String.format("%s %s",SessionManager.getInstance().getCurrentPatient().getFirstName(),SessionManager.getInstance().getCurrentPatient().getLastName()));

		//Image details activity result , photo removed
		if (requestCode == 90 && resultCode == ImageDetailsActivity.RESULT_PHOTO_REMOVED) {

			// Code 33 from the details screen (request 90 in onClick) means the photo was removed,
			// so every photo URI is reset to empty and the view is cleared.
			photoView.setImageDrawable(null);
			usePickedImage = false;
			cameraFilePath = null;
			cameraUri  = Uri.parse("");
			secondaryPhotoUri = Uri.parse("");
			pickedImageUri = Uri.parse("");
				
		}					
		//Pain scale activity result
        if(requestCode == 44 && resultCode == RESULT_OK)
        {  			
			// The PainScale activity leaves its choice in SessionManager; nothing is read from the
			// intent.
			painScale = SessionManager.getInstance().getPainLevel();
			setPainScale(painScale);
        }
		//Image capture activity result
		if(requestCode == 1 && resultCode == RESULT_OK)
		{  						
			// get the result image			
			Uri imgUri = cameraUri;

			// Notifies observers of the image URI before it is decoded from the file at that path
			// and shown.
			getContentResolver().notifyChange(imgUri, null);			
			
			try{
				File file = new File(cameraUri.getPath());
				int orientation = ImageUtils.getOrientation(this, imgUri, imgUri.getPath());
				Bitmap bitmap = ImageUtils.decodeBitmap(file,orientation);
				photoView.setImageBitmap(bitmap);
				usePickedImage = false;

				
			}catch(Exception ex) {

				Toast toast = Toast.makeText(this,R.string.EditBleedDone_fail_toLoad_toast, Toast.LENGTH_SHORT);
				toast.show();
				Logger.i(ex.toString());

			}
		}
		//Image gallery activity result 
		if(requestCode == 144 && resultCode == RESULT_OK && intent != null) {

			Bitmap galleryPic = null;

			try {

				// The picked image's URI is turned into a filesystem path; when no path is found,
				// nothing is decoded and no picked image is kept.
				Uri imageUri = intent.getData();
				String selectedImagePath = ImageUtils.getPathFromUri(getBaseContext(), imageUri);

				if(!TextUtils.isEmpty(selectedImagePath)) {

					pickedImageUri = Uri.parse(selectedImagePath);
					int orientation = ImageUtils.getOrientation(this, pickedImageUri, selectedImagePath);

					if (selectedImagePath != null) {

						// A path that contains an http or https scheme cannot be opened as a File,
						// so the image is decoded from the content stream of the original URI, and
						// that URI becomes pickedImageUri.
						if (selectedImagePath.contains("http:") || selectedImagePath.contains("https:")) {

							pickedImageUri = imageUri; // url based image , decoded from the content stream
							galleryPic = ImageUtils.rotateBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(pickedImageUri)), orientation);

						} else {

							File file = new File(selectedImagePath);

							// A local path is decoded straight from the file, with the EXIF
							// orientation read above.
							galleryPic = ImageUtils.decodeBitmap(file, orientation);

						}
					}
				} else {
					pickedImageUri = Uri.parse("");
				}
				photoView.setImageBitmap(galleryPic);
				usePickedImage = true;
				// The picked image replaces an earlier camera photo.
				cameraFilePath = null;
			}catch (Exception ex) {

				Toast toast = Toast.makeText(this, "Unable to add the selected image", Toast.LENGTH_LONG);
				toast.show();
				Logger.i(ex.toString());
			}
        }
		
		//Image capture activity result 
		if(requestCode == 11 && resultCode == RESULT_OK)
		{   			
			
			try {
				// get the result image
				Uri imgUri = null;
				// Some camera apps return a data URI; if not, a FileProvider URI is built from the
				// file path saved in launchCameraCapture, using the same authority.
				if(intent != null)
					imgUri = intent.getData();
				if(imgUri == null && cameraFilePath != null)					
					imgUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", new File(cameraFilePath));			
				
				File file = new File(cameraFilePath);
				// This local shadows the field; both hold the same path here.
				String cameraFilePath = file.getPath();
				int orientation = ImageUtils.getOrientation(this, imgUri, cameraFilePath);
				Bitmap bitmap = ImageUtils.decodeCameraBitmap(file, orientation);	
			     
			     // Scales to a fixed height of 200 px and keeps the aspect ratio: a 600×800 bitmap
			     // gives a ratio of 0.25, so the result is 150×200.
			     float heightToWidthRatio =(float) 200 / bitmap.getHeight();  //desired_height / original_height
			     int width = (int) (bitmap.getWidth() * heightToWidthRatio); 
			     int height = (int) (bitmap.getHeight() * heightToWidthRatio);
			     
			     Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,width, height, false);
			     
				  ByteArrayOutputStream out = new ByteArrayOutputStream();
				  // Re-encodes as JPEG at quality 80 and decodes again; if compression fails, the
				  // scaled bitmap is shown as it is.
				  if(resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out))
				  {
					  byte[] bytes = out.toByteArray();
					  resizedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);  
				  }
				  photoView.setImageBitmap(resizedBitmap);
				  // This file is now the current photo: a tap on it opens it, and saving stores it.
				  secondaryPhotoUri = Uri.parse(cameraFilePath);
				  usePickedImage = false;
				
			}catch(Exception ex) {
				ex.printStackTrace();
				Toast toast = Toast.makeText(this, R.string.AddPatients_unable_select,Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (requestCode == 11) {
			// No photo was taken, so the file prepared for the camera is not kept.
			cameraFilePath = null;
		}	
		//Image capture activity result 
		if(requestCode == 2 && resultCode == RESULT_OK) {

			// get the result image			
			Uri imgUri = secondaryPhotoUri;

			getContentResolver().notifyChange(imgUri, null);

			try{
				File file = new File(secondaryPhotoUri.getPath());
				int orientation = ImageUtils.getOrientation(this, imgUri, imgUri.getPath());
				Bitmap bitmap = ImageUtils.decodeBitmap(file,orientation);
				photoView.setImageBitmap(bitmap);
				usePickedImage = false;

			} catch(Exception ex) {

				Toast toast = Toast.makeText(this,R.string.EditBleedDone_fail_toLoad_toast, Toast.LENGTH_SHORT);
				toast.show();
				Logger.i(ex.toString());
			}            				            
		}

		//Bleed Site activity result 
		if(requestCode == 12 && resultCode == RESULT_OK && intent != null) {

			// "Select" is the placeholder text that onOptionsItemSelected treats as no location.
			String selectionText = "Select";
			if (intent.hasExtra("SelectedPart")) {
				selectedPart = (BodyPartSelection) intent.getSerializableExtra("SelectedPart");
				if (selectedPart != null) {
					locationSelected = true;
					if (!TextUtils.isEmpty(selectedPart.getTitle())) {
						// Only the part of the title before the first underscore is shown, so
						// "A_B" displays "A"; saveBleedRecord still stores the full title.
						selectionText = TextUtils.split(selectedPart.getTitle(), "_")[0];
						locationView.setText(selectionText);
					}

				} else {
					locationView.setText(selectionText);
				}

			}
		} else if (requestCode == 12 && resultCode == RESULT_CANCELED) {
			// A cancelled site picker (result code 0) clears the selection and restores the
			// placeholder.
			selectedPart = null;
			locationView.setText("Select");
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	
	/**
	 *EVENT CALL BACK  FOR BUTTONs CLICK , used for showing pickers for time , date , adding photo , and 
	 *launching choices of bleed location , type , severity and pain scale
	 */
	
	@Override
	public void onClick(View view) {

		Intent myIntent;
				
		switch (view.getId()) {

			case R.id.add_bleed_painscale_layout:
				myIntent = new Intent(NewBleed.this, PainScale.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(myIntent, 44);
				
				break; 

			case R.id.add_bleed_location_layout:

				myIntent = new Intent(NewBleed.this, SelectBleedSiteActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// If a location is already shown but selectedPart is not set, a selection is built
				// from the shown text; the intent itself carries no extras.
				if(!TextUtils.isEmpty(locationView.getText()) && !locationView.getText().toString().equalsIgnoreCase("Select")) {
					String selctionText  = locationView.getText().toString();
					if(selectedPart == null) {
						selectedPart = new BodyPartSelection(selctionText);
					}

					Logger.i("Selected part: " +selectedPart.toString());
				}

				startActivityForResult(myIntent, 12);
				
				break;
			
			case R.id.add_bleed_type_layout:
				
				// The type list comes from resources; choosing an item sets typeSelected, which
				// Done requires. Dismissing the dialog without a choice leaves the flag unchanged.
				final String[] types = getResources().getStringArray(R.array.bleed_type);

				AlertDialog.Builder typesBuilder = new AlertDialog.Builder(this);
				typesBuilder.setItems(types, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						typeView.setText(types[which]);
						typeSelected = true;
						dialog.dismiss();
					}
				});
				
				AlertDialog alert = typesBuilder.create();				
				alert.setTitle("Select a Bleed Type");
				alert.show();
				
				break;

			case R.id.add_bleed_sensitivity_layout:
				
				final String[] severity = getResources()
						.getStringArray(R.array.bleed_severity);

				// Works the same way as the type dialog but sets severitySelected.
				AlertDialog.Builder severityBuilder = new AlertDialog.Builder(this);
				severityBuilder.setItems(severity, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						severityView.setText(severity[which]);
						severitySelected = true;
						dialog.dismiss();
					}
				});
				
				AlertDialog sevAlert = severityBuilder.create();				
				sevAlert.setTitle("Select Bleed Severity");
				sevAlert.show();
				
				break;

			case R.id.add_bleed_date_layout:
	
				// 999 and 998 are the selector codes that showDateOrTimePicker switches on.
				showDateOrTimePicker(999);
				break;
	
			case R.id.add_bleed_time_layout:				
				showDateOrTimePicker(998);							
				break;
	
			case R.id.layout_add_bleed_photo:
				showPhotoSourceDialog();
				break;

			case R.id.bleed_photo_view:
				myIntent = new Intent(this, ImageDetailsActivity.class);

				// useCameraImage is final and false, so the choice is between pickedImageUri
				// (after a gallery pick) and secondaryPhotoUri.
				Uri uriToUse =  useCameraImage ? cameraUri : usePickedImage ? pickedImageUri :  secondaryPhotoUri;
				String imagePath = uriToUse.toString();
				myIntent.putExtra("path", imagePath);

				// An empty URI string means no photo is attached, so the source dialog opens;
				// otherwise the details screen opens, and a removal there comes back as result 33.
				if(imagePath.equalsIgnoreCase("")){
					showPhotoSourceDialog();
				}else{

					startActivityForResult(myIntent, 90);
				}

				break;




		}
	}
	
	/**
	 * MENU HANDLER METHODS
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Menu items are handled in onOptionsItemSelected; true makes the menu visible.
		inflater.inflate(R.menu.done_menu_with_profile, menu);
	

		return true;
	}
	

	// Used for image capture  launches 
	private void launchCameraCapture() {
		Intent captureIntent = new Intent();
		captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		Date date = new Date();

		// Create Filename for new Bleed Record
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
		// Builds a file name from a timestamp with a 1–24 hour field (kk), so each capture gets
		// its own file down to the second.
		String newPicFileName = df.format(date) + ".jpg";

		// Create an instance of file to receive captured and saved image 
		// The folder lives under the app-specific external files directory and is created on first
		// use.
		File folder = new File(getApplicationContext().getExternalFilesDir(null), "/sdcard/Hemophilia/");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File pictureFile = new File(folder, newPicFileName);

		//Save file path for restoring in on activity results
		cameraFilePath = pictureFile.toString();

		// Create an instance of parcelable Uri to pass as Extra data when launching camera  
		Uri photoURI = FileProvider.getUriForFile(NewBleed.this, getApplicationContext().getPackageName() + ".provider", pictureFile);
		// The camera writes the full image to this FileProvider URI; the authority must match a
		// provider declared for the package.
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		// Grants the receiving camera app read and write access to the URI.
		captureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			// With no camera activity installed, the exception is printed and nothing else
			// happens.
			startActivityForResult(captureIntent, 11);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	//Shows the date picker (999) or the time picker (998)
	public  void showDateOrTimePicker(int dialogCode) {
		switch(dialogCode) {

			// Date Picker dialog 
			case 999:
				// Opens on the last picked date, which starts as today through the field
				// initializers.
				DateDialog dp = new DateDialog(NewBleed.this, android.R.style.Theme_DeviceDefault_Dialog,dateSetListener,pickedYear,pickedMonth,pickedDay);

				dp.show();
				break;

			// Time Picker dialog 
			case 998:
				// pickedHour and pickedMinute start at 0, so the first time the picker opens it
				// shows 12:00 AM, even though the field shows the current time; false selects the
				// 12-hour mode.
				timePickerDialog = new TimePickerDialog(this,timeSetListener,pickedHour, pickedMinute,false);
				timePickerDialog.setTitle("");
				timePickerDialog.setOnDismissListener(dismissListener);
			
				timePickerDialog.show();
				break;
		}
	}
	// When the time picker is dismissed , restores the picked time and removes the dialog 
	private final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			// Resets the dialog to the last accepted time, so a rejected future time is not kept;
			// the dialog is then removed as managed dialog 998.
			timePickerDialog.updateTime(pickedHour,pickedMinute);

			removeDialog(998);
		}
	};

	
	// when date is set in date picker dialog 
	private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month,int day)	{

			// set selected date into the date view

			pickedYear = year;
			pickedMonth = month;
			pickedDay = day;

			Calendar calendar = Calendar.getInstance();
			// Only the year, month and day are set, so the current clock time is kept;
			// bleedTimeMillis becomes the picked day at the time of picking.
			calendar.set(year,month,day);

			bleedTimeMillis = calendar.getTimeInMillis();
			StringBuilder selectedDate = new StringBuilder();
			// The month is zero-based: index 2 with day 5 gives "03/05/" followed by the year; the
			// indexes up to 8 (months 1 to 9) get a leading zero.
			if (pickedMonth < 9){
				selectedDate.append("0");
			}
			selectedDate.append(pickedMonth +1).append("/");

			if (pickedDay < 10){
				selectedDate.append("0");
			}
			selectedDate.append(pickedDay).append("/").append(pickedYear);
			dateView.setText(selectedDate);
		}
	};
	// When time is set in time picker dialog 
	private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			int hour_to_set = 0;
			boolean futureTime = false;
			Calendar calendar = Calendar.getInstance();
			// A time later than the clock's current hour and minute is refused only when the
			// picked date is today.
			boolean pickedToday = pickedYear == calendar.get(Calendar.YEAR) && pickedMonth == calendar.get(Calendar.MONTH) && pickedDay == calendar.get(Calendar.DAY_OF_MONTH);
			if(pickedToday && hourOfDay > calendar.get(Calendar.HOUR_OF_DAY)) {
				futureTime = true;
			}else if(pickedToday && hourOfDay == calendar.get(Calendar.HOUR_OF_DAY)) {

				if(minute > calendar.get(Calendar.MINUTE)) {
					futureTime = true;
				}
			}
			if(futureTime) {
				Toast.makeText(getApplicationContext(), "Future time is not allowed", Toast.LENGTH_LONG).show();

			} else{
				pickedHour = hourOfDay;
				pickedMinute = minute;
				// Converts to 12-hour form: 15:07 gives 3 and "pm"; 0:20 gives 12 and "am"; 12:30
				// keeps 12 and forces "pm".
				hour_to_set = (pickedHour > 12? pickedHour - 12: pickedHour );
				String am_pm = (pickedHour > 12 ? "pm": "am");
				// special treatment for Noon and Midnight hours
				if(pickedHour == 12) {
					am_pm = "pm";
					hour_to_set = pickedHour;
				} else if(pickedHour == 0) {
					hour_to_set = 12;
				}
				// Zero-pads both fields, so 15:07 becomes "03:07 pm".
				String timetoSet =(hour_to_set < 10? "0"+hour_to_set:hour_to_set) + ":"+ (pickedMinute < 10 ? "0" + pickedMinute : pickedMinute) + " " + am_pm;
				timeView.setText(timetoSet);
			}								
		}
	};
	//Shows selection options when picking  photo for bleed event 
	private void showPhotoSourceDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the custom layout with cancel, take-new and choose-existing buttons.
		View layout = inflater.inflate(R.layout.dialoglayout,(ViewGroup) findViewById(R.id.layout_dialog));
		AlertDialog.Builder source_builder = new AlertDialog.Builder(this);
		source_builder.setView(layout);
		final AlertDialog sourcedialog = source_builder.create();
		sourcedialog.show();
		
		// The buttons can only be found through the dialog after show(), which creates its
		// content.
		Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
		Button cancelButton = (Button) sourcedialog.findViewById(R.id.btndialog_cancel);
		cancelButton.setTypeface(type);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sourcedialog.cancel();
			}
		});
		
		Button newPhotot = (Button) sourcedialog.findViewById(R.id.btndialog_takenew);
		newPhotot.setTypeface(type);
		
		newPhotot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				permissionHelper =  new com.pelletix.hemo.utility.PermissionRequester(NewBleed.this);
				// Taking a photo needs the camera permission first (request 131);
				// onPermissionGranted then asks for storage (141) before it launches the camera.
				permissionHelper.requestPermission(NewBleed.this, PermissionType.CAMERA, "CAMERA_PERMISSION", 131,false,true,null,false,false);
				sourcedialog.cancel();
			}
		});
		
		Button choose = (Button) sourcedialog.findViewById(R.id.btndialog_chooseexisting);
		choose.setTypeface(type);
		
		choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				permissionHelper = new com.pelletix.hemo.utility.PermissionRequester(NewBleed.this);
				// Choosing an existing image needs only storage (request 142); when granted,
				// onPermissionGranted opens the gallery picker.
				permissionHelper.requestPermission(NewBleed.this, PermissionType.STORAGE, "STORAGE_FILE",142,false,true,null,false,false);
				sourcedialog.cancel();
			}
		});		
	}
	// Called before opening the profile editor 
	private void resetFocusedView(Boolean focusRequest) {								
		dismissCurrentFocus(focusRequest);	
	}
	
	// Re-applies the action bar's view
	private void dismissCurrentFocus(Boolean focusrequest) {
		View view = getSupportActionBar().getCustomView();
		getSupportActionBar().setCustomView(view);
	}

	// Saves the bleed record built from the form entries 
	private void saveBleedRecord() {
		String photoUri = null;
		// Every value is read back from the form views, except where selectedPart has a non-empty
		// title, which then replaces the shortened location text.
		String notes = notesEdit.getText().toString();
		String location = locationView.getText().toString();
		if (selectedPart != null && !TextUtils.isEmpty(selectedPart.getTitle())) {
			location = selectedPart.getTitle();
		}
		String date = dateView.getText().toString().trim();
		// Joins the date and time texts into one string, which is both stored on the session and
		// parsed below.
		date += " " + timeView.getText().toString();
		// The session is created first; its entry id links the BleedRecord below to it.
		ActivitySession session = new ActivitySession(SessionManager.getInstance().getCurrentPatient().getId(), location, date, notes, "1",
				getApplicationContext());

		// Picks the current photo URI the same way the photo click handler does; usePickedImage is
		// cleared after it is used.
		if (useCameraImage) {
			photoUri = cameraUri == null ? "" : cameraUri.toString();
		} else if (usePickedImage) {
			usePickedImage = false;
			photoUri = pickedImageUri  == null ? "" : pickedImageUri.toString();
		}else{
			photoUri = secondaryPhotoUri == null ? "" : secondaryPhotoUri.toString();
		}

		String type = typeView.getText().toString();
		String level = Integer.toString(painScale.getLevel());

		String sensitivity = severityView.getText().toString();

		String imagePath = photoUri;
		String primarySite="";
		String primaryDetailedSite="";
		String secondarySite ="";

		// Site details come only from selectedPart; each stays empty when it is missing.
		if(selectedPart != null ) {
			if (selectedPart.getPrimarySite() != null) {
				primarySite = selectedPart.getPrimarySite().toString();
			}
			if (selectedPart.getPrimaryDetailedSite() != null) {
				primaryDetailedSite = selectedPart.getPrimaryDetailedSite().toString();
			}
			if (!TextUtils.isEmpty(selectedPart.getSecondarySite())) {
				secondarySite = selectedPart.getSecondarySite();
			}
		}

		long bleedTime;
		try {
			// If the joined text does not match the pattern, the time falls back to
			// bleedTimeMillis (set at creation, or by the date picker).
			bleedTime = FileUtils.parseDateToMillis("MM/dd/yyyy hh:mm aa", date);
		} catch (ParseException e) {
			e.printStackTrace();
			bleedTime = bleedTimeMillis;
		}
		//saves reference of selected photo at every call and adds it.
		if (null != cameraFilePath) {
			imagePath = cameraFilePath;
		}
		// The same path is passed for both image arguments.
		BleedRecord bleed = new BleedRecord(session.getEntryId(), location, level, sensitivity, type,
						bleedTime, imagePath,imagePath,
				getApplicationContext(),primaryDetailedSite, primarySite, secondarySite);

		// Tells the caller that an entry was saved; finishing is left to the callers.
		setResult(RESULT_OK);

	}
	// Menu item selection handler 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent myIntent;

		switch (id) {

			case R.id.menu_done:
				AppInitializer.onNewBleedDone();
				String validMessage = "";
				// The location counts as missing while the placeholder text is still shown, even
				// if the flag was set before.
				if (locationView.getText().equals("Select")) {
					locationSelected = false;
				}

				// All three of location, type and severity are needed; otherwise the first missing
				// one, in that order, is reported in a toast.
				if (locationSelected
						&& typeSelected && severitySelected) {
					if(repeatMode)
					{
						this.saveBleedRecord();
						finish();
					}
					else{
						//After saving get user decision back , take him back to main screen or show new form
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.NewBleed_added_title);
						builder.setMessage(R.string.NewBleed_added_message);
						// Both buttons save first; "Log Infusion" then finishes this form and
						// opens NewInfusion with the same "repeat" extra this form reads.
						builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								saveBleedRecord();
								finish();
							}
						});
						builder.setNegativeButton("Log Infusion", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								saveBleedRecord();
								Intent myIntent = new Intent(NewBleed.this, NewInfusion.class);
								myIntent.putExtra("repeat", true);
								finish();
								startActivity(myIntent);
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				} else {

					if (!locationSelected)
						validMessage = "Please enter valid bleed location";
					else if (!typeSelected)
						validMessage = "Please enter valid bleed type";
					else
						validMessage = "Please enter valid bleed severity";

					Toast toast = Toast.makeText(getApplicationContext(),
							validMessage, Toast.LENGTH_SHORT);
					toast.show();
				}
				
				break;

			case R.id.menusafetyinfo:
				myIntent = new Intent(this, SafetyInfo.class);
				myIntent.putExtra("showActionBar", true);
				startActivity(myIntent);
				break;
			case R.id.menuterms:
				myIntent = new Intent(this, TermsAndConditions.class);
				startActivity(myIntent);
				break;
		}
		// Each handled item still falls through to the superclass.
		return super.onOptionsItemSelected(item);
	}
		/**
		 * Runtime permission handling
		 */

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result to the latest requester, which reports back through
		// onPermissionGranted or onPermissionDenied.
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);


	}

	@Override
	public void onPermissionGranted(int requestFor) {

		switch (requestFor) {
			// Camera was granted, so storage is requested next under 141; only after that grant
			// does the capture start.
			case 131:
				permissionHelper =  new com.pelletix.hemo.utility.PermissionRequester(NewBleed.this);
				permissionHelper.requestPermission(NewBleed.this, PermissionType.STORAGE, "STORAGE_FILE",141,false,true,null,false,false);
				break;
			case 141:
				launchCameraCapture();
				break;
			case 142:
				// Opens a chooser for images from external media; the result comes back as 144.
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, "Select Picture"),
						144);
				break;

		}

	}

	@Override
	public void onPermissionDenied(int requestFor) {
		switch (requestFor) {

			// A denied camera request and a denied storage request (for capture or for picking)
			// are each passed to the shared handler with the matching permission name.
			case 131:
				com.pelletix.hemo.utility.PermissionUtils.handlePermissionDenied(this, true,
						new String[] { Manifest.permission.CAMERA });
				break;

			case 141:
			case 142:
				com.pelletix.hemo.utility.PermissionUtils.handlePermissionDenied(this, true,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
				break;

		}

	}
}
