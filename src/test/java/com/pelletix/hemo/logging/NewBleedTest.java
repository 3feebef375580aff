/*
 * Drives the bleed-logging screens end to end under Robolectric. Each test opens the form from a
 * dashboard tile on the main screen and fills it through the child screens it starts for a result:
 * the body map, the pain scale, the photo source dialog, and the camera or gallery. It then
 * presses Done, confirms, and reads the stored bleed rows back with SQL. Child screens are built
 * by hand from the intent the form started, and their answer is fed back with receiveResult, so
 * the form sees the same round trip as on a device. Tests that depend on the local clock move the
 * default time zone first and restore it in a finally block.
 */
package com.pelletix.hemo.logging;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.Ui;
import com.pelletix.hemo.profile.NavigationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import core.SessionManager;

import static com.pelletix.hemo.logging.LoggingKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging a bleed from the Logging tab: site, pain scale, type, severity, date and time. */
@RunWith(RobolectricTestRunner.class)
public class NewBleedTest
{
    @After
    public void tearDown()
    {
        // Runs after every test, passed or failed, so the kit's leave step is never skipped when
        // an assertion stops a test midway.
        leave();
    }

    /** Opens the bleed form from the dashboard tile, as the main screen starts it. */
    private static NewBleed openForm(ActivityController<NavigationActivity> nav)
    {
        // The same 52 is later passed to back() when the form returns, pairing the return with
        // this tile.
        Intent form = tile(nav, R.id.new_bleed_layout, 52);
        // Guards that the tile really targets NewBleed before an activity is built from its
        // intent.
        assertEquals(NewBleed.class.getName(), form.getComponent().getClassName());
        // setup() takes the form through create, start and resume, so its views can be found as
        // soon as this returns.
        return Robolectric.buildActivity(NewBleed.class, form).setup().get();
    }

    /** Picks the site on the body map the form opens (front of the surface layer, at a point of its picture). */
    private static void site(NewBleed form, float x, float y, String area)
    {
        form.findViewById(R.id.add_bleed_location_layout).performClick();
        // The map is built from the very intent the form started, so it gets the same extras, and
        // its answer can be sent back to the right request.
        Intent ask = shadowOf(form).getNextStartedActivityForResult().intent;
        SelectBleedSiteActivity map = Robolectric.buildActivity(SelectBleedSiteActivity.class, ask).setup().get();
        // Runs the kit's idle step so the map is past its setup work before the point on its
        // picture is tapped.
        idle();
        tap(map.findViewById(R.id.map_surface_front), x, y);
        menu(map, R.id.menu_done);
        // Done must finish the map; the result code and intent read below are only final once it
        // has.
        assertTrue(map.isFinishing());
        shadowOf(form).receiveResult(ask, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // The form must now show the area the caller expects for that point; for example, (177,
        // 472) gives "Left Knee" in the first test.
        assertEquals(area, ((TextView) form.findViewById(R.id.add_bleed_location)).getText().toString());
    }

    /** Chooses a row of the pain scale screen the form opens, and hands its result back. */
    private static void pain(NewBleed form, int row)
    {
        form.findViewById(R.id.add_bleed_painscale_layout).performClick();
        Intent scaleIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        PainScale scale = Robolectric.buildActivity(PainScale.class, scaleIntent).setup().get();
        ListView list = scale.findViewById(R.id.pain_scale_list);
        // The row is a 0-based list position and is also passed as the item id; row 4 is the fifth
        // entry, which the first test expects to read "Severe Pain".
        list.performItemClick(null, row, row);
        menu(scale, R.id.menu_done);
        assertTrue(scale.isFinishing());
        shadowOf(form).receiveResult(scaleIntent, shadowOf(scale).getResultCode(), shadowOf(scale).getResultIntent());
    }

    /** Opens the photo source dialog from the photo row and presses one of its buttons. */
    private static void photoSource(NewBleed form, int button)
    {
        form.findViewById(R.id.layout_add_bleed_photo).performClick();
        idle();
        // The latest dialog is the photo source dialog just shown; button is the id of one of its
        // views, such as the take-new or choose-existing button.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Idles again so whatever the press starts is recorded before the caller asks for the next
        // started activity.
        idle();
    }

    /**
     * Done opens a confirmation, and the save only happens on its positive button; the form must
     * finish after that.
     */
    private static void done(NewBleed form)
    {
        menu(form, R.id.menu_done);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
    }

    @Test
    public void newUserLogsTwoBleedsAndTheDashboardShowsTheLatest()
    {
        // One main-screen controller serves both forms, so its dashboard sees both saves.
        ActivityController<NavigationActivity> nav = mainScreen();

        NewBleed first = openForm(nav);
        site(first, 177, 472, "Left Knee");
        pain(first, 4);
        assertEquals("Severe Pain", ((TextView) first.findViewById(R.id.add_bleed_painscale)).getText().toString());
        // Index 1 of the type list is stored as "Injury", and index 2 of the severity list as
        // "Severe", per the row checks below.
        pick(first, R.id.add_bleed_type_layout, 1);
        pick(first, R.id.add_bleed_sensitivity_layout, 2);
        done(first);
        // Hands the finished form's intent back to the main screen under the same tile number
        // before the second form opens.
        back(nav, first.getIntent(), 52);

        NewBleed second = openForm(nav);
        site(second, 73, 242, "Right Elbow");
        pick(second, R.id.add_bleed_type_layout, 0);
        pick(second, R.id.add_bleed_sensitivity_layout, 0);
        // Yesterday is derived from now through Calendar, so month and year rollovers are handled
        // by Calendar itself.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        date(second, R.id.add_bleed_date_layout, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                yesterday.get(Calendar.DAY_OF_MONTH));
        time(second, R.id.add_bleed_time_layout, 9, 5);
        done(second);
        back(nav, second.getIntent(), 52);

        // The join with PatientAttribute puts the patient ID in column 7, after the timestamp in
        // column 6.
        List<String[]> bleeds = rows("select b.location, b.painScale, b.type, b.severity, b.primarySite,"
                + " b.primaryDetailedSite, b.timestamp, pa.patientID from bleed b, PatientAttribute pa"
                + " where pa._id = b.patientAttributeID order by b._id");
        assertEquals(2, bleeds.size());
        // Column 6 is left out because the first bleed's time is simply now; the trailing "1" is
        // the patient ID.
        assertEquals("Left Knee|5|Injury|Severe|SURFACE|FRONT|1", String.join("|", bleeds.get(0)[0], bleeds.get(0)[1],
                bleeds.get(0)[2], bleeds.get(0)[3], bleeds.get(0)[4], bleeds.get(0)[5], bleeds.get(0)[7]));
        // The second bleed picks no pain row, yet stores 2, which is what the form saves when no
        // scale row is chosen.
        assertEquals("Right Elbow|2|Spontaneous|Mild", String.join("|", bleeds.get(1)[0], bleeds.get(1)[1],
                bleeds.get(1)[2], bleeds.get(1)[3]));
        Calendar logged = Calendar.getInstance();
        // The timestamp column holds epoch milliseconds as text, read back in the local zone to
        // compare day, hour and minute.
        logged.setTimeInMillis(Long.parseLong(bleeds.get(1)[6]));
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), logged.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, logged.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, logged.get(Calendar.MINUTE));

