/*
 * Robolectric tests of the Resources tab and the screens it opens. openTab puts a patient in the
 * session, starts NavigationActivity and drains the screens that activity started itself. It then
 * builds ResourceCustomActivity with nav as its parent, so starts from the tab are read from nav.
 * click taps a visible row, runs pending main-looper work and returns the next started intent, and
 * press taps a button of the latest dialog. One test walks each row, the opt-in preference, the
 * call permission and the analytics file; the other checks the pages and links of the information
 * screens.
 */
package com.pelletix.hemo.resources;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.quicktour.QuickTourMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import core.SessionManager;
import helpers.Analytics;
import model.PatientProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResourceCustomActivityTest {
    /**
     * Set by openTab. Because the tab gets nav as its parent, click and the call checks read the
     * tab's started intents from nav.
     */
    private NavigationActivity nav;

    /** The Resources tab inside the main screen, as its 4th tab hosts it. */
    private ResourceCustomActivity openTab() {
        PatientProfile patient = new PatientProfile();
        patient.setId("1");
        patient.setFirstName("Ann");
        patient.setLastName("Lee");
        // The patient is in the session before NavigationActivity is built, so the main screen is
        // created with it.
        SessionManager.getInstance().setPatient(patient);
        nav = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one recorded intent, so the loop empties the queue and the first click
        // sees only what its row starts.
        while (shadowOf(nav).getNextStartedActivity() != null) {
            // screens the main screen opened itself
        }
        // The controller stops after create so the parent is in place before start, resume and
        // visible run.
        ActivityController<ResourceCustomActivity> tab = Robolectric.buildActivity(ResourceCustomActivity.class).create();
        // Robolectric leaves a tab activity's parent unset; on a device the TabHost sets it.
        shadowOf(tab.get()).setParent(nav);
        return tab.start().resume().visible().get();
    }

    private Intent click(ResourceCustomActivity hub, int row) {
        View view = hub.findViewById(row);
        // performClick would run a hidden row's listener anyway, so a row that should show fails
        // here.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the click started nothing, as when a row only opens a dialog.
        return shadowOf(nav).getNextStartedActivity();
    }

    /** Presses a button of the dialog on screen. */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the main-looper work posted by the button before the caller reads started intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String target(Intent intent) {
        // An intent with no component would make this throw, so links are checked by action or
        // data instead.
        return intent.getComponent().getClassName();
    }

    @Test
    public void eachRowOpensItsScreenAndLogsItsEvent() throws Exception {
        ResourceCustomActivity hub = openTab();
        Application app = RuntimeEnvironment.getApplication();

        assertEquals(QuickTourMain.class.getName(), target(click(hub, R.id.rl_res_quick_tour)));
        assertEquals(MedicalContacts.class.getName(), target(click(hub, R.id.rl_res_medical_contacts)));
        assertEquals(JoinHemophiliaVillage.class.getName(), target(click(hub, R.id.rl_res_join_village)));
        assertEquals(HTCLocationActivity.class.getName(), target(click(hub, R.id.rl_res_htc)));
        assertEquals(PrescriptionProgActivity.class.getName(), target(click(hub, R.id.rl_res_trial)));
        assertEquals(SavingsCardActivity.class.getName(), target(click(hub, R.id.rl_res_saving)));
        assertEquals(HealthDisclaimerActivity.class.getName(), target(click(hub, R.id.rl_res_health)));
        Intent terms = click(hub, R.id.rl_res_terms);
        assertEquals(TermsPrivacyActivity.class.getName(), target(terms));
        assertTrue(terms.getBooleanExtra("DisplayTerms", false));
        // Terms and privacy open the same screen; DisplayTerms true means terms and false means
        // privacy. Each getBooleanExtra uses the opposite default, so a missing extra fails its
        // check.
        assertFalse(click(hub, R.id.rl_res_privacy).getBooleanExtra("DisplayTerms", true));
        assertEquals("http://www.patient-portal.example/resources", click(hub, R.id.rl_res_web_support).getDataString());
        // These rows are hidden, so they are read directly; click would fail its visibility check.
        assertEquals(View.GONE, hub.findViewById(R.id.rl_res_rx_pathways).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.rl_res_hemo_hotline).getVisibility());

        // a member already signed up goes to the village page instead of the form
        app.getSharedPreferences("hemoConfig", Context.MODE_PRIVATE).edit().putInt("optinpagestatus", 1).commit();
        // With optinpagestatus 1 in the hemoConfig preferences, the same row opens
        // Visithaemovillage instead of JoinHemophiliaVillage.
        assertEquals(Visithaemovillage.class.getName(), target(click(hub, R.id.rl_res_join_village)));

        // the support call: refused without the phone permission, placed with it
        assertEquals(null, click(hub, R.id.rl_res_pfizer_connect));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(null, shadowOf(nav).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        click(hub, R.id.rl_res_pfizer_connect);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + app.getString(R.string.phone_number_pfizer_connect), call.getDataString());

        // The analytics events file in the app's files dir is read whole. Each event name must
        // follow a space and end a line.
        String events = new String(Files.readAllBytes(new File(app.getFilesDir(), Analytics.EVENTS_FILE).toPath()));
        for (String event : new String[]{"User's Guide", "Medical Contacts", "Join Hemophilia Village", "HTC/Local Chapter Locator",
                "Trial Prescription Program", "Acme Factor Savings Card", "Terms Of Use", "Privacy", "User Support Web Page", "Acme Connect"}) {
            // Passing the event as the message names the missing one when the check fails.
            assertTrue(event, events.contains(" " + event + "\n"));
        }
    }

    @Test
    public void informationScreensShowTheirPagesAndLeaveForTheWeb() {
        Application app = RuntimeEnvironment.getApplication();
        TermsPrivacyActivity privacy = Robolectric.buildActivity(TermsPrivacyActivity.class,
                new Intent(app, TermsPrivacyActivity.class).putExtra("DisplayTerms", false)).setup().get();
        // Built with DisplayTerms false, the screen loads the html_file_menuprivacy page into its
        // WebView.
        assertEquals(app.getString(R.string.html_file_menuprivacy), shadowOf((WebView) privacy.findViewById(R.id.terms_webview)).getLastLoadedUrl());

        SafetyInfo safety = Robolectric.buildActivity(SafetyInfo.class).setup().get();
        WebView page = safety.findViewById(R.id.safety_info_text);
        assertEquals(app.getString(R.string.html_file_xyntha_isi), shadowOf(page).getLastLoadedUrl());
        // safety_info_button_b loads the html_file_benefix_isi page into the same WebView that
        // showed html_file_xyntha_isi.
        safety.findViewById(R.id.safety_info_button_b).performClick();
        assertEquals(app.getString(R.string.html_file_benefix_isi), shadowOf(page).getLastLoadedUrl());

        PrescriptionProgActivity trial = Robolectric.buildActivity(PrescriptionProgActivity.class).setup().get();
        trial.findViewById(R.id.program_button).performClick();
        // The program button asks first; pressing the positive button starts an ACTION_VIEW for
        // trial_program_url.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent web = shadowOf(trial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(app.getString(R.string.trial_program_url), web.getDataString());

        SavingsCardActivity savings = Robolectric.buildActivity(SavingsCardActivity.class).setup().get();
        savings.findViewById(R.id.button1).performClick();
        // On this screen it is the negative button of the dialog that starts the financial support
        // link.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("https://www.patient-portal.example/financial-support", shadowOf(savings).getNextStartedActivity().getDataString());
    }
}
