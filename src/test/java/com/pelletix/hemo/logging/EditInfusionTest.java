/*
 * Tests EditInfusion opened with "_id" "1" and flag "history", the way the history list opens a
 * saved entry. Before each test, savedInfusion stores one infusion with two doses, 2 × 1000 + 1 ×
 * 250 = 2250 IU. The tests walk the same chain of screens a user does: EditInfusion, then
 * menu_done to EditInfusionDone, then AddDose. startNext moves forward through the screens, and
 * returnResult hands each finished screen back to the one before it. The outcome is checked both
 * on screen and through DatabaseHelper getters.
 */
package com.pelletix.hemo.logging;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletix.hemo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import database.DatabaseHelper;
import model.ActivitySession;
import model.DoseRecord;
import model.InfusionRecord;

import static com.pelletix.hemo.logging.InfusionTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A saved infusion opened from history: viewed, its dose edited, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class EditInfusionTest {

    @Before
    public void savedInfusion() {
        // Sets up the patient with a supply of 5000. The later check of 4500 equals 5000 minus the
        // 500 IU that the edit adds.
        patientWithSupply(5000);
        ArrayList<DoseRecord> doses = new ArrayList<>();
        doses.add(new DoseRecord("05/2027", "LOT-A", 1000, 2, app()));
        doses.add(new DoseRecord("06/2027", "LOT-B", 250, 1, app()));
        // The second dose carries an image path, which the edit must keep.
        doses.get(1).setImagePath("/sdcard/lot-b.jpg");
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        // This is the first stored infusion, so the screens open it with id "1". The site name is
        // paired with the site type LEFT_FOREARM.
        db.insertInfusion(doses, new InfusionRecord("Lower Outer Forearm", 2250L, "", "Prophylaxis", 1773135000000L,
                "Advate", "Hemophilia A", "FRONT", "LEFT_FOREARM", "200.0,240.0"),
                new ActivitySession("1", "Lower Outer Forearm", "03/10/2026 09:30 AM", "after football", "1", app()));
        db.close();
    }

    private EditInfusion openFromHistory() {
        Intent intent = new Intent(app(), EditInfusion.class).putExtra("_id", "1").putExtra("flag", "history");
        EditInfusion screen = Robolectric.buildActivity(EditInfusion.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void savedInfusionIsShownWithItsForearmSiteOnTheMap() {
        EditInfusion screen = openFromHistory();
        assertEquals("03/10/2026", text(screen, R.id.add_infusion_date));
        assertEquals("09:30 AM", text(screen, R.id.add_infusion_time));
        // The stored site type LEFT_FOREARM is shown as "Left Forearm", not as the stored site
        // name.
        assertEquals("Left Forearm", text(screen, R.id.add_infusion_location));
        assertEquals("Prophylaxis", text(screen, R.id.add_infusion_treatment));
        assertEquals("2250", text(screen, R.id.new_infusion_total_IU));
        assertEquals("after football", text(screen, R.id.add_infusion_notes));

        // The site map must preselect the stored area on the back view of the left forearm.
        screen.findViewById(R.id.add_infusion_location_layout).performClick();
        SelectInfusionSiteActivity map = startNext(screen, SelectInfusionSiteActivity.class);
        assertEquals("Left Forearm", text(map, R.id.txt_body_part));
        assertEquals("Lower Outer Forearm", ((com.pelletix.hemo.logging.twodmodel.InfusionView)
                map.findViewById(R.id.iv_left_forearm_back)).getSelectedArea().getName());
    }

    @Test
    public void editedDoseAndNotesAreStoredAndTheSupplyAdjusted() {
        EditInfusion screen = openFromHistory();
        // menu_done on the view screen opens the editing screen.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        EditInfusionDone edit = startNext(screen, EditInfusionDone.class);

        // Opens the dose menu for list position 1, the LOT-B dose, and chooses edit.
        NewInfusionTest.doseMenu(edit, 1, R.id.edit_dose);
        AddDose dose = startNext(edit, AddDose.class);
        assertEquals("LOT-B", ((EditText) dose.findViewById(R.id.add_dose_lot_number)).getText().toString());
        ((EditText) dose.findViewById(R.id.add_dose_quantity)).setText("3");
        dose.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        returnResult(edit, dose);
        ((EditText) edit.findViewById(R.id.add_infusion_notes)).setText("after training");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        returnResult(screen, edit);

        // Result code 1 is Activity.RESULT_FIRST_USER. The new total is returned as the string
        // extra "amount".
        assertEquals(1, shadowOf(screen).getResultCode());
        assertEquals("2750", shadowOf(screen).getResultIntent().getStringExtra("amount"));
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        InfusionRecord saved = db.getInfusion("1");
        ArrayList<DoseRecord> doses = db.getDoses("1");
        String notes = db.getSession(saved.getSessionId()).getNotes();
        db.close();
        assertEquals(2750L, saved.getTotalInfusionIU());
        assertEquals("Lower Outer Forearm", saved.getSiteName());
        assertEquals("LEFT_FOREARM", saved.getSiteType());
        assertEquals(2, doses.size());
        assertEquals("LOT-A", doses.get(0).getLotNumber());
        assertEquals(2, doses.get(0).getQuantity());
        assertEquals("LOT-B", doses.get(1).getLotNumber());
        assertEquals(3, doses.get(1).getQuantity());
        // The dose is stored with the infusion's drug name.
        assertEquals("Advate", doses.get(1).getDrugName());
        assertEquals("the dose keeps its photo", "/sdcard/lot-b.jpg", doses.get(1).getImagePath());
        assertEquals("after training", notes);
        assertEquals(4500, amountLeft());
    }

    @Test
    public void doseEditedOnTheSavedInfusionIsStoredInItsPlace() {
        EditInfusion screen = openFromHistory();
        ListView list = screen.findViewById(R.id.add_infusion_dose_list);
        // Long-pressing a dose row opens a context menu. Item 0 of that menu starts the dose
        // editor.
        assertTrue("long-press opens the dose menu", list.showContextMenuForChild(list.getChildAt(1)));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AddDose dose = startNext(screen, AddDose.class);
        ((EditText) dose.findViewById(R.id.add_dose_quantity)).setText("3");
        dose.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        returnResult(screen, dose);

        // Editing on the view screen updates both the total shown and the stored infusion, without
        // going through EditInfusionDone.
        assertEquals("2750", text(screen, R.id.new_infusion_total_IU));
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        ArrayList<DoseRecord> doses = db.getDoses("1");
        long total = db.getInfusion("1").getTotalInfusionIU();
        db.close();
        assertEquals(2750L, total);
        assertEquals(2, doses.size());
        assertEquals("LOT-A", doses.get(0).getLotNumber());
        assertEquals("LOT-B", doses.get(1).getLotNumber());
        assertEquals(3, doses.get(1).getQuantity());
        assertEquals("Advate", doses.get(1).getDrugName());
    }

    @Test
    public void entryWithADateOnlyOpensForEditingAndMidnightShowsAsTwelve() {
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        ActivitySession entry = db.getSession(db.getInfusion("1").getSessionId());
        // Stores the date without a time, so the edit screen has to read a date-only entry.
        entry.setDateTime("03/10/2026");
        db.updateSession(entry, entry.getId());
        db.close();
        EditInfusion screen = openFromHistory();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        EditInfusionDone edit = startNext(screen, EditInfusionDone.class);
        assertEquals("03/10/2026", text(edit, R.id.add_infusion_date));
        // Sets hour 0, minute 30. A 12-hour clock shows hour 0 as 12 AM.
        LoggingKit.time(edit, R.id.add_infusion_time_layout, 0, 30);
        assertEquals("12:30 AM", text(edit, R.id.add_infusion_time));
    }

    @Test
    public void infusionWithoutTreatmentStillRefreshesItsHeader() {
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        // The infusion is stored with a null treatment.
        db.updateInfusion(new InfusionRecord("Lower Outer Forearm", 2250L, "", null, 1773135000000L, "Advate",
                "Hemophilia A", "FRONT", "LEFT_FOREARM", "200.0,240.0"), "1");
        db.close();
        EditInfusion screen = openFromHistory();
        // Calling onActivityResult directly makes the screen rebuild its header. The patient name
        // must still appear even though the treatment is null.
        screen.onActivityResult(123, EditInfusion.RESULT_OK, null);
        assertEquals("Sam Jones", text(screen, R.id.patient_header_name));
    }

    @Test
    public void deleteAfterConfirmationRemovesInfusionDosesAndEntry() {
        EditInfusion screen = openFromHistory();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        EditInfusionDone edit = startNext(screen, EditInfusionDone.class);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.delete_image_button));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EditInfusionDone.RESULT_OK, shadowOf(edit).getResultCode());
        // Passing the OK result back makes the view screen finish as well.
        returnResult(screen, edit);
        assertTrue(screen.isFinishing());

        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        // The infusion, its doses and its session entry are all removed together.
        assertNull(db.getInfusion("1"));
        assertTrue(db.getDoses("1").isEmpty());
        assertTrue(db.getSessions("1").isEmpty());
        db.close();
    }
}
