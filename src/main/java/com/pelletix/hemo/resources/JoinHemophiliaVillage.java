/*
 * A sign-up form that registers the user with a remote service. onCreate prefills name and email
 * from the user profile when the session's village member id is "-1", and from the village member
 * record otherwise. Hemo type and opt-in always come from the user profile. Radio listeners keep
 * the hemoType and careGiverFlag fields current. Submit builds a Registeration, then checks the
 * network and the email format. registerUser sends it on a worker thread and handles the reply on
 * the main thread. On success it records a preference and opens Visithaemovillage. The screen
 * closes after every reply.
 */
package com.pelletix.hemo.resources;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;

import util.FileUtils;
import j4.Logger;

import java.util.Objects;

import core.BaseActivity2;
import common.BleedRepository;
import core.SessionManager;

public class JoinHemophiliaVillage extends BaseActivity2 {
    /**
     * Starts as the trimmed profile value and is replaced by the checked hemo button's label
     * whenever the user changes that group. Submit sends whatever the field holds at click time.
     */
    String hemoType;
    /**
     * Holds the string "True" or "False", not a boolean. It is seeded to match the pre-checked
     * user-type button and then updated by that group's listener.
     */
    String careGiverFlag;
    /**
     * Label text of the last user-type button the user checked; it is read only to derive
     * careGiverFlag.
     */
    String userType;
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    TextView headerText;

    TextView termsText;
    WebView privacyWebView;
    /**
     * Rebuilt on every submit tap, so values from an earlier attempt never carry over.
     */
    Registeration registration;

