/*
 * Robolectric tests of the optional settings screen and the screens it starts. They cover ending
 * the first-time setup, setting, changing and removing the passcode, and deletion in the passcode
 * boxes. They also cover the save-photos prompt, Dropbox backup and restore, and linking Google
 * Fit. Before each test both static flags on OptionalSettings are set false, and patient "1" is
 * saved and made current. The helpers open the database per call to read the stored passcode row
 * and the passcode preference, so assertions check persisted state and not only what the screen
 * shows.
 */
package com.pelletix.hemo.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.pelletix.hemo.R;
import com.pelletix.hemo.Ui;
import com.pelletix.hemo.resources.PassCodeCheck;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import core.SessionManager;
import database.DatabaseHelper;
import dropbox.DropboxAuthActivity;
import model.PatientProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: Done ends the setup, passcode on/change/off, Dropbox backup and restore, Google Fit link. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void patient()
    {
        // Static fields are set before any screen is built so every test starts with both off.
        OptionalSettings.launchNavigation = false;
        OptionalSettings.ignorePasscodeChange = false;
        PatientProfile p = new PatientProfile();
        p.setId("1");
        p.setFirstName("Ann");
        p.setLastName("Lee");
        p.setHemoType("A");
        p.setFactorType("");
        db().savePatient(p);
        // The session holds the same object that was saved; the backup test later reads it back
        // from the session to change the name.
        SessionManager.getInstance().setCurrentPatient(p);
    }

    /**
     * Returns an opened helper; each caller closes it itself.
     */
    private DatabaseHelper db()
    {
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        return db;
    }

    private String storedPasscode()
    {
        DatabaseHelper db = db();
        Cursor c = db.getPasscodeCursor();
        // Null when the passcode table has no row, which is how the tests tell that no passcode is
        // stored.
        String code = c.moveToFirst() ? c.getString(c.getColumnIndex("passcodedb")) : null;
        c.close();
        db.close();
        return code;
    }

    private String passcodePref()
    {
        // The preference holds the strings "true" or "false" and reads as "" when never written.
        return PreferenceManager.getDefaultSharedPreferences(app).getString("passcode", "");
    }

    private OptionalSettings settings()
    {
        // Builds a fresh settings screen and idles so its start-up work finishes; tests call it
        // again after a flow so the screen rereads stored state.
        OptionalSettings screen = Robolectric.buildActivity(OptionalSettings.class).setup().get();
        Ui.idle();
        return screen;
    }

    @Test
    public void doneOnFirstLaunchEndsSetupAndOpensMainScreen()
    {
        // The setup screen is built first and kept so the test can check that Done finishes it
        // too, not only the settings screen.
        PatientProfileSetup setup = Robolectric.buildActivity(PatientProfileSetup.class).setup().get();
        OptionalSettings screen = settings();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.next_button));
        Ui.idle();

        // Done writes the string "Done" under isFirstLaunch in the prefs file.
        assertEquals("Done", app.getSharedPreferences("prefs", 0).getString("isFirstLaunch", null));
        assertTrue(setup.isFinishing());
        assertTrue(screen.isFinishing());
        assertEquals(NavigationActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passcodeIsSetConfirmedChangedAndTurnedOff()
    {
        OptionalSettings screen = settings();
        // Ticking the passcode box asks first; the positive answer leads to the Passcode entry
        // screen.
        screen.findViewById(R.id.checkBox_pcode).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        Passcode set = Ui.follow(screen, Passcode.class);
        Ui.typeCode(set, "1234");
        ConfirmPasscode confirm = Ui.follow(set, ConfirmPasscode.class);
        // A confirmation that differs shows the mismatch toast and stores nothing; the same screen
        // then accepts the matching code.
        Ui.typeCode(confirm, "1299");
        assertEquals(app.getString(R.string.passcode_mismatch), ShadowToast.getTextOfLatestToast());
        assertNull(storedPasscode());
        Ui.typeCode(confirm, "1234");
        assertEquals("1234", storedPasscode());
        assertEquals("true", passcodePref());

        // A fresh settings screen; changing needs the current code at the check screen before a
        // new code is set and confirmed.
        screen = settings();
        screen.findViewById(R.id.changePasscodeBtn).performClick();
        PassCodeCheck check = Ui.follow(screen, PassCodeCheck.class);
        Ui.typeCode(check, "1234");
        Passcode change = Ui.follow(check, Passcode.class);
        Ui.typeCode(change, "5678");
        Ui.typeCode(Ui.follow(change, ConfirmPasscode.class), "5678");
        assertEquals("5678", storedPasscode());

        // Unticking asks for the current code: the old 1234 is refused with a toast and the
        // passcode stays on, while 5678 turns it off and removes the stored row.
        screen = settings();
        screen.findViewById(R.id.checkBox_pcode).performClick();
        Passcode off = Ui.follow(screen, Passcode.class);
        Ui.typeCode(off, "1234");
        assertEquals(app.getString(R.string.passcode_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals("true", passcodePref());
        Ui.typeCode(off, "5678");
        assertEquals("false", passcodePref());
        assertNull(storedPasscode());
    }

    @Test
    public void deleteInABoxHoldingADigitErasesOnlyThatDigit()
    {
        // Both entry screens are built directly: Passcode in set mode, and ConfirmPasscode with
        // the code it compares against.
        Passcode set = Robolectric.buildActivity(Passcode.class, new Intent(app, Passcode.class)
                .putExtra("setpasscode", true)).setup().get();
        ConfirmPasscode confirm = Robolectric.buildActivity(ConfirmPasscode.class, new Intent(app, ConfirmPasscode.class)
                .putExtra("passcode", "1234")).setup().get();
        for (Activity screen : new Activity[] {set, confirm})
        {
            EditText first = screen.findViewById(R.id.editText1);
            EditText second = screen.findViewById(R.id.editText2);
            // Focus moves from the first box to the second as during typing, and the cursor is
            // placed after the second box's digit so DEL has a character to remove there.
            first.requestFocus();
            first.setText("1");
            second.setText("2");
            second.requestFocus();
            second.setSelection(1);
            // Both the down and the up event of DEL are sent; the test requires that only the
            // second box empties while the first keeps its digit, on each of the two screens.
            second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            assertEquals("", second.getText().toString());
            assertEquals(screen.getClass().getSimpleName(), "1", first.getText().toString());
        }
    }

    @Test
    public void savePhotosIsKeptOnlyWhenConfirmed()
    {
        OptionalSettings screen = settings();
        // Each read uses the opposite default, so a missing write fails: No must store false, Yes
        // must store true.
        screen.findViewById(R.id.checkBox_savephotos).performClick();
        Ui.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(app.getSharedPreferences("hemoConfig", 0).getBoolean("savePhotos", true));
        screen.findViewById(R.id.checkBox_savephotos).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getSharedPreferences("hemoConfig", 0).getBoolean("savePhotos", false));
    }

    @Test
    public void backupThenRestoreBringsBackTheOldData()
    {
        // AsyncTask work now runs at once on the calling thread, so backup and restore finish
        // before the toast is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        OptionalSettings screen = settings();
        // Restoring before Dropbox is linked only shows the link-first toast.
        screen.findViewById(R.id.btn_retreive).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.please_link_to_dropbox_first), ShadowToast.getTextOfLatestToast());
        // Linking goes through a confirmation, the Dropbox auth screen and a second dialog; the
        // settings screen is then rebuilt so it reads the linked state.
        screen.findViewById(R.id.auth_button).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        Ui.follow(screen, DropboxAuthActivity.class);
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        screen = settings();

        // Restoring right after linking, before this test has sent any backup, fails.
        screen.findViewById(R.id.btn_retreive).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_send).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());

        // The name is changed in the database after the backup, so a successful restore is seen
        // bringing the first name back.
        PatientProfile changed = SessionManager.getInstance().getCurrentPatient();
        changed.setFirstName("Changed");
        DatabaseHelper db = db();
        db.updatePatient(changed, "1");
        db.close();

        screen.findViewById(R.id.btn_retreive).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
        PatientProfile restored = new PatientProfile();
        db = db();
        db.readPatient("1", restored);
        db.close();
        assertEquals("Ann", restored.getFirstName());
        // The restore also replaces the session's patient, not only the database row.
        assertEquals("Ann", SessionManager.getInstance().getCurrentPatient().getFirstName());

        // After unlinking, backup is refused with the link-first toast again.
        screen.findViewById(R.id.auth_button).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.btn_send).performClick();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.please_link_to_dropbox_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleFitIsLinkedThroughSignInAndUnlinked()
    {
        OptionalSettings screen = settings();
        screen.findViewById(R.id.link_with_googleFit).performClick();
        GoogleFitInfoScreen fit = Ui.follow(screen, GoogleFitInfoScreen.class);
        TextView link = fit.findViewById(R.id.txv_Link_with_google_fit);
        assertEquals(app.getString(R.string.link_with_gf), link.getText().toString());

        fit.findViewById(R.id.button_continue).performClick();
        // Continue starts Google sign-in for a result; the sign-in activity is built from that
        // intent, its dialog accepted and its result handed back to the info screen by hand.
        Intent signInIntent = shadowOf(fit).getNextStartedActivityForResult().intent;
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        Ui.answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(fit).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        Ui.idle();
        // A successful sign-in stores isGoogleConnected true, returns to the settings screen and
        // flips the label to the unlink text.
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("isGoogleConnected", false));
        assertEquals(OptionalSettings.class.getName(), shadowOf(fit).getNextStartedActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.unlink_with_gf), link.getText().toString());

        // A second press on the same button unlinks: the flag goes false, no signed-in account
        // remains and the label returns to the link text.
        fit.findViewById(R.id.button_continue).performClick();
        Ui.idle();
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("isGoogleConnected", true));
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertEquals(app.getString(R.string.link_with_gf), link.getText().toString());
    }
}
