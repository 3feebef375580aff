/*
 * Lets a user edit a patient profile: the activity loads the patient named by the "_id" extra,
 * fills the form, and on the Done menu item validates the fields and writes them to the database
 * through saveProfile. Sub-screens are launched for a result and routed back through
 * onActivityResult by request code: factor choice (22), caregiver editing (1111), terms acceptance
 * (2222), and camera or gallery photos. Photos need permissions first: the camera grant asks for
 * storage next, and only that second grant starts the capture. The form state (factorType,
 * hemoType, photoBytes, photoPath, the capture flags and the year/month/dayOfMonth fields) is
 * shared across these callbacks and read by validateInput and saveProfile. When the "isCaregiver"
 * preference is set, height, weight and gender are hidden, are not validated, and are saved as
 * empty strings.
 */
package com.pelletix.hemo.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import database.DatabaseHelper;

import model.FactorData;
import model.PatientProfile;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.logging.EditTotalSupply;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;
import com.pelletix.hemo.utility.PermissionRequester;
import com.pelletix.hemo.utility.PermissionType;
import com.pelletix.hemo.utility.PermissionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import core.BaseActivity2;
import core.DateDialog;
import helpers.EditTextWatcher;
import core.ImageUtils;
import core.PatientLoader;
import core.SessionManager;

/**
 * Acts as its own listener for view clicks (date row and factor supply button), for both radio
 * groups (gender and user type) and for permission results.
 */
public class EditProfileNew extends BaseActivity2 implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, PermissionUtils.PermissionCallback {

    private static final String TAG = EditProfileNew.class.getSimpleName();

    /**
     * Camera capture request code, checked in onActivityResult next to the literal codes 22, 1111
     * and 2222.
     */
    private static final int ACTION_REQUEST_FROM_HEMO_PHOTO = 1;
    private static final int ACTION_REQUEST_FROM_GALERY = 123;
    /**
     * Camera permission; a grant starts the storage request 131 rather than the camera itself.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 130;
    /**
     * Storage asked after camera permission; its grant calls captureImage.
     */
    private static final int PERMISSION_REQUEST_CAMERA_TO_STORAGE = 131;
    /**
     * Storage asked from "choose existing"; its grant opens the gallery picker with request code
     * 123.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 132;
    /**
     * Storage asked from onCreate; its grant loads the stored profile photo into the view.
     */
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE_INITIAL = 133;
    /**
     * In the switch-user flow, an age below this value sends the user to the terms screen before
     * saving, e.g. age 13 goes to terms and age 14 saves directly.
     */
    private static final int LEGAL_AGE = 14;
    /**
     * Key in the default shared preferences; its value is compared case-insensitively with the
     * string "true".
     */
    private static final String PREF_PASSCODE = "passcode";

    private PatientProfile patient;

    /**
     * Supplies today's date as the starting year, month and day for the date picker.
     */
    final Calendar calendar = Calendar.getInstance();
    private String photoPath = null;

    private EditText firstNameField;
    private EditText lastNameField;
    private TextView dateField;
    private EditText emailField;
    /**
     * Holds "Male" until the stored gender or the gender radio group changes it; saveProfile
     * writes it only for non-caregivers.
     */
    private String gender = "Male";

    private EditText weightField;
    private Spinner feetSpinner;
    private Spinner inchSpinner;
    /**
     * Read from the same array resources as the spinner adapters, so a spinner position indexes
     * the matching string.
     */
    private String[] feetValues, inchValues;

    private ImageView photoView;
    /**
     * Holds the 200-pixel-high JPEG made from the last camera or gallery image; saveProfile
     * replaces the stored photo only when this is non-null.
     */
    private byte[] photoBytes; // Raw bytes of image
    private Button factorButton;
    private RadioButton radioA, radioB;

    /**
     * Starts as "A", is replaced by the stored hemo type in onCreate, and later takes the label
     * text of the checked radio button.
     */
    private String hemoType = "A";
    /**
     * Empty means no factor chosen, and validateInput then rejects the form in both modes.
     */
    private String factorType = "";
    /**
     * height is built as feetValue + " " + inchValue when Done is pressed; setupHeightSpinners
     * splits a stored height on that same single space.
     */
    private String height = "", weight = "", feetValue, inchValue;
    /**
     * Set from the "SwitchUser" intent extra; it turns on the verification dialog, the passcode
     * email reset and the age check before saving.
     */
    private boolean isSwitchUser = false;

