/*
 * Robolectric tests for the first-launch flow, walking through each set-up screen in turn. The
 * tests press buttons and menu items, answer dialogs through the Ui helper and continue to the
 * started screen with Ui.follow. They then check the rows saved in the database, the session
 * singleton, preferences and toasts. Results of screens started for a result are sent back by hand
 * with receiveResult. Static state is set before the tests that depend on it, and AsyncTasks run
 * on the calling thread.
 */
package com.pelletix.hemo.profile;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelletix.hemo.R;
import com.pelletix.hemo.Ui;
import com.pelletix.hemo.logging.EditFactorSupply;
import com.pelletix.hemo.logging.EditTotalSupply;
import com.pelletix.hemo.logging.OrderReminder;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import core.SessionManager;
import database.DatabaseHelper;
import dropbox.DropboxAuthActivity;
import model.PatientProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First launch: terms, user type and storage, profile set-up, factor, opt-in, and the Terms / Safety menu items. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchSetupTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void grant()
    {
        // The phone-state permission is granted up front so that screens which ask for it do not
        // stop on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // AsyncTasks run straight away on the calling thread, so their results can be checked
        // without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This static flag is set to false before every test, so a value left by one test can't
        // affect the next.
        OptionalSettings.launchNavigation = false;
    }

    private static PatientProfile stored(String id)
    {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.open();
        PatientProfile p = new PatientProfile();
        // A fresh helper reads the row by id. A missing patient gives null rather than an empty
        // profile.
        boolean found = db.readPatient(id, p);
        db.close();
        return found ? p : null;
    }

    /**
     * The month is zero-based, as in Calendar. pickDate(1990, 4, 6) is saved as "5/6/1990".
     */
    private static void pickDate(int year, int month, int day)
    {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static void clickRow(View inside)
    {
        View row = inside;
        // Headers such as the factor names are not clickable themselves, so the loop climbs to the
        // nearest clickable ancestor, which is the row.
        while (!row.isClickable())
        {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /**
     * The walk is depth-first in child order, so EditTexts come out in layout order and index 0 is
     * the first field in the dialog.
     */
    private static void editTexts(View view, List<EditText> found)
    {
        if (view instanceof EditText)
        {
            found.add((EditText) view);
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static void type(Activity screen, int id, String text)
    {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void termsMustBeAgreedToGoOn()
    {
        Intent intent = new Intent(app, TermsandConditions.class).putExtra("agevalidation", "showagree");
        TermsandConditions terms = Robolectric.buildActivity(TermsandConditions.class, intent).setup().get();
        // Disagreeing and confirming keeps the screen open and starts nothing.
        terms.findViewById(R.id.btn_disagree).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(terms.isFinishing());
        assertNull(shadowOf(terms).getNextStartedActivity());

        terms.findViewById(R.id.btn_agree).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(terms.isFinishing());
        Ui.follow(terms, ProfileStartUp.class);
    }

    @Test
    public void menuItemsShowTheTermsAndTheSafetyInformation()
    {
        SetupOptIn screen = Robolectric.buildActivity(SetupOptIn.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menuterms));
        TermsAndConditions terms = Ui.follow(screen, TermsAndConditions.class);
        WebView termsPage = terms.findViewById(R.id.terms_webview);
        assertEquals(app.getString(R.string.html_file_menuterms), shadowOf(termsPage).getLastLoadedUrl());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menusafetyinfo));
        SafetyInfo safety = Ui.follow(screen, SafetyInfo.class);
        WebView safetyPage = safety.findViewById(R.id.safety_info_text);
        assertEquals(app.getString(R.string.html_file_xyntha_isi), shadowOf(safetyPage).getLastLoadedUrl());
    }

    @Test
    public void patientWithLocalStorageGoesToPatientSetup()
    {
        ProfileStartUp start = Robolectric.buildActivity(ProfileStartUp.class).setup().get();
        start.findViewById(R.id.btn_patient).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        // Because the default passed is true, a false here proves the patient choice wrote the
        // flag.
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("isCaregiver", true));
        Ui.follow(start, PatientProfileSetup.class);
    }

    @Test
    public void dropboxStorageLinksBacksUpAndGoesOnToSetup()
    {
        ActivityController<ProfileStartUp> controller = Robolectric.buildActivity(ProfileStartUp.class).setup();
        ProfileStartUp start = controller.get();
        start.findViewById(R.id.btn_caregiver).performClick();
        // Two dialogs are answered, the first with negative and the second with positive, before
        // the Dropbox link screen is expected.
        Ui.answer(DialogInterface.BUTTON_NEGATIVE);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        Ui.follow(start, DropboxAuthActivity.class);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        // Pausing and resuming stands for coming back from the Dropbox screen. Ui.idle then lets
        // the backup it starts finish, so its toast can be checked.
        controller.pause().resume();
        Ui.idle();

        assertEquals(app.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
        Ui.follow(start, CaregiverProfileSetup.class);
    }

    @Test
    public void patientProfileIsRefusedWithBadNameThenSavedWithFactorAndOnToSupply()
    {
        PatientProfileSetup setup = Robolectric.buildActivity(PatientProfileSetup.class).setup().get();
        // A first name with a digit is entered first, so the first Done is refused.
        type(setup, R.id.editText_firstname, "Ann2");
        type(setup, R.id.editText_lastname, "Lee");
        type(setup, R.id.editText_email, "ann@example.com");
        type(setup, R.id.editTextWeight, "70");
        setup.findViewById(R.id.add_patient_date_layout).performClick();
        pickDate(1990, 4, 6);

        setup.findViewById(R.id.add_patient_factor_layout).performClick();
        // The factor screen is started for a result. It is built from the same intent, and its
        // result code and data are then handed back to the set-up screen with receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(setup).getNextStartedActivityForResult();
        MyFactor factor = Robolectric.buildActivity(MyFactor.class, pick.intent).setup().get();
        clickRow(factor.findViewById(R.id.myFactorXynthaTextHeader));
        factor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        shadowOf(setup).receiveResult(pick.intent, shadowOf(factor).getResultCode(), shadowOf(factor).getResultIntent());
        Ui.answer(DialogInterface.BUTTON_POSITIVE);

        setup.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertEquals(app.getString(R.string.EditProfile_enter_info), ShadowToast.getTextOfLatestToast());
        // After the refused save, row "1" exists but its first name is still empty.
        assertEquals("", stored("1").getFirstName());

        type(setup, R.id.editText_firstname, "Ann");
        setup.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        PatientProfile saved = stored("1");
        assertEquals("Ann", saved.getFirstName());
        // The date picked as month 4 is saved as month 5, in the form M/d/yyyy.
        assertEquals("5/6/1990", saved.getDateOfBirth());
        assertEquals("Xyntha", saved.getFactorType());
        assertEquals("Ann", SessionManager.getInstance().getCurrentPatient().getFirstName());
        Intent supply = shadowOf(setup).getNextStartedActivity();
        assertEquals(EditTotalSupply.class.getName(), supply.getComponent().getClassName());
        assertTrue(supply.getBooleanExtra("newUserFactorSupplyFlow", false));
        // The supply screen gets the new-user flag and the chosen factor, so it carries on into
        // the set-up chain.
        assertEquals("Xyntha", supply.getStringExtra("factor_type"));

        // the supply chain: total, order reminder (below the minimum refused), supply, then the opt-in
        EditTotalSupply total = Robolectric.buildActivity(EditTotalSupply.class, supply).setup().get();
        type(total, R.id.et_total_supply, "1000");
        total.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        OrderReminder order = Ui.follow(total, OrderReminder.class);
        type(order, R.id.et_orderreminder, "50");
        order.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // 50 is below the minimum, so the reminder screen shows its alert and stays. 200 is then
        // accepted.
        assertEquals(app.getString(R.string.order_reminder_min_value_alert_text), ShadowToast.getTextOfLatestToast());
        type(order, R.id.et_orderreminder, "200");
        order.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        EditFactorSupply edit = Ui.follow(order, EditFactorSupply.class);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // The next start is read from the application's shadow rather than from the supply screen
        // itself.
        assertEquals(SetupOptIn.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        DatabaseHelper db = new DatabaseHelper(app);
        android.content.ContentValues row = db.getFactorSupply("1");
        db.close();
        // Total and amount left are both 1000 because nothing has been used yet. The reminder is
        // stored as the string "200".
        assertEquals(1000L, (long) row.getAsLong("totalSupply"));
        assertEquals(1000L, (long) row.getAsLong("amountLeft"));
        assertEquals("200", row.getAsString("orderReminder"));
    }

    @Test
    public void caregiverWithPatientIsSavedWhenSetupIsDone()
    {
        CaregiverProfileSetup setup = Robolectric.buildActivity(CaregiverProfileSetup.class).setup().get();
        type(setup, R.id.caregiver_firstname, "Kim");
        type(setup, R.id.caregiver_lastname, "Lee");
        setup.findViewById(R.id.caregiver_date_layout).performClick();
        pickDate(1980, 0, 2);
        setup.findViewById(R.id.btn_add_patient).performClick();
        List<EditText> fields = new ArrayList<>();
        // The dialog's text fields are collected from its decor view. The first two are the
        // patient's first and last name.
        editTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
        fields.get(0).setText("Tom");
        fields.get(1).setText("Lee");
        Ui.answer(DialogInterface.BUTTON_POSITIVE);

        setup.onOptionsItemSelected(new RoboMenuItem(R.id.next_button));
        SetupOptIn optIn = Ui.follow(setup, SetupOptIn.class);
        ((CheckBox) optIn.findViewById(R.id.chkbox_village)).setChecked(true);
        optIn.onOptionsItemSelected(new RoboMenuItem(R.id.next_button));
        OptionalSettings settings = Ui.follow(optIn, OptionalSettings.class);
        // Until the optional settings are finished, no patient row exists.
        assertNull("patients are saved only when set-up is done", stored("1"));
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.next_button));
        // Idling lets the pending save finish before the row is read.
        Ui.idle();

        PatientProfile tom = stored("1");
        assertEquals("Tom", tom.getFirstName());
        assertTrue(tom.isOptIn());
        assertEquals("Kim", SessionManager.getInstance().getCaregiver().getFirstName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void optInIsSkippedUnderThirteen()
    {
        // Setting the static age to 12 makes the opt-in screen finish at once. It passes its
        // caller's name on as "callFromActivity".
        AgeVerification.age = 12;
        SetupOptIn optIn = Robolectric.buildActivity(SetupOptIn.class,
                new Intent(app, SetupOptIn.class).putExtra("activitycoming", "PatientProfileSetup")).setup().get();
        assertTrue(optIn.isFinishing());
        Intent next = shadowOf(optIn).getNextStartedActivity();
        assertEquals(GoogleFitInfoScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("PatientProfileSetup", next.getStringExtra("callFromActivity"));
    }

    @Test
    public void backOnProfileStartUpClearsTheAppData()
    {
        ProfileStartUp start = Robolectric.buildActivity(ProfileStartUp.class).setup().get();
        // Going back from this screen deletes the database file that opening the screen had
        // created.
        assertTrue(app.getDatabasePath("hemo.db").exists());
        start.onBackPressed();
        assertFalse(app.getDatabasePath("hemo.db").exists());
    }

    @Test
    public void linkedDropboxIsNotBackedUpUntilTheUserChoosesIt()
    {
        // A stored access token means Dropbox is already linked. Both dialogs are answered
        // negative and then the screen is resumed, and no backup or other screen may start.
        app.getSharedPreferences("dropbox", 0).edit().putString("access_token", "token").commit();
        ActivityController<ProfileStartUp> controller = Robolectric.buildActivity(ProfileStartUp.class).setup();
        ProfileStartUp start = controller.get();
        start.findViewById(R.id.btn_patient).performClick();
        Ui.answer(DialogInterface.BUTTON_NEGATIVE);
        Ui.answer(DialogInterface.BUTTON_NEGATIVE);
        controller.pause().resume();
        Ui.idle();
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void factorPickedInTheSupplyFlowGoesOnToTheSupplyScreen()
    {
        // With "factorSupplyFlow" set, Done goes straight to the total-supply screen, carrying the
        // newly picked factor.
        Intent intent = new Intent(app, MyFactor.class).putExtra("factor_type", "Xyntha").putExtra("hemo_type", "A")
                .putExtra("factorSupplyFlow", true);
        MyFactor factor = Robolectric.buildActivity(MyFactor.class, intent).setup().get();
        clickRow(factor.findViewById(R.id.myFactorXynthaSoloFuseTextHeader));
        factor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        Intent supply = shadowOf(factor).getNextStartedActivity();
        assertEquals(EditTotalSupply.class.getName(), supply.getComponent().getClassName());
        assertEquals("Xyntha Solofuse", supply.getStringExtra("factor_type"));
    }

    /**
     * Saves a full profile as row "1" and makes it the session's current patient. It returns an
     * intent for the edit screen, and callers add their own mode extras to it.
     */
    private Intent editAnn(String dateOfBirth)
    {
        PatientProfile p = new PatientProfile();
        p.setId("1");
        p.setFirstName("Ann");
        p.setLastName("Lee");
        p.setEmail("ann@example.com");
        p.setDateOfBirth(dateOfBirth);
        p.setGender("Female");
        p.setHeight("5 6");
        p.setWeight("60");
        p.setHemoType("A");
        p.setFactorType("Xyntha");
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        db.savePatient(p);
        db.close();
        SessionManager.getInstance().setCurrentPatient(p);
        return new Intent(app, EditProfileNew.class).putExtra("_id", "1");
    }

    @Test
    public void editedPatientWithDecimalWeightIsSaved()
    {
        Intent intent = editAnn("5/6/1990").putExtra("EditPatient", true);
        EditProfileNew edit = Robolectric.buildActivity(EditProfileNew.class, intent).setup().get();
        // A decimal weight is accepted and stored as typed, so "9.5" is saved as "9.5".
        type(edit, R.id.editTextWeight, "9.5");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertEquals("9.5", stored("1").getWeight());
    }

    @Test
    public void switchToPatientAsksForTermsUntilTheFourteenthBirthday()
    {
        Calendar birth = Calendar.getInstance();
        // Adding one day and then going back 14 years gives a birthday that is still one day away,
        // so the patient is 13.
        birth.add(Calendar.DAY_OF_MONTH, 1);
        birth.add(Calendar.YEAR, -14);
        Intent intent = editAnn((birth.get(Calendar.MONTH) + 1) + "/" + birth.get(Calendar.DAY_OF_MONTH) + "/"
                + birth.get(Calendar.YEAR)).putExtra("SwitchUser", true);
        EditProfileNew edit = Robolectric.buildActivity(EditProfileNew.class, intent).setup().get();
        // The dialog shown when the switch-user screen opens is confirmed before Done is pressed.
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertEquals(TermsandConditions.class.getName(),
                shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void cameraPhotoArrivingAfterTheScreenWasRecreatedIsKept() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Ui.forgetProviderPaths();
        ActivityController<EditProfileNew> controller = Robolectric.buildActivity(EditProfileNew.class, editAnn("5/6/1990")).setup();
        controller.get().findViewById(R.id.iv_add_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btndialog_takenew).performClick();
        Ui.idle();
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The camera intent names the output Uri. The test writes a 40 by 40 JPEG there, as a
        // camera app would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output))
        {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The screen is recreated before the result arrives. The new instance must still know the
        // output Uri, because the result carries no data.
        controller.recreate();
        EditProfileNew edit = controller.get();
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertNotNull(stored("1").getPhoto());
    }

    @Test
    public void editProfileTakesGalleryPhotoAndOffersCaregiverSwitch() throws Exception
    {
        Intent intent = editAnn("5/6/1990");
        File photo = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        EditProfileNew edit = Robolectric.buildActivity(EditProfileNew.class, intent).setup().get();
        edit.findViewById(R.id.iv_add_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btndialog_chooseexisting).performClick();
        Ui.idle();
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        // The gallery pick is started through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The pick comes back as a file Uri in the result data.
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        type(edit, R.id.editText_lastname, "Park");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertEquals("Park", stored("1").getLastName());
        assertNotNull(stored("1").getPhoto());

        // A second instance opens on the same saved patient. Choosing caregiver and confirming
        // starts caregiver set-up with "SwitchUser" set.
        edit = Robolectric.buildActivity(EditProfileNew.class, intent).setup().get();
        edit.findViewById(R.id.radio_caregiver).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(CaregiverProfileSetup.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SwitchUser", false));
    }
}
