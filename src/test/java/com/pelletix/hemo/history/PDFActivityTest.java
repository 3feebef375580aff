/*
 * Tests PDFActivity, the report preview, which is opened in two ways. preview() runs the real
 * report generation for January and opens the intent that generation produces. previewOf() opens a
 * content URI directly, where the file need not exist. Menu actions are sent through
 * onOptionsItemSelected with a RoboMenuItem, and the export dialog is answered by clicking a list
 * position and then a button. The chooser and share intents that the screen starts are then read
 * back through the activity's shadow.
 */
package com.pelletix.hemo.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.Ui;
import com.pelletix.hemo.resources.TermsAndConditions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import common.ConnectionState;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report preview: rendered pages, export by e-mail, terms. */
@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Uses the same activity type as the report generation tests, so the report content
        // matches theirs.
        ConnectionState.activityType = 3;
        HistoryRecords.signIn();
        // Clearing FileProvider's cache makes the shared URIs resolve against this test's own
        // cache folder.
        Ui.forgetProviderPaths();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** January's report from its month view, opened in the preview. */
    private PDFActivity preview() throws InterruptedException {
        HistoryRecords.twoMonths(context);
        // Generates January only (month 0, one month) from the month view. The call waits until
        // generation starts the preview and returns that intent.
        Intent intent = HistoryRecords.generate("report_month_fragment", 0, 1);
        PDFActivity activity = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static PDFActivity previewOf(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        PDFActivity activity = Robolectric.buildActivity(PDFActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Opens the export dialog, clicks list position choice and then presses the positive button.
     * Position 2 sends both files, and position 0 is used for the offline case.
     */
    private static void exportAs(PDFActivity activity, int choice) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reportactionbar));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, choice, choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void previewRendersTheReportsPages() throws Exception {
        PDFActivity activity = preview();
        TextView page = activity.findViewById(R.id.pdf_page);
        ImageView image = activity.findViewById(R.id.pdf_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // The rendered bitmap is 595 × 2 = 1190 pixels wide.
        assertEquals(595 * 2, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        String first = page.getText().toString();
        // The regex accepts a total of 2 to 9 pages, so a report that ran to 10 pages or more
        // would not match.
        assertTrue(first, first.matches("Page 1 of [2-9]"));

        // The next button moves the same page label on to page 2.
        activity.findViewById(R.id.pdf_next).performClick();
        assertTrue(page.getText().toString().startsWith("Page 2 of"));
    }

    @Test
    public void exportBothSendsThePdfAndTheCsv() throws Exception {
        PDFActivity activity = preview();

        exportAs(activity, 2);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent is wrapped in a chooser and is read back from its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The recipient and the subject come from the patient signed in by setUp.
        assertArrayEquals(new String[]{"ann@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Ann Lee's Hemophilia Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertTrue(files.get(0).toString().endsWith("_report.pdf"));
        assertTrue(files.get(1).toString().endsWith("_report.csv"));
        for (Uri file : files) {
            // The last path segment of each URI must name a non-empty file in the cache folder, so
            // the URIs point at files that were written.
            assertTrue(file.toString(), new File(context.getCacheDir(), file.getLastPathSegment()).length() > 0);
        }
        // Without the read grant the receiving app could not open the content URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sendAfterACancelledChoiceExportsThePreselectedPdf() {
        // This URI points at a file that was never generated; the export still builds its
        // attachment list.
        PDFActivity activity = previewOf("content://com.pelletix.hemo.provider/cache/Ann%20Lee_report.pdf");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reportactionbar));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks position 1 and then cancels. After that, pressing positive with no new pick still
        // sends only the PDF, so the cancelled choice is not kept.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.reportactionbar));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).toString().endsWith("_report.pdf"));
    }

    @Test
    public void exportOfflineSendsNothing() {
        PDFActivity activity = previewOf("content://com.pelletix.hemo.provider/cache/Ann%20Lee_report.pdf");
        // With no active network, the export stops at the connectivity check.
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);

        exportAs(activity, 0);

        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());
        // The offline check shows a toast and starts no chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void termsFromThePreviewMenu() {
        PDFActivity activity = previewOf("content://com.pelletix.hemo.provider/cache/Ann%20Lee_report.pdf");
        // the missing file is reported, not rendered
        assertEquals("The report cannot be opened.", ((TextView) activity.findViewById(R.id.pdf_page)).getText().toString());

        // The terms item starts TermsAndConditions even though the page failed to render.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuterms));

        assertEquals(TermsAndConditions.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