    /**
     * month is zero-based as in Calendar; these three fields are shared by the date picker seed,
     * the date set listener and the age check.
     */
    int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH),
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

    /**
     * Copy of the stored factor supply row made in onCreate; onBackPressed writes it back to the
     * database.
     */
    private final FactorData factorSupply = new FactorData();

    private ImageView factorIcon;

    /**
     * Absolute path of the file the camera app writes to; it is saved in the instance state so a
     * result that arrives after recreation still finds it.
     */
    private String cameraFilePath;
    public static ArrayList<Activity> activities = new ArrayList<>();

    /**
     * Tell saveProfile which image copy step to run after the database update.
     */
    public boolean cameraCaptured = false, galleryPicked = false;

    /**
     * Replaced by a new requester for each request; onRequestPermissionsResult hands results to
     * whichever one was created last.
     */
    private PermissionRequester permissionHelper = null;
    /**
     * Read from the "prefs" preferences in onCreate; decides which fields are shown, validated and
     * saved.
     */
    private boolean isCaregiver;

    // show permission required prompt when a permission is denied
    @Override
    public void onPermissionDenied(int request) {
        switch (request) {
            case PERMISSION_REQUEST_CAMERA:
                PermissionUtils.showPermissionRequiredPrompt(this, true, new String[]{Manifest.permission.CAMERA});
                break;
            case PERMISSION_REQUEST_CAMERA_TO_STORAGE:
            // Both storage requests that fail share the storage prompt; request 132 from the
            // gallery path has no case here, so its denial shows nothing.
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_INITIAL:
                PermissionUtils.showPermissionRequiredPrompt(this, true,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
        }

    }

    /**
     * Asks for storage with code 133; the stored photo is shown only after onPermissionGranted
     * receives that grant.
     */
    private void requestStoragePermission() {
        permissionHelper = new PermissionRequester(EditProfileNew.this);
        permissionHelper.requestPermission(this, PermissionType.STORAGE, "STORAGE_FILE",
                PERMISSION_REQUEST_EXTERNAL_STORAGE_INITIAL, true, true,
                null, false, true);
    }

    /**
     * Binds both height spinners to their array resources, then preselects the stored height, e.g.
     * "5 7" selects the adapter entries "5" for feet and "7" for inches by looking up each
     * string's position.
     */
    private void setupHeightSpinners() {

        ArrayAdapter<CharSequence> feetAdapter = ArrayAdapter.createFromResource(this,
                R.array.feet_value_array, android.R.layout.simple_spinner_item);
        feetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        feetSpinner.setAdapter(feetAdapter);
        feetAdapter.notifyDataSetChanged();

        ArrayAdapter<CharSequence> inchAdapter = ArrayAdapter.createFromResource(this,
                R.array.inch_value_array, android.R.layout.simple_spinner_item);
        inchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inchSpinner.setAdapter(inchAdapter);
        inchAdapter.notifyDataSetChanged();

        // Runs only for a non-empty stored height, which is expected in the "feet inches" form
        // that onOptionsItemSelected builds.
        if (patient.getHeight() != null && !patient.getHeight().isEmpty()) {
            String[] feetAndInches = patient.getHeight().split(" ");
            String feet = feetAndInches[0];
            String inches = feetAndInches[1];
            int feetPosition = feetAdapter.getPosition(feet);
            feetSpinner.setSelection(feetPosition);
            int inchPosition = inchAdapter.getPosition(inches);
            inchSpinner.setSelection(inchPosition);
        }
    }

    /**
     * Shown at the end of onCreate in the switch-user flow: Cancel closes the whole screen, OK
     * only dismisses and leaves the form open for checking.
     */
    private void showUserTypeDialog(final PatientProfile profile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = EditProfileNew.this.getResources().getString(R.string.change_user_type);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setTitle(message);
        builder.setMessage(R.string.verify_patient_information);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });

        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            Log.d(TAG, "Patient info: " + profile.toString());
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Builds a timestamped .jpg name under the app's external Pictures/Hemophilia folder, hands
     * the camera a FileProvider URI for it, and keeps the plain path in cameraFilePath for
     * onActivityResult to decode.
     */
    public void captureImage() {
        Intent takePictureIntent = new Intent();
        takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        String relativePath = "empty";

        Date date = new Date();
        String dt = (new SimpleDateFormat("yyyy-MM-dd-kk-mm-ss")).format(date);
        dt = dt + ".jpg";
        File f = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/Hemophilia/");
        // mkdir creates only the last folder, which is enough because the Pictures folder is
        // returned by getExternalFilesDir.
        if (!f.exists()) {
            f.mkdir();
        }
        relativePath = Environment.DIRECTORY_PICTURES + "/Hemophilia/" + dt;
        f = new File(f, dt);
        cameraFilePath = f.toString();
        takePictureIntent.putExtra(
                MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", f));

        takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(takePictureIntent, ACTION_REQUEST_FROM_HEMO_PHOTO);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Tells saveProfile to run the camera image save after the profile is written.
        cameraCaptured = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the factor screen (22). A returned factor that differs case-insensitively from
        // the current one, including any non-empty value when none was chosen, goes through the
        // confirmation dialog; an equal one is adopted directly.
        if (requestCode == 22 && resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("factor_type")) {
                boolean isFactorChanged = !factorType.equalsIgnoreCase(data.getStringExtra("factor_type"));
                String newFactorType = data.getStringExtra("factor_type");
                if (isFactorChanged) {
                    showFactorChangeDialog(newFactorType);
                } else {
                    factorType = newFactorType;
                }
            }
            // The check icon is shown for any successful factor result, whether or not the factor
            // changed.
            factorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_navigation_accept));
        } else if (requestCode == ACTION_REQUEST_FROM_GALERY && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    Uri uri = data.getData();
                    // Resolves a file path for the picked URI; galleryPicked is set before
                    // decoding so saveProfile later copies this file.
                    photoPath = ImageUtils.getPathFromUri(getBaseContext(), uri);
                    galleryPicked = true;
                    if (!TextUtils.isEmpty(photoPath)) {
                        Bitmap bitmap = null;
                        int rotation = ImageUtils.getRotation(this, uri, photoPath);
                        // Remote paths are decoded from the content stream and rotated here; local
                        // files are decoded and rotated by ImageUtils.
                        if (photoPath.contains("http:") || photoPath.contains("https:")) {
                            InputStream is = getContentResolver().openInputStream(uri);
                            bitmap = BitmapFactory.decodeStream(is);
                            bitmap = ImageUtils.rotateBitmap(bitmap, rotation);
                        } else {
                            final File originalTempImageFile = new File(photoPath);
                            bitmap = ImageUtils.decodeRotatedFile(originalTempImageFile, rotation);
                        }

                        // scale the selected image for display, preserving the width/height aspect ratio
                        float ratio = (float) 200 / bitmap.getHeight();
                        // Scales to a height of 200 keeping the aspect ratio, e.g. a 1000x800
                        // bitmap gives ratio 0.25 and a 250x200 preview.
                        int width = (int) (bitmap.getWidth() * ratio);
                        int height = (int) (bitmap.getHeight() * ratio);
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        // The preview is re-decoded from the JPEG bytes (quality 80) so it shows
                        // the same image that will be stored in photoBytes.
                        if (scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bs)) {
                            byte[] compressed = bs.toByteArray();
                            scaledBitmap = BitmapFactory.decodeByteArray(compressed, 0, compressed.length);
                        }
                        photoView.setImageBitmap(scaledBitmap);
                        photoBytes = bs.toByteArray();

                    }
                } catch (Exception e) {
                    // Any failure while resolving, decoding or scaling the picked image ends here
                    // with a toast and a log line.
                    Toast.makeText(this,
                            R.string.unable_to_add_selected_image,
                            Toast.LENGTH_LONG).show();

                    Log.e("Camera", e.toString());
                }
            }
        } else if (requestCode == ACTION_REQUEST_FROM_HEMO_PHOTO) { // CameraIntent
            Bitmap photoBitmap = null;

            if (resultCode == RESULT_OK) {
                Uri photoUri = null; // Some devices require you to set output to a file, but others still pass a bitmap
                if (data != null) {
                    photoUri = data.getData();
                }
                if (photoUri == null && cameraFilePath != null) { // Phone requires you to save to a file
                    photoUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", new File(cameraFilePath));
                }
                // photoPath now points at the captured file, which saveProfile passes to the
                // camera image save.
                photoPath = new File(cameraFilePath).getPath();
                int rotation = ImageUtils.getRotation(this, photoUri, photoPath);

                final File originalTempImageFile = new File(photoPath);
                // Decodes the captured file and applies the rotation found from its URI and path.
                photoBitmap = ImageUtils.decodeCameraFile(originalTempImageFile, rotation);

                // scale the photo for display, preserving the width/height aspect ratio
                float ratio = (float) 200 / photoBitmap.getHeight();
                // Same 200-pixel-high scaling as the gallery branch, e.g. 3000x4000 gives ratio
                // 0.05 and a 150x200 preview.
                int width = (int) (photoBitmap.getWidth() * ratio);
                int height = (int) (photoBitmap.getHeight() * ratio);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(photoBitmap, width, height,
                        false);
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                if (scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bs)) {
                    // Here photoBytes changes only when JPEG compression succeeds.
                    photoBytes = bs.toByteArray();
                    scaledBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                }
                photoView.setImageBitmap(scaledBitmap);

            }

        } else if (requestCode == 1111 && resultCode == RESULT_OK) {
            // The caregiver edit launched from the user-type dialog finished, so this screen
            // closes too.
            finish();
        } else if (requestCode == 2222 && resultCode == RESULT_OK) {
            // Terms screen result (2222): accepted saves the profile, declined cancels and closes;
            // a result without the extra changes nothing.
            if (data != null && data.hasExtra("EULA_aggreed")) {
                boolean isEULAAccepted = data.getBooleanExtra("EULA_aggreed", false);
                if (isEULAAccepted) {
                    saveProfile();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
        // Writes back the supply values that onCreate read into factorSupply.
        DatabaseHelper db = new DatabaseHelper(
                getApplicationContext());
        db.open();
        db.updateFactorSupply(factorSupply);
        db.close();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Both the gender group and the user-type group report here; IDs not listed, such as the
        // patient radio, do nothing.
        switch (checkedId) {
            case R.id.radioButtonMale:
                gender = "Male";
                break;
            case R.id.radioButtonFemale:
                gender = "Female";
                break;
            case R.id.radio_caregiver:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String message = EditProfileNew.this.getResources().getString(R.string.change_user_type);
                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setTitle(message);
                builder.setMessage(R.string.change_profile_to_caregiver);
                // Answering No, or cancelling the dialog below, checks the patient radio again so
                // the group matches the current user type.
                builder.setNegativeButton(R.string.no, (dialog, which) -> {
                    RadioButton patientRadio = (RadioButton) findViewById(R.id.radio_patient);
                    patientRadio.setChecked(true);
                    dialog.dismiss();
                });
                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    // This screen finishes first; an existing caregiver profile opens for editing
                    // with request 1111, otherwise caregiver setup starts.
                    finish();
                    if (SessionManager.getInstance().hasCaregiverProfile()) {
                        Intent intent = new Intent(EditProfileNew.this, EditCaregiver.class);
                        intent.putExtra("SwitchUser", true);
                        startActivityForResult(intent, 1111);
                    } else {
                        Intent intent = new Intent(EditProfileNew.this, CaregiverProfileSetup.class);
                        intent.putExtra("SwitchUser", true);
                        startActivity(intent);
                    }
                });
                builder.setOnCancelListener(dialog -> {
                    RadioButton patientRadio = (RadioButton) findViewById(R.id.radio_patient);
                    patientRadio.setChecked(true);
                });
                builder.create().show();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.add_patient_date_layout:
                // Uses the deprecated managed dialog; ID 999 is built by onCreateDialog.
                showDialog(999);
                break;
            case R.id.btn_factor_supply:
                // The supply screen opens only after a factor is chosen and gets that factor, edit
                // flags and the patient ID.
                if (!TextUtils.isEmpty(factorType)) {
                    Intent intent = new Intent(getApplicationContext(),
                            EditTotalSupply.class);
                    if (!TextUtils.isEmpty(factorType)) {
                        intent.putExtra("factor_type", factorType);
                    } else {
                        intent.putExtra("factor_type", patient.getFactorType());
                    }
                    intent.putExtra("isEdit", "1");
                    intent.putExtra("editPatientFactorSupplyFlow", true);
                    intent.putExtra("patientId", patient.getPatientId());

                    startActivity(intent);
                } else {
                    Toast.makeText(EditProfileNew.this, R.string.please_select_your_factor, Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be set before any findViewById below.
        setContentView(R.layout.patient_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        txtTitle.setText(getString(R.string.title_profile));

        toolbar.findViewById(R.id.hemmobile_icon).setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        final TextView menuLabel = (TextView) findViewById(R.id.menulabelpatientprofile);
        menuLabel.setVisibility(View.VISIBLE);

        factorIcon = (ImageView) findViewById(R.id.add_patient_factor_img);

        final RelativeLayout dateLayout = (RelativeLayout) findViewById(R.id.add_patient_date_layout);

        RelativeLayout heightLayout = (RelativeLayout) findViewById(R.id.add_patient_height_layout);
        RelativeLayout weightLayout = (RelativeLayout) findViewById(R.id.add_patient_weight_layout);


        radioA = (RadioButton) findViewById(R.id.radioA);
        radioB = (RadioButton) findViewById(R.id.radioB);

        final RadioButton radioButtonMale = (RadioButton) findViewById(R.id.radioButtonMale);
        final RadioButton radioButtonFemale = (RadioButton) findViewById(R.id.radioButtonFemale);
        final RadioGroup radioGrpGender = (RadioGroup) findViewById(R.id.radioGrpGender);
        final RelativeLayout factorLayout = (RelativeLayout) findViewById(R.id.add_patient_factor_layout);

        firstNameField = (EditText) findViewById(R.id.editText_firstname);
        firstNameField.requestFocus();
        firstNameField.addTextChangedListener(new EditTextWatcher(firstNameField));

        lastNameField = (EditText) findViewById(R.id.editText_lastname);
        lastNameField.addTextChangedListener(new EditTextWatcher(lastNameField));

        dateField = (TextView) findViewById(R.id.add_patient_date);

        emailField = (EditText) findViewById(R.id.editText_email);
        weightField = (EditText) findViewById(R.id.editTextWeight);

        feetSpinner = (Spinner) findViewById(R.id.spinnerHeightFeet);
        inchSpinner = (Spinner) findViewById(R.id.spinnerHeightInch);

        factorIcon.setVisibility(View.VISIBLE);

        factorButton = (Button) findViewById(R.id.btn_factor_supply);
        factorButton.setOnClickListener(this);

        feetValues = getResources().getStringArray(R.array.feet_value_array);
        inchValues = getResources().getStringArray(R.array.inch_value_array);

        View layoutHeight = findViewById(R.id.add_patient_height_layout);
        View layoutWeight = findViewById(R.id.add_patient_weight_layout);
        View layoutGender = findViewById(R.id.add_patient_gender_layout);

        RadioGroup genderGroup = (RadioGroup) findViewById(R.id.radioGrpGender);
        genderGroup.setOnCheckedChangeListener(this);

        // Placeholder only; it is replaced by the loaded patient a few lines down.
        patient = new PatientProfile();

        Bundle extras = getIntent().getExtras();
        SharedPreferences prefs = getSharedPreferences("prefs", 0);
        // A caregiver sees no height, weight or gender rows, and those values are neither checked
        // nor saved for them.
        isCaregiver = prefs.getBoolean("isCaregiver", false);

        if (isCaregiver) {
            layoutHeight.setVisibility(View.GONE);
            layoutWeight.setVisibility(View.GONE);
            layoutGender.setVisibility(View.GONE);
            heightLayout.setVisibility(View.GONE);
            weightLayout.setVisibility(View.GONE);
            genderGroup.setVisibility(View.GONE);
        }


        // Needs the "_id" extra; every later step reads this loaded patient.
        patient = PatientLoader.loadPatient(extras.getString("_id"), EditProfileNew.this);

        Intent i = getIntent();
        if (i.hasExtra("SwitchUser")) {
            isSwitchUser = i.getBooleanExtra("SwitchUser", false);
        }
        Log.d(TAG, " Switch user value: " + isSwitchUser);

        if (isSwitchUser) {
            dateField.setText("");
        } else {
            dateField.setText(patient.getDateOfBirth());
        }

        // The presence of "EditPatient" hides the email field, and validateInput skips the email
        // check for a hidden field.
        if (i.hasExtra("EditPatient")) {
            emailField.setVisibility(View.GONE);
        } else {
            emailField.setVisibility(View.VISIBLE);

            // clear the email field when switching user while the passcode flow is enabled
            String passcode = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_PASSCODE, "false");
            // In the switch-user flow with the passcode preference "true", the email starts blank
            // on screen and in the patient object.
            if (isSwitchUser && passcode.equalsIgnoreCase("true")) {
                emailField.setText("");
                patient.setEmail("");
            }
        }

        if (icicle != null) {
            // Restores the capture path so a camera result after recreation can still be decoded.
            cameraFilePath = icicle.getString("mCameraFileName");
        }

        firstNameField.setText(patient.getFirstName());
        lastNameField.setText(patient.getLastName());
        emailField.setText(patient.getEmail());
        dateField.setText(patient.getDateOfBirth());

        if (!isCaregiver) {
            if (patient.getWeight() != null) {
                weightField.setText(patient.getWeight());
            }
            if (patient.getGender() != null) {
                if (patient.getGender().equals("Male")) {
                    gender = "Male";
                    radioButtonMale.setChecked(true);
                } else {
                    gender = "Female";
                    radioButtonFemale.setChecked(true);
                }
            }
        }

        photoView = (ImageView) findViewById(R.id.iv_add_photo);

        // Patient Photo
        requestStoragePermission();

        if (!isCaregiver) {
            setupHeightSpinners();
            heightLayout.setOnClickListener(this);
            weightLayout.setOnClickListener(this);
        }

        // factorType must be non-null here; a non-empty value marks the factor row with the check
        // icon.
        factorType = patient.getFactorType();
        if (!factorType.isEmpty()) {
            factorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_navigation_accept));
        }

        if (!isCaregiver) {
            View ruleAboveDate = findViewById(R.id.rule_above_date);
            ruleAboveDate.setVisibility(View.VISIBLE);
        }

        dateLayout.setVisibility(View.VISIBLE);
        dateLayout.setOnClickListener(this);

        hemoType = patient.getHemoType();
        // A stored type other than A or B leaves both radios unchecked while hemoType keeps the
        // stored value.
        if (patient.getHemoType().equalsIgnoreCase("B")) {
            radioB.setChecked(true);
        } else if (patient.getHemoType().equalsIgnoreCase("A")) {
            radioA.setChecked(true);
        }

        factorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MyFactor.class);
                // A null factor is sent as "" so the factor screen gets a string, together with
                // the current hemo type.
                if (TextUtils.isEmpty(factorType)) {
                    factorType = "";
                }
                intent.putExtra("factor_type", factorType);

                intent.putExtra("hemo_type", hemoType);
                intent.putExtra("camefromedit", true);

                startActivityForResult(intent, 22);
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPhotoSourceDialog();
            }
        });

        feetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the chosen strings that onOptionsItemSelected joins into height.
                feetValue = feetValues[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        inchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                inchValue = inchValues[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        factorButton.setVisibility(View.VISIBLE);

        final DatabaseHelper db = new DatabaseHelper(
                getApplicationContext());
        db.open();
        // Copies each non-null column of the stored supply into factorSupply; no row or an empty
        // row only sets the "enter supply" label.
        final ContentValues factorData = db.getFactorSupply(patient.getPatientId());
        db.close();

        if (factorData != null && factorData.size() > 0) {

            if (factorData.get("patientId") != null) {
                factorSupply.setPatientId(factorData
                        .getAsString("patientId"));
            }
            if (factorData.get("factorName") != null) {
                factorSupply.setFactorName(factorData
                        .getAsString("factorName"));
            }
            if (factorData.get("lotNumber") != null) {
                factorSupply.setLotNumber(factorData
                        .getAsString("lotNumber"));
            }
            if (factorData.get("expDate") != null) {
                factorSupply.setExpDate(factorData
                        .getAsString("expDate"));
            }
            if (factorData.get("totalSupply") != null) {
                factorSupply.setTotalSupply(factorData
                        .getAsInteger("totalSupply"));
            }
            if (factorData.get("amountLeft") != null) {
                factorSupply.setAmountLeft(factorData
                        .getAsInteger("amountLeft"));
                // A positive amount left shows the "change amount" label, zero or less shows
                // "enter supply"; onResume repeats this check.
                if (factorData.getAsInteger("amountLeft") > 0) {
                    factorButton
                            .setText(getResources()
                                    .getString(
                                            R.string.edit_profile_change_factor_amount_button_title));
                } else {
                    factorButton
                            .setText(getResources()
                                    .getString(
                                            R.string.edit_profile_enter_factor_supply_button_title));
                }
            }
            if (factorData.get("orderReminder") != null) {
                factorSupply.setOrderReminder(factorData
                        .getAsString("orderReminder"));
            }
            if (factorData.get("isSupplyMonitoring") != null) {
                factorSupply.setSupplyMonitoring(factorData
                        .getAsInteger("isSupplyMonitoring"));

            }
        } else {
            factorButton
                    .setText(getResources()
                            .getString(
                                    R.string.edit_profile_enter_factor_supply_button_title));
        }

        // Editing an existing patient hides the user-type choice.
        if (i.getBooleanExtra("EditPatient", false)) {
            findViewById(R.id.ll_user_type).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_user_type).setVisibility(View.VISIBLE);
        }

        // implement user type radio button click listener
        RadioGroup userTypeGroup = (RadioGroup) findViewById(R.id.rg_user_type);
        userTypeGroup.setOnCheckedChangeListener(this);
        // In the switch-user flow the user is asked to verify the loaded patient before editing.
        if (isSwitchUser) {
            if (patient != null) {
                showUserTypeDialog(patient);
            }
        }

    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        // Seeds the picker from a date like "3/14/2010": month 2 (zero-based), day 14, year 2010;
        // a non-numeric part keeps the values already stored.
        if (id == 999) {

            // set date picker to the date in the date field
            if (!TextUtils.isEmpty(dateField.getText().toString())) {
                try {
                    String mdyArr[] = TextUtils.split(dateField.getText().toString(), "/");
                    if (mdyArr != null && mdyArr.length == 3) {
                        month = Integer.parseInt(mdyArr[0]) - 1;
                        dayOfMonth = Integer.parseInt(mdyArr[1]);
                        year = Integer.parseInt(mdyArr[2]);
                    }
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                }
            }

            return new DateDialog(this, android.R.style.Theme_DeviceDefault_Dialog, dateSetListener, year, month, dayOfMonth);
        }
        // Only ID 999 builds a dialog; any other ID returns null.
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.done_menu, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept for a camera result that arrives after the activity was recreated.
        outState.putString("mCameraFileName", cameraFilePath);
    }

    @Override
    protected void onDestroy() {
        // Drops the preview bitmap and asks for a garbage collection before the activity is torn
        // down.
        photoView.setImageBitmap(null);
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_done:
                if (!isCaregiver) {
                    // Builds the height as the two spinner strings joined by one space, e.g. "5
                    // 7", and reads the weight text, before validation uses both.
                    height = feetValue + " " + inchValue;
                    weight = weightField.getText().toString();
                }

                if (validateInput()) {
                    // The switch-user flow clears the caregiver flag, then runs an age check
                    // before saving; other flows save at once.
                    if (isSwitchUser) {
                        SharedPreferences prefs = getSharedPreferences("prefs", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("isCaregiver", false);
                        editor.apply();
                        Log.e("@@@@", "isCaregiver false @ EditProfile");

                        Calendar now = Calendar.getInstance();

                        // Re-reads the date field in the "M/D/YYYY" form written by the date
                        // picker.
                        if (!TextUtils.isEmpty(dateField.getText().toString())) {
                            try {
                                String mdyArr[] = TextUtils.split(dateField.getText().toString(), "/");
                                if (mdyArr != null && mdyArr.length == 3) {
                                    month = Integer.parseInt(mdyArr[0]) - 1;
                                    dayOfMonth = Integer.parseInt(mdyArr[1]);
                                    year = Integer.parseInt(mdyArr[2]);
                                }
                            } catch (NumberFormatException e1) {
                                e1.printStackTrace();
                            }
                        }

                        // Age counts full years: one less while this year's birthday is still to
                        // come.
                        int age = now.get(Calendar.YEAR) - year;
                        // Example: the current year minus the birth year is 14, but the current
                        // month index is 4 and the birth month index is 6, so the age becomes 13
                        // and the terms screen opens.
                        if (now.get(Calendar.MONTH) < month
                                || (now.get(Calendar.MONTH) == month && now.get(Calendar.DAY_OF_MONTH) < dayOfMonth)) {
                            age--;
                        }
                        if (age < LEGAL_AGE) {
                            Intent termsIntent = new Intent(this,
                                    TermsandConditions.class);
                            termsIntent.putExtra("agevalidation", "showchkbox");
                            termsIntent.putExtra("switch_user_flow", true);
                            // The terms result arrives as request 2222, which saves or cancels.
                            startActivityForResult(termsIntent, 2222);
                        } else {
                            saveProfile();
                        }

                    } else {
                        saveProfile();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.EditProfile_enter_info, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.menuterms:
                intent = new Intent(this,
                        TermsAndConditions.class);

                startActivity(intent);
                break;
            case R.id.menusafetyinfo:
                intent = new Intent(this,
                        SafetyInfo.class);
                startActivity(intent);
                break;
        }
        // Every item falls through to the superclass after being handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Changing the hemo type clears factorType, so a new factor must be chosen before
     * validateInput passes; hemoType takes the button's label text.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radioA:
                if (checked) {
                    hemoType = (String) radioA.getText();
                    factorType = "";
                }
                break;
            case R.id.radioB:
                if (checked) {
                    hemoType = (String) radioB.getText();
                    factorType = "";
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the requester made by the latest request, which decides between the
        // granted and denied callbacks.
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The caregiver option is disabled during a user switch, and the patient radio is checked
        // on every resume; that ID has no case in onCheckedChanged, so no dialog opens.
        findViewById(R.id.radio_caregiver).setEnabled(!isSwitchUser);
        RadioButton patientRadio = (RadioButton) findViewById(R.id.radio_patient);
        patientRadio.setChecked(true);

        // update factor
        final DatabaseHelper db = new DatabaseHelper(
                getApplicationContext());
        db.open();
        // Refreshes the supply button label from the database, since the supply screen opened from
        // here can change the amount left.
        final ContentValues factorData = db.getFactorSupply(patient.getPatientId());
        db.close();
        if (factorData != null && factorData.size() > 0) {
            if (factorData.get("amountLeft") != null) {
                if (factorData.getAsInteger("amountLeft") > 0) {
                    factorButton
                            .setText(getResources()
                                    .getString(
                                            R.string.edit_profile_change_factor_amount_button_title));
                } else {
                    factorButton
                            .setText(getResources()
                                    .getString(
                                            R.string.edit_profile_enter_factor_supply_button_title));
                }
            }

        } else {
            factorButton
                    .setText(getResources()
                            .getString(
                                    R.string.edit_profile_enter_factor_supply_button_title));
        }

    }

    /**
     * Reads the weight and height fields set when Done is pressed, so it must run after that
     * assembly.
     */
    public boolean validateInput() {
        String fname = firstNameField.getText().toString().trim();
        String lname = lastNameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();

        // matches() needs the whole trimmed name to be letters, so "Ann" passes while "Mary Ann"
        // and "O'Neil" fail.
        boolean fn = !TextUtils.isEmpty(fname) && fname.matches("[A-Za-z]*$");
        boolean ln = !TextUtils.isEmpty(lname) && lname.matches("[A-Za-z]*$");
        // Only checks that a date is present, not its form.
        boolean date = !TextUtils.isEmpty(dateField.getText().toString().trim());
        // A shown email must be well formed. When the field is hidden (editing a patient) it is
        // not checked.
        boolean emailPattern = emailField.getVisibility() != View.VISIBLE
                || (!TextUtils.isEmpty(email)
                && Patterns.EMAIL_ADDRESS.matcher(email).matches());

        // A decimal weight such as "70.5" is accepted. Weight must be above 0.
        boolean weightValid = !TextUtils.isEmpty(weight) && Double.valueOf(weight) > 0;

        // Caregivers need names, date and factor; everyone else also needs a valid shown email, a
        // height and a weight.
        boolean isValid;
        if (!isCaregiver) {
            isValid = fn
                    && ln
                    && date
                    && emailPattern
                    && !factorType.isEmpty()
                    && !height.isEmpty() && weightValid;

        } else {
            isValid = fn
                    && ln
                    && date
                    && !factorType.isEmpty();
        }
        return isValid;
    }

    /**
     * Stores the picked date in the shared fields and shows it as "M/D/YYYY" without zero padding,
     * e.g. month index 2, day 5 gives "3/5/" plus the year; onCreateDialog and the age check parse
     * this form.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int day) {
            year = selectedYear;
            month = selectedMonth;
            dayOfMonth = day;

            // Month is 0 based so add 1
            dateField.setText(new StringBuilder().append(month + 1).append("/").append(dayOfMonth)
                    .append("/").append(year));
        }
    };

    /**
     * Offers cancel, take new (camera permission, then storage, then captureImage) or choose
     * existing (storage, then the gallery picker); each choice closes the dialog after starting
     * its request.
     */
    public void showPhotoSourceDialog() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // layout_dialog is the root of the dialog layout
        View layout = inflater.inflate(R.layout.dialoglayout, (ViewGroup) findViewById(R.id.layout_dialog));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();
        dialog.show();

        // The Roboto font is loaded from the app assets and set on all three buttons.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Button cancel = (Button) dialog.findViewById(R.id.btndialog_cancel);
        cancel.setTypeface(font);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        Button takenew = (Button) dialog.findViewById(R.id.btndialog_takenew);
        takenew.setTypeface(font);
        takenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionHelper = new PermissionRequester(EditProfileNew.this);
                permissionHelper.requestPermission(EditProfileNew.this, PermissionType.CAMERA, "CAMERA_PERMISSION",
                        PERMISSION_REQUEST_CAMERA, false, true, null, false, true);
                dialog.cancel();
            }
        });

        Button chooseexisting = (Button) dialog.findViewById(R.id.btndialog_chooseexisting);
        chooseexisting.setTypeface(font);
        chooseexisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionHelper = new PermissionRequester(EditProfileNew.this);
                permissionHelper.requestPermission(EditProfileNew.this, PermissionType.STORAGE, "STORAGE_FILE",
                        PERMISSION_REQUEST_EXTERNAL_STORAGE, true, true, null, false, true);
                dialog.cancel();
            }
        });
    }

    /**
     * Copies the form into the patient, writes it to the database, then copies any new image file,
     * makes this patient current in the session, stores its ID under "patientid" in "hemoConfig",
     * and finishes with RESULT_OK.
     */
    public void saveProfile() {
        patient.setFirstName(firstNameField.getText()
                .toString());
        patient.setLastName(lastNameField.getText()
                .toString());
        patient.setDateOfBirth(dateField.getText().toString());
        patient.setFactorType(factorType);
        if (!isCaregiver) {
            patient.setEmail(emailField.getText().toString());
            patient.setHeight(height);
            patient.setWeight(weight);
            patient.setGender(gender);
        } else {
            // Caregiver profiles store empty email, height, weight and gender whatever the fields
            // hold.
            patient.setEmail("");
            patient.setHeight("");
            patient.setWeight("");
            patient.setGender("");
        }

        if (photoBytes != null) {
            patient.setPhoto(photoBytes);
        }
        // With neither radio checked or selected, the hemo type loaded from the database is kept.
        if (radioA.isChecked() || radioA.isSelected()) {
            patient.setHemoType("A");
        } else if (radioB.isChecked() || radioB.isSelected()) {
            patient.setHemoType("B");
        }

        DatabaseHelper db = new DatabaseHelper(
                getApplicationContext());
        db.open();

        db.updatePatient(patient, patient.getPatientId());
        db.close();
        HemMobile.getInstance().setCurrentRole(HemMobile.UserRole.PATIENT);
        // Runs after the database write, so a copy failure is only printed and the saved profile
        // stands.
        if (galleryPicked) {
            try {
                ImageUtils.copyGalleryImage(getApplicationContext(), photoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (cameraCaptured) {
            // Passes the names and patient ID together with the captured file path.
            ImageUtils.saveCameraImage(getApplicationContext(), firstNameField.getText()
                    .toString(), lastNameField.getText().toString(), patient.getPatientId(), photoPath, true);
        }

        SessionManager.getInstance().setCurrentPatient(patient);

        SharedPreferences sharedPref = getSharedPreferences("hemoConfig",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("patientid", patient.getPatientId()).apply();

        setResult(RESULT_OK);
        HemMobile.getInstance().setCurrentRole(HemMobile.UserRole.PATIENT);
        finish();
    }

    /**
     * The dialog cannot be cancelled, so one of its two buttons always decides what happens to the
     * new factor.
     */
    public void showFactorChangeDialog(final String newFactorType) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.change_factor_popup_title));
        builder.setMessage(getResources().getString(R.string.change_factor_popup_text));
        builder.setNegativeButton(getResources().getString(R.string.change_factor_popup_btn_cancel_text),
                (dialog, which) -> {
                    // Keeping the old factor falls back to the session patient's factor when none
                    // is set, and resets the hemo radios and hemoType to the session patient's
                    // type.
                    if (TextUtils.isEmpty(factorType)) {
                        factorType = SessionManager.getInstance().getCurrentPatient().getFactorType();
                    }
                    factorIcon.setVisibility(View.VISIBLE);

                    // Set Hemo Type according to the existing factor type
                    if (SessionManager.getInstance().getCurrentPatient().getHemoType().equalsIgnoreCase("A")) {
                        radioA.setChecked(true);
                        hemoType = (String) radioA.getText();
                    } else {
                        radioB.setChecked(true);
                        hemoType = (String) radioB.getText();
                    }

                });
        builder.setPositiveButton(getResources().getString(R.string.change_factor_popup_btn_continue_text),
                (dialog, which) -> {
                    DatabaseHelper db = new DatabaseHelper(
                            getApplicationContext());
                    db.open();
                    // Continuing deletes this patient's stored supply before adopting the new
                    // factor, so the button goes back to "enter supply".
                    db.deleteFactorSupply(patient.getPatientId());
                    db.close();

                    factorType = newFactorType;
                    // An empty new factor falls back to the session patient's stored factor.
                    if (TextUtils.isEmpty(factorType)) {
                        factorType = SessionManager.getInstance().getCurrentPatient().getFactorType();
                    }
                    factorIcon.setVisibility(View.VISIBLE);
                    factorButton
                            .setText(getResources()
                                    .getString(
                                            R.string.edit_profile_enter_factor_supply_button_title));
                });
        builder.show();
    }

    @Override
    public void onPermissionGranted(int request) {
        switch (request) {
            case PERMISSION_REQUEST_EXTERNAL_STORAGE_INITIAL:
                // load the stored profile photo into the image view
                ImageUtils.loadProfilePhoto(getApplicationContext(), patient.getFirstName(), patient.getLastName(), patient.getPatientId());

                // Patient Photo
                byte[] img = patient.getPhoto();
                if (img != null) {
                    Bitmap b = BitmapFactory.decodeByteArray(img, 0, img.length);
                    photoView.setImageBitmap(b);
                }
                break;
            case PERMISSION_REQUEST_CAMERA:
                // The camera grant alone does not start a capture; storage is asked next with code
                // 131.
                permissionHelper = new PermissionRequester(EditProfileNew.this);
                permissionHelper.requestPermission(EditProfileNew.this, PermissionType.STORAGE, "STORAGE_FILE",
                        PERMISSION_REQUEST_CAMERA_TO_STORAGE, true, true, null, false, true);
                break;
            case PERMISSION_REQUEST_CAMERA_TO_STORAGE:
                // take photo from camera
                captureImage();
                break;
            case PERMISSION_REQUEST_EXTERNAL_STORAGE:
                // choose existing image from gallery
                Intent choosePictureIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                choosePictureIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(choosePictureIntent,
                        "Select Picture"), ACTION_REQUEST_FROM_GALERY);
                break;
        }
    }
}
