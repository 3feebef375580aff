/*
 * Tests the Hemophilia Village sign-up form against a local CommunitySignUpServer, started on the
 * port taken from the register_api string. A patient profile is placed in SessionManager before
 * each test, and the form reads its name and type from there. submit fills in the e-mail, presses
 * submit and polls until the form finishes, so that the server's records and the next screen can
 * be checked. After each test the server is stopped and the session's village member is reset.
 */
package com.pelletix.hemo.resources;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.pelletix.hemo.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import communityserver.CommunitySignUpServer;
import core.SessionManager;
import model.PatientProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JoinHemophiliaVillageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its getSignUps list is what the tests count and read to see what the form sent.
     */
    private CommunitySignUpServer server;

    @Before
    public void startServer() throws Exception {
        // the stand-in listens where the app's string resources send the sign-up
        server = new CommunitySignUpServer(Uri.parse(app.getString(R.string.register_api)).getPort(),
                app.getString(R.string.username), app.getString(R.string.password), null);
        server.start();
        PatientProfile patient = new PatientProfile();
        patient.setFirstName("Ann");
        patient.setLastName("Lee");
        patient.setEmail("ann@example.org");
        patient.setHemoType("A");
        // The sign-up body is expected to carry this patient's Lee and A.
        SessionManager.getInstance().setPatient(patient);
    }

    @After
    public void stopServer() {
        server.stop();
        // Resets the village member to id -1 with empty fields, so that a member set in one test
        // does not carry into the next.
        SessionManager.getInstance().setVillageMember(new SessionManager.VillageMember("-1", "", "", ""));
    }

    /** Opens the form, types the e-mail, submits and waits (bounded) for the screen to close. */
    private JoinHemophiliaVillage submit(String email) throws InterruptedException {
        JoinHemophiliaVillage form = Robolectric.buildActivity(JoinHemophiliaVillage.class).setup().get();
        ((EditText) form.findViewById(R.id.rightemail)).setText(email);
        form.findViewById(R.id.btnSubmit).performClick();
        // Ends once the form finishes or after 200 rounds of 20 ms, about four seconds; a form
        // that never finishes is returned as it is.
        for (int i = 0; i < 200 && !form.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return form;
    }

    /**
     * Gives the class name of the next started activity, or null when none was started; reading it
     * also removes it from the queue.
     */
    private static String started(JoinHemophiliaVillage form) {
        Intent next = shadowOf(form).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void signUpIsCreatedThenFound() throws Exception {
        assertEquals(Visithaemovillage.class.getName(), started(submit("ann@example.org")));
        assertEquals(1, server.getSignUps().size());
        JSONObject signUp = server.getSignUps().get(0);
        assertEquals("ann@example.org", signUp.getString("email"));
        assertEquals("Lee", signUp.getString("lastName"));
        assertEquals("A", signUp.getString("hemoType"));
        assertEquals("False", signUp.getString("careGiver")); // the form opens on Patient
        assertEquals(1, app.getSharedPreferences("hemoConfig", Context.MODE_PRIVATE).getInt("optinpagestatus", 0));

        // the same address again: the server answers FOUND, nothing new is recorded, still welcomed
        assertEquals(Visithaemovillage.class.getName(), started(submit("ANN@example.org")));
        assertEquals(1, server.getSignUps().size());

        // a village member's form opens on Caregiver, and that is sent unless changed
        SessionManager.getInstance().setVillageMember(new SessionManager.VillageMember("7", "Ann", "Lee", "ann@example.org"));
        submit("cy@example.org");
        // Index 1 is this third submission's body, because the repeated address added none.
        assertEquals("True", server.getSignUps().get(1).getString("careGiver"));
    }

    @Test
    public void badEmailIsRefusedAndAnUnreachableServerIsReported() throws Exception {
        JoinHemophiliaVillage form = Robolectric.buildActivity(JoinHemophiliaVillage.class).setup().get();
        ((EditText) form.findViewById(R.id.rightemail)).setText("ann@");
        // The toast is checked right after the click, without idling, and the form must stay open.
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals(app.getString(R.string.email_validation_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        // With the server stopped the request cannot succeed: no screen starts, the error toast
        // shows, optinpagestatus keeps its default of 0 and nothing is recorded.
        server.stop();
        JoinHemophiliaVillage again = submit("bo@example.org");
        assertNull(started(again));
        assertEquals(app.getString(R.string.Joinhamovillage_error_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getSharedPreferences("hemoConfig", Context.MODE_PRIVATE).getInt("optinpagestatus", 0));
        assertEquals(0, server.getSignUps().size());
    }
}
