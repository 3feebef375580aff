/*
 * Exercises the infusion form under Robolectric. A test chooses a treatment from a dialog, picks a
 * site through the site-type list (and, for "Other", through the body map), adds doses through the
 * AddDose screen, then saves through a confirm dialog. Each child screen is taken from the screen
 * that started it with the kit's startNext, and its result is handed back with returnResult,
 * innermost first when screens are nested. Every test starts from a patient with 5000 units of
 * supply; saved rows are read back through DatabaseHelper, and the remaining supply through
 * amountLeft. Later tests check refusals on the form and in AddDose, and the format of a scanned
 * expiry date.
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
import com.pelletix.hemo.Ui;
import com.pelletix.hemo.logging.twodmodel.InfusionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import database.DatabaseHelper;
import model.DoseRecord;
import model.InfusionRecord;

import static com.pelletix.hemo.logging.InfusionTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging an infusion: treatment, site, doses, saved with the supply going down. */
@RunWith(RobolectricTestRunner.class)
public class NewInfusionTest {

    @Before
    public void setUp() {
        // Runs before each test; a test that needs a different supply calls it again with its own
        // amount.
        patientWithSupply(5000);
    }

    private NewInfusion open() {
        Intent intent = new Intent(app(), NewInfusion.class).putExtra("repeat", false);
        NewInfusion screen = Robolectric.buildActivity(NewInfusion.class, intent).setup().get();
        // Idles the main looper so work posted during setup is done before the test touches the
        // form.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static void chooseTreatment(NewInfusion screen, int index) {
        screen.findViewById(R.id.add_infusion_treatment_layout).performClick();
        // Index 0 of the treatment dialog is saved as "Prophylaxis".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** Add dose on the form, fill AddDose and press its Done. */
    static AddDose addDose(NewInfusion screen, String lot, String iu, String quantity) {
        screen.findViewById(R.id.add_infusion_dose_layout).performClick();
        AddDose dose = startNext(screen, AddDose.class);
        ((EditText) dose.findViewById(R.id.add_dose_lot_number)).setText(lot);
        ((EditText) dose.findViewById(R.id.add_dose_iu)).setText(iu);
        ((EditText) dose.findViewById(R.id.add_dose_quantity)).setText(quantity);
        // Done is delivered straight to onOptionsItemSelected with a fake menu item, without any
        // menu being inflated.
        dose.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // Hands AddDose's result to the form, which adds or replaces the dose row from it.
        returnResult(screen, dose);
        return dose;
    }

    /** Site row, then "Port" in the site-type list, which returns at once. */
    private static void pickPort(NewInfusion screen) {
        screen.findViewById(R.id.add_infusion_location_layout).performClick();
        InfusionTypeActivity types = startNext(screen, InfusionTypeActivity.class);
        ((ListView) types.findViewById(R.id.lv_infusion_type)).performItemClick(null, 0, 0);
        returnResult(screen, types);
    }

    private static void pressDoneAndConfirm(NewInfusion screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so any save work posted by the confirm button is finished before the database is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static InfusionRecord onlyInfusion() {
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        // The first infusion is expected under id "1"; a null for "2" is taken as proof that only
        // one was saved.
        InfusionRecord infusion = db.getInfusion("1");
        assertNull("one infusion only", db.getInfusion("2"));
        db.close();
        return infusion;
    }

    @Test
    public void infusionWithTwoDosesAndAMapSiteIsSavedAndSupplyGoesDown() throws Exception {
        NewInfusion screen = open();
        chooseTreatment(screen, 0);

        // Site: "Other" in the site-type list opens the full-body map; tap the left thigh, Done.
        screen.findViewById(R.id.add_infusion_location_layout).performClick();
        InfusionTypeActivity types = startNext(screen, InfusionTypeActivity.class);
        ListView list = types.findViewById(R.id.lv_infusion_type);
        // Position 5 is the "Other" entry, which starts the map from the site-type list rather
        // than returning at once.
        list.performItemClick(null, 5, 5);
        // The map is started by the type list, not by the form, so it is taken from that screen.
        SelectInfusionSiteActivity map = startNext(types, SelectInfusionSiteActivity.class);
        // Point (175, 400) on the front surface is the left thigh, as asserted below.
        tapImage((InfusionView) map.findViewById(R.id.iv_surafce_front), 175, 400);
        map.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // Results travel back one level at a time: map to type list, then type list to form.
        returnResult(types, map);
        returnResult(screen, types);
        assertEquals("Left Thigh", ((TextView) screen.findViewById(R.id.add_infusion_location)).getText().toString());

        addDose(screen, "LOT-A", "1000", "2");
        addDose(screen, "LOT-B", "250", "1");
        // The total is 1000×2 + 250×1 = 2250.
        assertEquals("2250", ((TextView) screen.findViewById(R.id.new_infusion_total_IU)).getText().toString());
        // Idles so the dose list lays out its rows before the children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("both doses are listed", 2, ((ListView) screen.findViewById(R.id.add_infusion_dose_list)).getChildCount());

        pressDoneAndConfirm(screen);

        assertTrue(screen.isFinishing());
        assertEquals(NewInfusion.RESULT_OK, shadowOf(screen).getResultCode());
        InfusionRecord saved = onlyInfusion();
        assertEquals("Prophylaxis", saved.getTreatment());
        assertEquals("Left Thigh", saved.getSiteName());
        assertEquals("OTHER", saved.getSiteType());
        assertEquals("FRONT", saved.getBodyPosition());
        assertEquals(2250L, saved.getTotalInfusionIU());
        assertEquals("Advate", saved.getFactorType());
        // The saved timestamp must equal the form's date and time text parsed as "MM/dd/yyyy hh:mm
        // aa", so it is kept to the shown minute.
        String shown = ((TextView) screen.findViewById(R.id.add_infusion_date)).getText().toString().trim() + " "
                + ((TextView) screen.findViewById(R.id.add_infusion_time)).getText().toString();
        assertEquals("saved at the time shown on the form",
                new java.text.SimpleDateFormat("MM/dd/yyyy hh:mm aa").parse(shown).getTime(), saved.getTimestamp());
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        ArrayList<DoseRecord> doses = db.getDoses("1");
        db.close();
        assertEquals(2, doses.size());
        assertEquals("LOT-A", doses.get(0).getLotNumber());
        assertEquals(1000, doses.get(0).getUnits());
        assertEquals(2, doses.get(0).getQuantity());
        assertEquals("LOT-B", doses.get(1).getLotNumber());
        // The supply drops by the total: 5000 − 2250 = 2750.
        assertEquals(5000 - 2250, amountLeft());
    }

    /** Long-press a dose row and choose an item of its context menu. */
    static void doseMenu(android.app.Activity screen, int row, int item) {
        ListView doses = screen.findViewById(R.id.add_infusion_dose_list);
        // Idles first so the row asked for exists as a child view.
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu must open for that row; the chosen item is then delivered directly to
        // the screen.
        assertTrue(doses.showContextMenuForChild(doses.getChildAt(row)));
        screen.onContextItemSelected(new RoboMenuItem(item));
    }

    @Test
    public void editedDoseReplacesTheOldOneInTotalAndSupply() {
        NewInfusion screen = open();
        chooseTreatment(screen, 1);
        pickPort(screen);
        assertEquals("Port", ((TextView) screen.findViewById(R.id.add_infusion_location)).getText().toString());
        addDose(screen, "LOT-A", "1000", "2");

        doseMenu(screen, 0, R.id.edit_dose);
        AddDose edit = startNext(screen, AddDose.class);
        // The edit screen opens prefilled with the row's values.
        assertEquals("LOT-A", ((EditText) edit.findViewById(R.id.add_dose_lot_number)).getText().toString());
        ((EditText) edit.findViewById(R.id.add_dose_quantity)).setText("1");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        returnResult(screen, edit);
        pressDoneAndConfirm(screen);

        assertEquals("PORT", onlyInfusion().getSiteType());
        // After the edit the total is 1000×1 = 1000, not the earlier 2000.
        assertEquals(1000L, onlyInfusion().getTotalInfusionIU());
        // Only the edited dose is deducted: 5000 − 1000 = 4000, so the old quantity is not charged
        // as well.
        assertEquals(4000, amountLeft());
    }

    @Test
    public void deletedDoseGivesItsUnitsBackAndSupplyStopsAtZero() {
        patientWithSupply(1000);
        NewInfusion screen = open();
        chooseTreatment(screen, 0);
        pickPort(screen);
        addDose(screen, "L1", "800", "1");
        addDose(screen, "L2", "700", "1");
        // Row 1 is the 700-unit dose; deleting it leaves 800 in the total.
        doseMenu(screen, 1, R.id.delete_dose);
        pressDoneAndConfirm(screen);
        assertEquals(800L, onlyInfusion().getTotalInfusionIU());
        // 1000 − 800 = 200 left.
        assertEquals(200, amountLeft());

        screen = open();
        chooseTreatment(screen, 0);
        pickPort(screen);
        // 500 units is more than the 200 left.
        addDose(screen, "L3", "500", "1");
        pressDoneAndConfirm(screen);
        // The supply stops at 0 instead of going to −300.
        assertEquals(0, amountLeft());
    }

    @Test
    public void doneWithoutTreatmentOrSiteSavesNothing() {
        NewInfusion screen = open();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // Done with no treatment is refused with a toast naming the treatment.
        assertEquals(app().getString(R.string.please_select_valid_treatment_type),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        chooseTreatment(screen, 0);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        // With a treatment but no site, the toast names the site instead.
        assertEquals(app().getString(R.string.please_select_valid_infusion_site),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        assertNull(db.getInfusion("1"));
        db.close();
        // Nothing was saved, so the supply is untouched.
        assertEquals(5000, amountLeft());
    }

    @Test
    public void eveningOfAnEarlierDayAndNoonAreTakenAsPicked() {
        NewInfusion screen = open();
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        LoggingKit.date(screen, R.id.add_infusion_date_layout, yesterday.get(java.util.Calendar.YEAR),
                yesterday.get(java.util.Calendar.MONTH), yesterday.get(java.util.Calendar.DAY_OF_MONTH));
        // 23:59 must show as 11:59 pm.
        LoggingKit.time(screen, R.id.add_infusion_time_layout, 23, 59);
        assertEquals("11:59 pm", ((TextView) screen.findViewById(R.id.add_infusion_time)).getText().toString());
        // 12:00 must show as 12:00 pm, not am.
        LoggingKit.time(screen, R.id.add_infusion_time_layout, 12, 0);
        assertEquals("12:00 pm", ((TextView) screen.findViewById(R.id.add_infusion_time)).getText().toString());
    }

    private AddDose openAddDose() {
        NewInfusion screen = open();
        screen.findViewById(R.id.add_infusion_dose_layout).performClick();
        return startNext(screen, AddDose.class);
    }

    @Test
    public void takePhotoStartsTheCameraWhereStorageReadIsNeverGranted() {
        // No storage permission is granted in this test, so the capture intent must start without
        // it.
        Ui.forgetProviderPaths();
        AddDose dose = openAddDose();
        dose.findViewById(R.id.tv_scan_product_info).performClick();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(dose).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void scannedExpiryShowsAsTwoDigitMonthAndFourDigitYear() {
        AddDose dose = openAddDose();
        // Each pair is a scanned expiry and the text expected: "3/25" becomes "03/2025", with the
        // month padded and the two-digit year widened.
        String[][] scans = {{"3/25", "03/2025"}, {"12/2026", "12/2026"}};
        for (String[] scan : scans) {
            core.SessionManager.getInstance().setScannedProduct("L9", scan[0], "500");
            // The result arrives with null data, so AddDose takes the scan from SessionManager;
            // 450 is passed as the request code.
            dose.onActivityResult(450, AddDose.RESULT_OK, null);
            assertEquals(scan[0], scan[1], ((TextView) dose.findViewById(R.id.add_dose_exp_date)).getText().toString());
        }
    }

    @Test
    public void addDoseRefusesZeroQuantityZeroUnitsAndTooLargeTotal() {
        NewInfusion screen = open();
        screen.findViewById(R.id.add_infusion_dose_layout).performClick();
        AddDose dose = startNext(screen, AddDose.class);
        EditText iu = dose.findViewById(R.id.add_dose_iu);
        EditText quantity = dose.findViewById(R.id.add_dose_quantity);
        // Each pair (IU, quantity) must be refused: quantity 0, IU 0, 250000×4 = 1,000,000, and an
        // empty IU.
        String[][] refused = {{"500", "0"}, {"0", "3"}, {"250000", "4"}, {"", "1"}};
        for (String[] entry : refused) {
            iu.setText(entry[0]);
            quantity.setText(entry[1]);
            dose.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
            assertTrue(entry[0] + " x " + entry[1], !dose.isFinishing());
        }
        iu.setText("250000");
        quantity.setText("3");
        dose.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        assertTrue(dose.isFinishing());
        // 250000×3 = 750000 is accepted, and the supply change handed back is its negative.
        assertEquals(-750000L, shadowOf(dose).getResultIntent().getLongExtra("supplyToBeUpdated", 0));
    }
}