        // The one that happened last, not the one logged last, is shown.
        LoggingHome home = home(nav);
        assertEquals("Left Knee", ((TextView) home.findViewById(R.id.txt_last_bleed_location)).getText().toString());
        String ago = ((TextView) home.findViewById(R.id.txt_last_bleed_time)).getText().toString();
        // The left-knee bleed was saved moments ago, so the text reads " 0 Minute Ago" or similar.
        // The pattern keeps the leading space and makes the plural s optional.
        assertTrue(ago, ago.matches(" [01] Minutes? Ago"));
    }

    /** Moves the default time zone so that the local clock reads the given hour; returns the old zone. */
    private static TimeZone setLocalHour(int hour)
    {
        TimeZone zone = TimeZone.getDefault();
        // The offset is the wanted hour minus the current UTC hour, written with a sign. At 15:40
        // UTC with hour 12 this gives "GMT-3", and the local clock reads 12:40; minutes are left
        // as in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d",
                hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY))));
        return zone;
    }

    @Test
    public void formRefusesAFutureTimeAndABleedWithoutType()
    {
        // Local time is set near noon, so that five minutes ahead is still today.
        TimeZone zone = setLocalHour(12);
        try
        {
            NewBleed form = openForm(mainScreen());
            // This form's time text uses the id add_infusion_time; its text is kept so the test
            // can check that a refused time leaves it as it was.
            TextView timeText = form.findViewById(R.id.add_infusion_time);
            String now = timeText.getText().toString();
            Calendar later = Calendar.getInstance();
            later.add(Calendar.MINUTE, 5);
            // Five minutes ahead stays on the same day only because setLocalHour(12) put the clock
            // near noon.
            time(form, R.id.add_bleed_time_layout, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
            assertEquals("Future time is not allowed", ShadowToast.getTextOfLatestToast());
            assertEquals(now, timeText.getText().toString());

            // Site and severity are set but the type is not, so Done must be refused with a toast,
            // the form must stay open and the bleed table must stay empty.
            site(form, 150, 60, "Head");
            pick(form, R.id.add_bleed_sensitivity_layout, 1);
            menu(form, R.id.menu_done);
            assertEquals("Please enter valid bleed type", ShadowToast.getTextOfLatestToast());
            assertFalse(form.isFinishing());
            assertEquals(0, rows("select * from bleed").size());
        }
        finally
        {
            // Restores the zone even when an assertion fails, so later tests see the original
            // clock.
            TimeZone.setDefault(zone);
        }
    }

    /** Saves the form as a left-ankle bleed and gives the stored image path. */
    private static String savedImage(NewBleed form)
    {
        site(form, 177, 567, "Left Ankle");
        pick(form, R.id.add_bleed_type_layout, 0);
        pick(form, R.id.add_bleed_sensitivity_layout, 1);
        done(form);
        // Only one bleed exists in these tests, so the first row's image column is the form's
        // photo.
        return rows("select image from bleed").get(0)[0];
    }

    @Test
    public void photoTakenWithTheCameraIsKeptWithTheBleed() throws Exception
    {
        Ui.forgetProviderPaths();
        NewBleed form = openForm(mainScreen());
        // The camera permission is granted before the dialog is used, so the take-new press is
        // expected to start the capture intent directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        form.findViewById(R.id.layout_add_bleed_photo).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btndialog_takenew).performClick();
        idle();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the picture itself where the form looks for it: under sdcard/Hemophilia
        // in the external files dir, named as the output URI's last segment.
        File photo = new File(form.getExternalFilesDir(null), "sdcard/Hemophilia/" + output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            // A real 300×400 JPEG is written so the form has a decodable image for its preview.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers with null data, as the picture travels through the output file rather
        // than the intent.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) form.findViewById(R.id.bleed_photo_view)).getDrawable());

        assertEquals(photo.getPath(), savedImage(form));
    }

    @Test
    public void cameraPhotoOutlivesARecreatedFormOpensOnTapAndGivesWayToAGalleryImage() throws Exception
    {
        Ui.forgetProviderPaths();
        // The controller is kept so the form can be recreated mid-flow below.
        ActivityController<NewBleed> controller = Robolectric.buildActivity(NewBleed.class,
                tile(mainScreen(), R.id.new_bleed_layout, 52)).setup();
        NewBleed form = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        photoSource(form, R.id.btndialog_takenew);
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(form.getExternalFilesDir(null), "sdcard/Hemophilia/" + output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo))
        {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The form is recreated (turned) while the camera is open; the photo reaches the new one.
        form = controller.recreate().get();
        // The camera intent from the old instance is answered on the new one; a filled preview
        // shows that the output location survived recreation.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) form.findViewById(R.id.bleed_photo_view)).getDrawable());

        form.findViewById(R.id.bleed_photo_view).performClick();
        // Tapping the preview starts a viewer whose "path" extra is the camera file.
        assertEquals(photo.getPath(), shadowOf(form).getNextStartedActivityForResult().intent.getStringExtra("path"));

        // A gallery image chosen instead is the one kept.
        File picked = new File(form.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked))
        {
            // A small PNG in the internal files dir stands in for the gallery choice.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        photoSource(form, R.id.btndialog_chooseexisting);
        // The gallery answer carries the file URI as its data.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        // The stored image is the gallery file, so the later choice replaced the camera photo.
        assertEquals(picked.getPath(), savedImage(form));
    }

    @Test
    public void galleryAnswerWithoutAnImageLeavesNoPhotoToOpen()
    {
        NewBleed form = openForm(mainScreen());
        photoSource(form, R.id.btndialog_chooseexisting);
        // An OK answer with no data URI leaves the form without a photo.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent());
        // With no photo, a tap on the preview opens the source dialog again instead of a viewer.
        form.findViewById(R.id.bleed_photo_view).performClick();
        idle();
        assertTrue("the photo source dialog opens again", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noonOfAnEarlierDayIsKeptAsNoon()
    {
        // Local time is set near ten in the morning, so noon is later than the clock's hour.
        TimeZone zone = setLocalHour(10);
        try
        {
            NewBleed form = openForm(mainScreen());
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            date(form, R.id.add_bleed_date_layout, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH),
                    yesterday.get(Calendar.DAY_OF_MONTH));
            // Noon of yesterday is later in the day than the 10 o'clock clock, yet must not be
            // refused as future nor shifted to midnight.
            time(form, R.id.add_bleed_time_layout, 12, 0);
            assertEquals("12:00 pm", ((TextView) form.findViewById(R.id.add_infusion_time)).getText().toString());
            site(form, 150, 60, "Head");
            pick(form, R.id.add_bleed_type_layout, 0);
            pick(form, R.id.add_bleed_sensitivity_layout, 0);
            done(form);
            Calendar logged = Calendar.getInstance();
            logged.setTimeInMillis(Long.parseLong(rows("select timestamp from bleed").get(0)[0]));
            assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), logged.get(Calendar.DAY_OF_YEAR));
            // The stored hour must be 12, not 0.
            assertEquals(12, logged.get(Calendar.HOUR_OF_DAY));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void painScaleOpenedWithoutAPresetLevelShowsItsRowsAndCloses()
    {
        // Called only for the setup it does; its controller is not used.
        mainScreen();
        // Built with no intent, so no pain level is preset.
        PainScale scale = Robolectric.buildActivity(PainScale.class).setup().get();
        idle();
        // The list shows six rows.
        assertEquals(6, ((ListView) scale.findViewById(R.id.pain_scale_list)).getChildCount());
        menu(scale, R.id.menu_done);
        assertTrue(scale.isFinishing());
        // Pressing Done without choosing a row leaves the session's pain level null.
        assertNull(SessionManager.getInstance().getPainLevel());
    }
}
