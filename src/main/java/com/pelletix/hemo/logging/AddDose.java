/*
 * Screen for entering or editing one dose record: lot number, expiration month/year, units per
 * dose and quantity. The fields are prefilled from the dose record in SessionManager unless the
 * intent marks a fresh entry, and scan or photo results arriving in onActivityResult can fill them
 * further. The Done menu item validates the total dose, builds a new DoseRecord, stores it back in
 * SessionManager and returns the supply change to the caller as a result extra. The year, month,
 * day and cameraImagePath fields are shared between the dialogs, the activity results and the save
 * step.
 */
package com.pelletix.hemo.logging;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.pelletix.hemo.R;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;
import com.pelletix.hemo.utility.PermissionRequester;
import com.pelletix.hemo.utility.PermissionType;
import com.pelletix.hemo.utility.PermissionUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import core.BaseActivity2;
import common.ExpirationDatePicker;
import core.ImageUtils;
import core.SessionManager;
import database.DatabaseHelper;
import model.DoseRecord;
import androidx.core.app.ActivityCompat;
import util.FileUtils;

public class AddDose extends BaseActivity2 implements View.OnClickListener, PermissionUtils.PermissionCallback
{
	EditText lotNumberField;
	TextView expirationDateField;

	/**
	 * True only when the "isEdit" extra is "2"; checkTotalDose then subtracts the new total from
	 * the old record's units times quantity.
	 */
	private boolean isEditMode;
	/**
	 * Set just before the capture intent starts, then read when the capture result arrives and
	 * when the record is saved.
	 */
	private String cameraImagePath;
	EditText iuField;
	TextView doseTextView;
	EditText quantityField;

	ImageView thumbnail;

	/**
	 * Written by the onCreate prefill, the date-set listener and the expiry dialog's button; the
	 * month base differs by source (raw picker month, parsed month minus one, dialog month plus
	 * one).
	 */
	private int year, month, day;
	final Calendar calendar = Calendar.getInstance();
	String displayedDate;
	/**
	 * Today's date taken once in onCreate, with the month already shifted to 1-based.
	 */
	private int initialYear, initialMonth, initialDay;

	/**
	 * Reset to 0 on every Done press and set by checkTotalDose before it is sent back in the
	 * result intent.
	 */
	private long supplyToBeUpdated = 0;
	
	static final int DATE_DIALOG_ID = 999;	 
	private ExpirationDatePicker expirationDatePicker;

	Button scanProductButton;

	/**
	 * Stays null until the scan button runs the camera flow, so permission results before that are
	 * not forwarded.
	 */
	private PermissionRequester permissionHelper = null;

	private boolean isNumeric(String str)
	{
		// Empty strings are rejected explicitly, because TextUtils.isDigitsOnly returns true for
		// them.
		return !TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_dose);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView tvTitle = toolbar.findViewById(R.id.txt_title);
		tvTitle.setText(getString(R.string.title_add_new_dose));
		setSupportActionBar(toolbar);

		// The month gets 1 added after Calendar returns it zero-based, so for example index 0 is
		// stored as 1.
		initialYear = calendar.get(Calendar.YEAR);
		initialMonth = calendar.get(Calendar.MONTH);
		initialMonth = initialMonth + 1;
		initialDay = calendar.get(Calendar.DAY_OF_MONTH);
		lotNumberField = (EditText) findViewById(R.id.add_dose_lot_number);
		expirationDateField = (TextView) findViewById(R.id.add_dose_exp_date);

		((RelativeLayout) findViewById(R.id.ll_expirationdate)).setOnClickListener(this);
		doseTextView = (TextView) findViewById(R.id.dose_text);
		iuField = (EditText) findViewById(R.id.add_dose_iu);
		quantityField = (EditText) findViewById(R.id.add_dose_quantity);

		RelativeLayout photo = (RelativeLayout) findViewById(R.id.ocr_button);
		thumbnail = (ImageView) findViewById(R.id.thumbnail);

		scanProductButton = (Button) findViewById(R.id.tv_scan_product_info);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		scanProductButton.setTypeface(font);

		// The intent extra takes priority; an absent or empty extra falls back to the factor type
		// of the product selected in SessionManager.
		String factor = null;
		if (getIntent().hasExtra("keyFactorType"))
		{
			factor = getIntent().getStringExtra("keyFactorType");
		}

