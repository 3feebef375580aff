/*
 * Runs ReportGeneration as the share dialog starts it and waits until it starts the preview. The
 * tests then inspect the files it leaves: the PDF in the cache folder, whose pages are counted
 * with PDFBox, the CSV beside it, and chart images in the "sample" folder under external
 * Documents. The cases are a two-month year report, a leap February in another year, activities on
 * the same day, and a month with no entries. setUp signs the patient in and clears FileProvider's
 * path cache, so that each test's files resolve in its own cache folder.
 */
package com.pelletix.hemo.history;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.pelletix.hemo.R;
import com.pelletix.hemo.Ui;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import common.ConnectionState;
import lecho.lib.hellocharts.view.ColumnChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Report generation: the PDF with a section per month and the CSV, then the preview. */
@RunWith(RobolectricTestRunner.class)
public class ReportGenerationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ConnectionState.activityType = 3; // active hours, the drawer's default for a user without Fit
        HistoryRecords.signIn();
        Ui.forgetProviderPaths();
    }

    private int pages() throws IOException {
        // The file name is built from the signed-in patient's first and last name.
        // try-with-resources closes the loaded document.
        try (PDDocument pdf = PDDocument.load(new File(context.getCacheDir(), "Ann Lee_report.pdf"))) {
            return pdf.getNumberOfPages();
        }
    }

    private String csv() throws IOException {
        return new String(Files.readAllBytes(new File(context.getCacheDir(), "Ann Lee_report.csv").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void twoMonthReportHasEachMonthsChartsRowsAndCsv() throws Exception {
        HistoryRecords.twoMonths(context);
        // 5,400,000 ms is 90 minutes, which the CSV shows as "1 hr 30 min".
        HistoryRecords.activity(context, 0, 6, "offline", 5400000, "");

        // A year-view report that ends at month 1 (February) and spans 2 months, so it covers
        // January and February.
        Intent preview = HistoryRecords.generate("report_year_fragment", 1, 2);

        assertEquals(PDFActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("content://com.pelletix.hemo.provider/cache/Ann%20Lee_report.pdf", preview.getDataString());
        // on this host's (legacy) graphics each month's charts and rows take three pages
        assertEquals(6, pages());
        File charts = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "sample");
        // All eight chart images (00–03 and 10–13) must exist and be non-empty.
        for (String image : new String[]{"00", "01", "02", "03", "10", "11", "12", "13"}) {
            assertTrue(image, new File(charts, image + "photo.jpg").length() > 0);
        }
        String csv = csv();
        // The entry dates end in "/YEAR 10:30 AM", and the comma after them begins the next
        // column. So "01/05" + y matches "01/05/YEAR 10:30 AM,".
        String y = "/" + HistoryRecords.YEAR + " 10:30 AM,";
        // the chosen treatment, and for "Other" the typed text
        assertTrue(csv, csv.contains("01/05" + y + "Factor VIII,1000 IU,1000,Prophylaxis,prophylaxis"));
        assertTrue(csv, csv.contains("01/20" + y + "Factor VIII,1500 IU,1500,Prophylaxis,prophylaxis"));
        // For treatment "Other", the typed text "Surgery cover" fills the treatment column.
        assertTrue(csv, csv.contains("02/10" + y + "Factor VIII,2000 IU,2000,Surgery cover,prophylaxis"));
        assertTrue(csv, csv.contains("01/05" + y + "Left Knee,Joint,Moderate,Moderate Pain,knee hurt"));
        assertTrue(csv, csv.contains("02/12" + y + "Left Knee,Joint,Severe,Moderate Pain,knee hurt"));
        assertTrue(csv, csv.contains("01/06" + y + "Walking,1 hr 30 min,park"));
    }

    @Test
    public void leapFebruaryOfAnotherYearChartsItsTwentyNinthDay() throws Exception {
        // February 2000 is a leap-year month even when the current year is not a leap year.
        ReportGeneration screen = HistoryRecords.start("report_month_fragment", 1, 2000, 1);

        assertEquals(PDFActivity.class.getName(), HistoryRecords.preview(screen).getComponent().getClassName());
        // February 2000 had 29 days, whatever the year the report is made in: a fifth week column
        ColumnChartView chart = screen.findViewById(R.id.column_chart);
        // 29 days split into 7-day blocks give 1–7, 8–14, 15–21, 22–28 and 29, which makes 5
        // columns.
        assertEquals(5, chart.getColumnChartData().getColumns().size());
    }

    @Test
    public void anActivityLoggedForAnEarlierDayIsReportedOnce() throws Exception {
        HistoryRecords.activity(context, 0, 6, "offline", 3600000, "");
        HistoryRecords.activity(context, 0, 7, "offline", 3600000, "");
        // A second activity on January 6, stored after the January 7 one, so January 6 holds two
        // entries, of 60 and 30 minutes.
        HistoryRecords.activity(context, 0, 6, "offline", 1800000, "");

        HistoryRecords.generate("report_month_fragment", 0, 1);

        String csv = csv();
        // Splitting on a date gives one more piece than there are matches, so pieces − 1 counts
        // the rows. January 6 must appear exactly twice and January 7 once.
        assertEquals(csv, 2, csv.split("01/06/" + HistoryRecords.YEAR).length - 1);
        assertEquals(csv, 1, csv.split("01/07/" + HistoryRecords.YEAR).length - 1);
    }

    @Test
    public void oneMonthWithNoEntriesStillGetsItsFiles() throws Exception {
        HistoryRecords.twoMonths(context);

        // March (month 2) alone has no entries, but the preview must still open and both files
        // must exist.
        Intent preview = HistoryRecords.generate("report_year_fragment", 2, 1);

        assertEquals(PDFActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(pages() > 0);
        String csv = csv();
        // The infusions header row is followed directly by a blank line, so the section is empty.
        // Its own title and the header still lead the file.
        assertTrue(csv, csv.startsWith("Infusions\r\nDate,Factor,Total IU,Individual doses,Treatment type,Notes\r\n\r\n"));
        // No infusion row from January or February leaks into the March report.
        assertFalse(csv, csv.contains("Factor VIII"));
    }
}