    /**
     * Written by the worker thread in registerUser and read by the runnable that thread posts to
     * the main looper afterwards.
     */
    String registerResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.joinhemophilia);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView navTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        navTitle.setText(getString(R.string.title_stay_connected));

        setSupportActionBar(toolbar);

        // Loaded once and applied to the four radio buttons and to the submit button in whichever
        // branch runs.
        Typeface regular = Typeface.createFromAsset(
                getAssets(), "fonts/Roboto-Regular.ttf");

        // An exception thrown anywhere in this setup is caught below and logged, and the steps
        // after the throwing line do not run.
        try {

            headerText = (TextView) findViewById(R.id.joinHemoHeader);
            headerText
                    .setText(Logger.fromHtml(getResources().getString(
                            R.string.join_hemo_upper_header)));
            termsText = (TextView) findViewById(R.id.txtPrivacy1);
            termsText
                    .setText(Logger.fromHtml(getResources().getString(
                            R.string.The_join_haemophillia_terms)));

            // The privacy statement is loaded into a WebView from a URL held in a string resource,
            // not set as text.
            privacyWebView = (WebView) findViewById(R.id.txtPrivacy2);

            privacyWebView.setScrollbarFadingEnabled(true);
            privacyWebView
                    .loadUrl(getString(R.string.html_file_privacystatement_for_resources));

            RadioButton radioA = (RadioButton) findViewById(R.id.radioA);
            RadioButton radioB = (RadioButton) findViewById(R.id.radioB);

            radioA.setTypeface(regular);
            radioB.setTypeface(regular);

            RadioButton radioPatient = (RadioButton) findViewById(R.id.radioPatient);
            RadioButton radioCaregiver = (RadioButton) findViewById(R.id.radioCaregiver);

            radioPatient.setTypeface(regular);
            radioCaregiver.setTypeface(regular);

            // Objects.equals tolerates a null id; a null id is not equal to "-1", so it takes the
            // existing-member branch.
            if (Objects.equals(SessionManager.getInstance().getVillageMember().getId(), "-1")) { // user not registered as village member
                // The prefilled fields stay editable, and their current text is read only when
                // submit is tapped.
                String firstName = SessionManager.getInstance().getUserProfile().getFirstName();
                firstNameField = (EditText) findViewById(R.id.right1);
                firstNameField.setText(firstName);

                String lastName = SessionManager.getInstance().getUserProfile().getSurname();
                lastNameField = (EditText) findViewById(R.id.right2);
                lastNameField.setText(lastName);

                String emailAddress = SessionManager.getInstance().getUserProfile().getEmail();
                emailField = (EditText) findViewById(R.id.rightemail);
                emailField.setText(emailAddress);


                RadioGroup radioGroupHemo = (RadioGroup) findViewById(R.id.radioGroupHemo);

                // Example: a profile value of " a " trims to "a", equals "A" ignoring case, and
                // checks radioA. Any other value, including an empty string, checks radioB. trim()
                // requires getHemoType() to return non-null.
                hemoType = SessionManager.getInstance().getUserProfile().getHemoType().trim();

                if (hemoType.equalsIgnoreCase("A")) {
                    radioGroupHemo.check(R.id.radioA);
                } else {
                    radioGroupHemo.check(R.id.radioB);
                }

                RadioGroup radioGroupUser = (RadioGroup) findViewById(R.id.radioGroupUser);
                // check() runs before the listener is attached and so fires no callback.
                radioGroupUser.check(R.id.radioPatient);
                // the pre-checked choice is what is sent until the user changes it
                careGiverFlag = "False";

                radioGroupUser
                        .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // Looks up the newly checked button by its id and uses its label.
                                // A label equal to "Caregiver" in any case sets "True", and every
                                // other label sets "False", so editing that label text changes
                                // what is sent.
                                RadioButton rb = (RadioButton) group
                                        .findViewById(checkedId);
                                if (rb.isChecked()) {

                                    userType = rb.getText().toString().trim();
                                    if (userType.equalsIgnoreCase("Caregiver")) {
                                        careGiverFlag = "True";
                                    } else {
                                        careGiverFlag = "False";
                                    }
                                }
                            }
                        });

                // Final so the submit listener below can capture it. The value is read once here,
                // not at click time.
                final boolean optIn = SessionManager.getInstance().getUserProfile().isOptIn();
                ((RadioGroup) findViewById(R.id.radioGroupHemo)).getCheckedRadioButtonId();
                // After the user changes this group, hemoType holds the button's label instead of
                // the profile value. An untouched form sends the trimmed profile string, for
                // example "a".
                radioGroupHemo
                        .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                RadioButton rb = (RadioButton) group
                                        .findViewById(checkedId);
                                if (rb.isChecked()) {
                                    hemoType = rb.getText().toString().trim();
                                }
                            }
                        });

                Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
                btnSubmit.setTypeface(regular);

                btnSubmit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The three text fields are read at click time, so edits made after the
                        // prefill are what get sent.
                        registration = new Registeration();
                        registration.setApp("Hemophilia Mobile");
                        registration.setFirstName(firstNameField.getText().toString());
                        registration.setLastName(lastNameField.getText().toString());

                        registration.setEmail(emailField.getText().toString());
                        registration.setHemoType(hemoType);
                        registration.setCareGiver(careGiverFlag);

                        // Boolean.toString gives "true" or "false", so the upper-cased value sent
                        // is "TRUE" or "FALSE".
                        registration
                                .setOpt_in(Boolean.toString(optIn).toUpperCase());


                        // The network is checked before the email format. An invalid email only
                        // shows a toast and keeps the form open for correction.
                        if(BleedRepository.isNetworkAvailable(JoinHemophiliaVillage.this)) {
                            if(validateEmail(JoinHemophiliaVillage.this,registration.getEmail())) {
                                registerUser(registration);
                            }
                            else {
                                Toast.makeText(JoinHemophiliaVillage.this, R.string.email_validation_msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // With no network the screen closes at once. The toast is built from
                            // the application context, so it still shows after the activity is
                            // gone.
                            JoinHemophiliaVillage.this.finish();
                            Toast.makeText(getApplicationContext(),
                                    R.string.Network_Unavailable, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });

            } else { // user already registered as village member , populate fields with existing user details

                // Existing members get name and email from the village member record. Hemo type
                // and opt-in below still come from the user profile.
                String firstName = SessionManager.getInstance().getVillageMember().getFirstName();
                firstNameField = (EditText) findViewById(R.id.right1);
                firstNameField.setText(firstName);

                String lastName = SessionManager.getInstance().getVillageMember().getLastName();
                lastNameField = (EditText) findViewById(R.id.right2);
                lastNameField.setText(lastName);

                String emailAddress = SessionManager.getInstance().getVillageMember().getEmail();
                emailField = (EditText) findViewById(R.id.rightemail);
                emailField.setText(emailAddress);


                final boolean optIn = SessionManager.getInstance().getUserProfile().isOptIn();
                RadioGroup radioGroupHemo = (RadioGroup) findViewById(R.id.radioGroupHemo);

                hemoType = SessionManager.getInstance().getUserProfile().getHemoType().trim();

                if (hemoType.equalsIgnoreCase("A")) {
                    radioGroupHemo.check(R.id.radioA);
                } else {
                    radioGroupHemo.check(R.id.radioB);
                }

                RadioGroup radioGroupUser = (RadioGroup) findViewById(R.id.radioGroupUser);
                // Existing members start with Caregiver checked.
                radioGroupUser.check(R.id.radioCaregiver);
                // the pre-checked choice is what is sent until the user changes it
                careGiverFlag = "True";

                // Same rule as in the new-user branch: only a label equal to "Caregiver", ignoring
                // case, gives "True".
                radioGroupUser
                        .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                RadioButton rb = (RadioButton) group
                                        .findViewById(checkedId);
                                if (rb.isChecked()) {

                                    userType = rb.getText().toString().trim();
                                    if (userType.equalsIgnoreCase("Caregiver")) {
                                        careGiverFlag = "True";
                                    } else {
                                        careGiverFlag = "False";
                                    }
                                }
                            }
                        });

                // Replaces the profile-derived hemoType with the checked button's trimmed label.
                radioGroupHemo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        RadioButton rb = (RadioButton) group.findViewById(checkedId);
                        if (rb.isChecked()) {
                            hemoType = rb.getText().toString().trim();
                        }
                    }
                });

                Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
                btnSubmit.setTypeface(regular);

                btnSubmit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Same request-building steps as the new-user branch. Only the prefilled
                        // values and the initial caregiver flag differ.
                        registration = new Registeration();
                        registration.setApp("Hemophilia Mobile");
                        registration.setFirstName(firstNameField.getText().toString());
                        registration.setLastName(lastNameField.getText().toString());

                        registration.setEmail(emailField.getText().toString());
                        registration.setHemoType(hemoType);
                        registration.setCareGiver(careGiverFlag);

                        registration
                                .setOpt_in(Boolean.toString(optIn).toUpperCase());


                        if(BleedRepository.isNetworkAvailable(JoinHemophiliaVillage.this)) {
                            if(validateEmail(JoinHemophiliaVillage.this,registration.getEmail())) {
                                registerUser(registration);
                            }
                            else {
                                Toast.makeText(JoinHemophiliaVillage.this, R.string.email_validation_msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            JoinHemophiliaVillage.this.finish();
                            Toast.makeText(getApplicationContext(),
                                    R.string.Network_Unavailable, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        }
        catch(Exception e){
            FileUtils.logException(e,JoinHemophiliaVillage.class.getSimpleName());
        }
    }

    // Validating the e-mail field in Join Hemophilia Village screen
    static boolean validateEmail(JoinHemophiliaVillage activity,String email) {
        // Static entry point that delegates to the given activity's private check.
        return activity.isEmailValid(email);
    }
    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows a progress dialog, runs the registration request on a new thread, and then hands the
     * result back to the main thread through a Handler. The success check, preference write,
     * navigation, finish and dismissal all run in that posted runnable.
     */
    public void registerUser(final Registeration registeration) {

        // Shown on the main thread before the worker starts, and dismissed only in the posted
        // result handler.
        final ProgressDialog progressDialog = ProgressDialog.show(JoinHemophiliaVillage.this, null, "Registering");
        // Bound to the main looper, so the posted result handling runs on the UI thread, where
        // toasts, preferences edits and startActivity are done here.
        final Handler handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {

            @Override
            public void run() {

                RegistrationClient registrationClient = new RegistrationClient();
                // The blocking register call runs off the main thread. It receives the token
                // endpoint, the register endpoint, the username and the password, all from string
                // resources, in that order.
                registerResult = registrationClient.register(registeration, getResources().getString(R.string.token_api), getResources().getString(R.string.register_api), getResources().getString(R.string.username), getResources().getString(R.string.password));

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Only "CREATED" or "FOUND", in any case, counts as success; any other
                        // result shows the error toast.
                        if ((registerResult.equalsIgnoreCase("CREATED"))
                                || (registerResult.equalsIgnoreCase("FOUND"))) {

                            // Success stores 1 under "optinpagestatus" in the private "hemoConfig"
                            // preferences. apply() writes to disk asynchronously.
                            SharedPreferences sp = getSharedPreferences("hemoConfig", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("optinpagestatus", 1);
                            editor.apply();
                            Intent intent = new Intent(JoinHemophiliaVillage.this, Visithaemovillage.class);

                            startActivity(intent);

                        } else {
                            Toast.makeText(
                                    JoinHemophiliaVillage.this
                                            .getApplicationContext(),
                                    R.string.Joinhamovillage_error_toast, Toast.LENGTH_LONG)
                                    .show();
                        }
                        // Runs after either outcome, so a failed attempt closes the form instead
                        // of leaving it open for a retry.
                        finish();
                        progressDialog.dismiss();
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        Intent intent;
        // Neither entry finishes this screen, so going back from the opened screen returns to the
        // form.
        switch (menuItem.getItemId()) {
            case R.id.menusafetyinfo:
                intent = new Intent(this, SafetyInfo.class);
                intent.putExtra("showActionBar", true);
                startActivity(intent);

                break;
            case R.id.menuterms:
                // Unlike the safety-info entry, this intent carries no showActionBar extra.
                intent = new Intent(this, TermsAndConditions.class);
                startActivity(intent);
                break;
        }
        // The base implementation is called for every item, handled or not, and its result is
        // returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        // Requests a garbage collection, which the VM may ignore, before the base teardown runs.
        System.gc();
        super.onDestroy();
    }
}