		if (TextUtils.isEmpty(factor))
		{
			factor = SessionManager.getInstance().getSelectedProduct().getFactorType();
		}

		if (factor != null)
		{
			// Only a fixed set of factor names, each checked in mixed and upper case, routes the
			// button to this activity's onClick and its camera-permission flow; every other factor
			// gets the photo-taking listener below.
			if (factor.contains("Xyntha") || factor.contains("Xyntha Solofuse") || factor.contains("BeneFIX")
					|| factor.contains("XYNTHA") || factor.contains("XYNTHA SOLOFUSE") || factor.contains("BENEFIX"))
			{
				scanProductButton.setOnClickListener(this);
			}
			else
			{
				scanProductButton.setText(getResources().getString(R.string.add_dose_camera_btn_take_photo_text));
				scanProductButton.setTypeface(font);
				scanProductButton.setTextSize(15);

				scanProductButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						Log.v("Hemmobile", "Scan product clicked");
						// From API 23 to 32, this click asks for storage read access when it is
						// missing (request code 2909) and starts no capture then; once access is
						// there, it starts the capture as older versions do. From API 33 on, that
						// access is never granted, and the capture starts without it.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
								&& Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
								&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							Log.v("Hemmobile", "Scan product Build.VERSION_CODES.M");
							ActivityCompat.requestPermissions(AddDose.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
						} else {
							Log.v("Hemmobile", "Scan product < Build.VERSION_CODES.M");
							Date date = new Date();

							// The file name is a timestamp down to the second, so two photos
							// within the same second share the same path.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss");
							String newPicFile = dateFormat.format(date) + ".jpg";
							String outPath = Environment.getExternalStorageDirectory().getPath() + "/" + newPicFile;

							File outFile = new File(outPath);

							Uri fileUri = FileProvider.getUriForFile(AddDose.this, getApplicationContext().getPackageName() + ".provider", outFile);

							cameraImagePath = outPath;
							Intent takePictureIntent = new Intent();
							takePictureIntent.setAction("android.media.action.IMAGE_CAPTURE");
							// The camera app writes straight to the FileProvider URI, so the
							// result intent carries no image and the thumbnail is loaded from
							// cameraImagePath instead.
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
							takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivityForResult(takePictureIntent, 1337);
						}
					}
				});
			}
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Any "isEdit" value other than "1" prefills the fields from the session's dose
			// record, so edit mode and other non-fresh launches both show the stored values.
			isEditMode = ("2".equalsIgnoreCase(extras.getString("isEdit")));
			if (!(extras.getString("isEdit").equalsIgnoreCase("1")))
			{
				lotNumberField.setText(SessionManager.getInstance().getDoseRecord().getLotNumber());
				iuField.setText(Integer.toString(SessionManager.getInstance().getDoseRecord().getUnits()));
				quantityField.setText(Integer.toString(SessionManager.getInstance().getDoseRecord().getQuantity()));
				expirationDateField.setText(SessionManager.getInstance().getDoseRecord().getExpirationDate());
			
				if (!TextUtils.isEmpty(SessionManager.getInstance().getDoseRecord().getImagePath()))
				{
					showThumbnail(SessionManager.getInstance().getDoseRecord().getImagePath());
				}

				String expirySpinnerValue = SessionManager.getInstance().getDoseRecord().getExpirationDate();
				// The stored expiry must be exactly two numeric parts split by "/"; otherwise the
				// field is cleared so no malformed value is shown.
				if (!TextUtils.isEmpty(expirySpinnerValue) && expirySpinnerValue.contains("/"))
				{
					String[] expiryParts = expirySpinnerValue.split("/");
					if(expiryParts != null && expiryParts.length == 2 && isNumeric(expiryParts[0]) &&
							isNumeric(expiryParts[1]))
					{
						month = Integer.parseInt(expiryParts[0]) - 1;
						year = Integer.parseInt(expiryParts[1]) + 1900;
					}
					else
						expirationDateField.setText("");
				}
				else
				{
					expirationDateField.setText("");
				}
			}
		}
	}
	
	
	/*
	 * Creates the month/year picker dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DATE_DIALOG_ID makes a dialog; any other id returns null and no dialog is shown.
		switch (id) {
		case DATE_DIALOG_ID:
			DatePickerDialog dlg = createDatePickerDialog();
			dlg.setTitle("");
			
			return dlg;
		}
		return null;
	}

	private DatePickerDialog createDatePickerDialog() {
		// The initial date comes from the today values captured in onCreate, not from any expiry
		// already entered.
		final DatePickerDialog mCalendarDialog = new DatePickerDialog(this, dateSetListener, initialYear, initialMonth, initialDay);
        mCalendarDialog.getDatePicker().setCalendarViewShown(false);
        // Private fields of the dialog and picker are reached by reflection to hide the day
        // spinner and calendar view, so only month and year stay visible; if a name is absent
        // nothing is hidden, and any exception is printed while the unchanged dialog is still
        // returned.
        try {
            // Gets DatePickerDialog fields and iterate through them
            for (Field datePickerDialogField : mCalendarDialog.getClass().getDeclaredFields()) {
                // Gets the DatePicker instance
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(mCalendarDialog);
                    // Iterates through DatePicker fields and hides the day and calendar views
                    for (Field datePickerField : datePickerDialogField
                            .getType().getDeclaredFields()) {
                        if ("mDayPicker".equals(datePickerField.getName()) | "mDaySpinner".equals(datePickerField.getName())|"mCalendarView"
                                .equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mCalendarDialog;
	}
	/**
	 * Stores the picked date and shows it as month/year in the expiration date field
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int selectedYear,
					int selectedMonth, int selectedDay) {              
				// The picker's month is kept as given and only the displayed text adds 1, so month
				// index 11 is shown as "12/" followed by the year.
				year = selectedYear;
				month = selectedMonth;
				day = selectedDay; 
				displayedDate = ((month +1) + "/"  + year);
				expirationDateField.setText(displayedDate);      
				
			}

		};


		/**
		 * This method detects that Total Dose is above the range (999999 IU)
		 * and otherwise computes the supply change to report back.
		 */
		private boolean checkTotalDose(int currentQuantity) {
			// Precondition: the caller has already checked that the IU field is non-empty, since
			// an empty string passes isDigitsOnly and would reach Long.parseLong.
			boolean shouldValuesBeSaved = true;
			DatabaseHelper myDbHolder = new DatabaseHelper(this);
			myDbHolder.getCurrentSupply();
			String currentDoseString = iuField.getText().toString();
			long currentDose = TextUtils.isDigitsOnly(currentDoseString) ? Long.parseLong(currentDoseString) : 0;
			// The long dose makes this a long multiply; with IU 250000, quantity 3 gives 750000
			// and passes, while quantity 4 gives 1000000 and is rejected with a toast.
			long currentDoseMultiplication = currentQuantity * currentDose;
			
			if(currentDoseMultiplication <= 999999) {
				long oldTotal = isEditMode ? SessionManager.getInstance().getDoseRecord().getUnits() * SessionManager.getInstance().getDoseRecord().getQuantity() : 0;
				// In edit mode an old record of 1000 IU x 2 and a new entry of 500 IU x 3 give
				// 2000 - 1500 = 500; in add mode the same entry gives -1500.
				supplyToBeUpdated = oldTotal - currentDoseMultiplication;
			} else {
				Toast.makeText(AddDose.this,getResources().getString(R.string.add_dose_total_dose_alert_text), Toast.LENGTH_LONG).show();
				shouldValuesBeSaved = false;
			}
			
			return shouldValuesBeSaved;
		}
		

		
		
		/*
		 * Fills the fields from the scanned product data or shows the captured photo
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Cancelled or failed results are ignored, and super is always called afterwards.
			if (resultCode == RESULT_OK) {

				if (requestCode == 450)
				{
					SharedPreferences sp = getSharedPreferences("hemoConfig", MODE_PRIVATE);
	
					// The preference flag lets the scan screen mark that it was cancelled, in
					// which case no scanned value is copied into the fields.
					if (!sp.getBoolean("camefromsimplecancel", false))
					{
						lotNumberField.setText(SessionManager.getInstance().getScannedLotNumber());

						String month_year = SessionManager.getInstance().getScannedExpiryDate();
						// Everything except digits and slashes is removed; a value without a slash
						// then throws at index 1 inside the try, is logged, and the digits-only
						// string goes on to the MM/yyyy check below.
						month_year = month_year.replaceAll("[^0-9/]","");
						if(!month_year.trim().isEmpty())
						{
							try
							{
								String[] entdatelist = month_year.split("/");
								StringBuilder toMonth = new StringBuilder(entdatelist[0]);
								StringBuilder toYear = new StringBuilder(entdatelist[1]);

								// A two-digit year is taken as 20xx; otherwise zeros pad the year to
								// 4 and the month to 2 characters, so "3/25" becomes "03/2025" and
								// "12/2026" stays as it is.
								if (toYear.length() == 2)
								{
									toYear = toYear.insert(0, "20");
								}
								while (toYear.length() < 4)
								{
									toYear = toYear.insert(0, "0");
								}

								while (toMonth.length() < 2)
								{
									toMonth = toMonth.insert(0, "0");
								}

								// A month or year of zero empties the value, which clears the
								// field below.
								if (Integer.parseInt(toMonth.toString()) == 0 || Integer.parseInt(toYear.toString()) == 0)
									month_year = "";
								else
									month_year = toMonth + "/" + toYear;
							}
							catch(Exception e)
							{
								FileUtils.logException(e, "add dose");
							}
						}

						if (Objects.equals(month_year, "") || !isValidExpiryDate(month_year))
							expirationDateField.setText("");
						else
							expirationDateField.setText(month_year);

						String units = SessionManager.getInstance().getScannedUnits();
						// Only digits are kept; if nothing is left, the IU field is set to "0"
						// instead of being left empty.
						units = units.replaceAll("[^\\d]", "");

						if (units != null && !units.trim().isEmpty())
							iuField.setText(units);
						else
							iuField.setText("0");
					}
				}
				else if (requestCode == 1337){
					// The path was recorded before the capture started, so the thumbnail is read
					// from the file the camera wrote.
					if (cameraImagePath != null) {
						showThumbnail(cameraImagePath);
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	

		@Override
		public void onBackPressed() {
			//Goes into clear directory for the remove camera cache if any 
			try 
			{
				// Any failure while deleting the fixed scan cache directory is ignored, so back
				// navigation still goes ahead.
				FileUtils.deleteRecursively(new File("/mnt/sdcard/SimpleAndroidOCR"));
			} 
			catch (Exception e)
			{}
			super.onBackPressed();
		}



		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			// Inflate the menu; this adds items to the action bar if it is
			// present.
			getMenuInflater().inflate(R.menu.done_menu, menu);
			// The title of the first inflated item is replaced with the localized Done text.
			menu.getItem(0).setTitle(getResources().getString(R.string.add_dose_screen_done_button_text));
			return true;
		}
		
		/*
		 * Validates the input and saves the dose record, or opens the
		 * safety info or terms screens
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			Intent i;
			// Handle item selection
			switch (item.getItemId())
			{
				case R.id.menu_done:
					// Reset first so that a failed validation never carries over a supply change
					// from an earlier press.
					supplyToBeUpdated = 0;
					int quantity = 0;
					String error = "";
					if (!iuField.getText().toString().matches("") && !quantityField.getText().toString().matches(""))
					{
						// A quantity with non-digit characters stays 0 and is reported with the
						// quantity alert, the same as an entered zero.
						if (TextUtils.isDigitsOnly(quantityField.getText().toString()))
							quantity = Integer.parseInt(quantityField.getText().toString());

						if (quantity == 0)
							error = getResources().getString(R.string.add_dose_quantity_alert_text);
						else
						{
							// When the total dose is over the limit, checkTotalDose has already
							// shown its toast, so the switch is left without another message.
							if (!checkTotalDose(quantity))
								break;

							Date d1 = new Date();
							Date d = new Date(year-1900,month,day);

							int doseUnits = 0;
							String currentDoseString = iuField.getText().toString();
							try{
								// A parse failure, for example an IU value too large for int,
								// leaves doseUnits at 0 and leads to the "at least 1" message.
								doseUnits = Integer.parseInt(currentDoseString);
							}
							catch (Exception e){
								e.printStackTrace();
							}
							if (doseUnits >= 1) {
								DoseRecord rec;
								rec = new DoseRecord(expirationDateField.getText().toString(), lotNumberField.getText().toString(), doseUnits,
								quantity, AddDose.this.getApplicationContext());
								// Copying the session record's id makes the new record carry the
								// same id as the one loaded for the edit.
								if (SessionManager.getInstance().getDoseRecord() != null)
								rec.setId(SessionManager.getInstance().getDoseRecord().getId());

								// A photo taken during this visit replaces the image path;
								// otherwise an edited record keeps the photo it was loaded with.
								if (!TextUtils.isEmpty(cameraImagePath)) {
									rec.setImagePath(cameraImagePath);
								} else if (isEditMode) {
									rec.setImagePath(SessionManager.getInstance().getDoseRecord().getImagePath());
								}

								SessionManager.getInstance().setDoseRecord(rec);
								Intent intent = new Intent();
								intent.putExtra("supplyToBeUpdated", supplyToBeUpdated);
								setResult(RESULT_OK, intent);
								finish();
								break;
							}
							// The message is built from the label's current text, so it names
							// whatever the dose label shows.
							error = doseTextView.getText() + " should be atleast 1";
						}
						Toast.makeText(AddDose.this, error, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(getApplicationContext(), R.string.AddDose_fill_mandatory_fields, Toast.LENGTH_LONG).show();

					break;

				case R.id.menusafetyinfo:
					i= new Intent(this, SafetyInfo.class);
					i.putExtra("showActionBar", true);
					startActivity(i);
					break;

				case R.id.menuterms:
					i= new Intent(this, TermsAndConditions.class);
					startActivity(i);
					break;
			}

			// Runs after every menu selection, including a successful save, so the scan cache
			// directory is always cleared before returning false.
			try 
			{
				FileUtils.deleteRecursively(new File("/mnt/sdcard/SimpleAndroidOCR"));
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return false;
		}


		@Override
		public void onClick(View view) {
			switch (view.getId()){
				case R.id.ll_expirationdate:
					expirationDatePicker = new ExpirationDatePicker(AddDose.this);
					expirationDatePicker.setButtonListeners(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The expiry month is stored as the dialog's month plus one, and the
							// day is fixed at 30 because only month and year are chosen.
							year = expirationDatePicker.getYear();
							month = expirationDatePicker.getMonth() + 1;
							day = 30;
							expirationDateField.setText(month + "/" + year);
						}
					},null);
					expirationDatePicker.show();
					break;
				case R.id.tv_scan_product_info:
					permissionHelper = new PermissionRequester(AddDose.this);
					// The helper is kept in permissionHelper so onRequestPermissionsResult can
					// forward the system callback for request 130 to it.
					permissionHelper.requestPermission(AddDose.this, PermissionType.CAMERA, "CAMERA_PERMISSION", 130, false, true, null, false, false);
					break;
			}

		}





	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The helper only exists once the camera permission flow was started
		if (permissionHelper != null) {
			// Forwarding lets the helper finish the camera permission flow it started from the
			// scan button.
			permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void requestCameraPermission(int requestCode) {

		// Invoked through PermissionUtils.PermissionCallback; asks only for the camera permission.
		PermissionUtils.requestPermissions(AddDose.this,true
				, new String[]{Manifest.permission.CAMERA});

	}

	@Override
	public void onPermissionDenied(int requestCode) {

	}

	private void showThumbnail (String path) {
		String imageFilePath = new File(path).getPath();
		Uri imageUri = Uri.parse(imageFilePath);
		// The EXIF-style orientation is read first so the decoded bitmap is drawn upright.
		int orientation = ImageUtils.getImageOrientation(AddDose.this, imageUri, imageFilePath);
		final Bitmap bitmap = ImageUtils.decodeBitmap(new File(imageFilePath), orientation);
		// If decoding fails, the thumbnail keeps its current visibility and gets no click handler.
		if (bitmap != null) {
			thumbnail.setImageBitmap(bitmap);
			thumbnail.setVisibility(View.VISIBLE);
			thumbnail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Dialog dialog = new Dialog(AddDose.this);
					dialog.setContentView(R.layout.image_preview_popup);
					ImageView ivPreview = dialog.findViewById(R.id.iv_img_preview);
					// The preview dialog reuses the bitmap already decoded, without reading the
					// file again.
					ivPreview.setImageBitmap(bitmap);
					dialog.show();

				}
			});
		}
	}

	public boolean isValidExpiryDate(String inDate) {

		// Only a ParseException counts as invalid; SimpleDateFormat is lenient by default, so
		// out-of-range parts are rolled over instead of rejected.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
		try {
			dateFormat.parse(inDate);
		} catch (ParseException pe) {
			pe.printStackTrace();
			return false;
		}
		return true;
	}

}
