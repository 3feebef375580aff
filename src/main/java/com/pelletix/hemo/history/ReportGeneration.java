/*
 * Builds a monthly or multi-month PDF health report and a CSV export from local database records
 * of bleeds, infusions and activity. Once storage permission is granted, one MonthDataTask per
 * month runs on the serial executor. Each task loads and groups that month's rows, fills per-day
 * bar series, draws four column charts and saves each chart layout as a JPEG under
 * Documents/sample, keyed by month index. The last task starts ReportPdfTask, which lays titles,
 * chart images, rendered table rows and a monthly summary onto 595-wide PdfDocument pages, writes
 * the CSV through ReportWriter and opens the PDF in PDFActivity. The per-month lists must be
 * filled in month order, because the PDF and CSV stages read them by index.
 */
package com.pelletix.hemo.history;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelletix.hemo.R;
import com.pelletix.hemo.utility.PermissionRequester;
import com.pelletix.hemo.utility.PermissionType;
import com.pelletix.hemo.utility.PermissionUtils;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;

import database.DatabaseHelper;

import models.ActivityDuration;
import models.ActivityIntensityRecord;
import model.PatientAttribute;
import models.StepsEntry;
import models.TimeValue;

import util.FileUtils;
import j4.Logger;
import tools.MonthNames;
import tools.ReportWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

import core.BaseActivity2;
import common.ConnectionState;
import core.SessionManager;

/**
 * Activity that hosts both the progress display and the whole report pipeline. It implements
 * PermissionUtils.PermissionCallback so that a storage grant starts data loading and a denial
 * closes the screen.
 */
public class ReportGeneration extends BaseActivity2 implements PermissionUtils.PermissionCallback {

    /**
     * Bitmap of the most recently captured chart layout. Each save*GraphImage method overwrites it
     * and compresses it to its file straight away, so the four captures of a month run one after
     * another on the main thread.
     */
    private static Bitmap pageBitmap;
    /**
     * currentMonth is the loop counter of generatePdf and pdfMonthIndex a copy of it.
     * pdfMonthIndex + 1 == monthCount marks the iteration after which the year PDF is written and
     * closed.
     */
    int currentMonth;
    int pdfMonthIndex = 0;
    /**
     * Raw per-record points of the month being loaded. loadMonthData clears them and
     * assignDataToDays folds them into one BarPoint per day, so they only ever hold a single
     * month.
     */
    private ArrayList<DataPoint> bleedPoints = new ArrayList<>();
    private ArrayList<DataPoint> infusionPoints =    new ArrayList<>();
    private ArrayList<DataPoint> intensityPoints = new ArrayList<>();
    private ArrayList<DataPoint> stepsPoints =  new ArrayList<>();
    private ArrayList<DataPoint> durationPoints =  new ArrayList<>();
    /**
     * Table rows of the month being loaded. Each loader appends its list object to the matching
     * *ByMonth list at the end of the load, so these references must point at fresh lists before
     * the next month starts.
     */
    private List<String[]> bleedRows = new ArrayList<>();
    private List<String[]> infusionRows = new ArrayList<>();
    private List<String[]> stepsRows = new ArrayList<>();
    private List<String[]> intensitySummaryRows = new ArrayList<>();
    private List<String[]> intensityDetailRows = new ArrayList<>();
    private List<String[]> durationRows = new ArrayList<>();
    /**
     * One entry per loaded month, appended in the order the MonthDataTasks run, so index 0 is the
     * first task (the newest month of a year report). addMonthSection and ReportPdfTask read them
     * by that index, and onDestroy empties them.
     */
    private final List<List<String[]>> bleedsByMonth = new ArrayList<>();
    private final List<List<String[]>> infusionsByMonth = new ArrayList<>();
    private final List<List<String[]>> stepsByMonth = new ArrayList<>();
    private final List<List<String[]>> intensityByMonth = new ArrayList<>();
    private final List<List<String[]>> intensityDetailsByMonth = new ArrayList<>();
    private final List<List<String[]>> durationsByMonth = new ArrayList<>();
    /**
     * heartRates and activityMinutes are refilled for each checked day by loadHeartRates and
     * loadActivityMinutes. activityDurations and stepEntries collect CSV input in
     * ReportPdfTask, and every new element is inserted at the front.
     */
    private final ArrayList<TimeValue> heartRates = new ArrayList<>();
    private final ArrayList<ActivityDuration> activityDurations = new ArrayList<>();
    private final ArrayList<StepsEntry> stepEntries = new ArrayList<>();
    private final ArrayList<TimeValue> activityMinutes =  new ArrayList<>();
    /**
     * Patient first and last name joined by a space, read in onCreate; the PDF and CSV file names
     * are built from it.
     */
    private String userName = "";
    /**
     * Running sum of totalInfusionIU over every infusion loaded, across all months; it is not
     * reset between months.
     */
    private int totalInfusionIU = 0;
    private ProgressDialog progressDialog = null;
    /**
     * Number of seven-day chart columns: 4 when daysInMonth is a multiple of 7 (28 days),
     * otherwise 5, which gives 35 slots for 29 to 31 days.
     */
    private int weekRows;
    private int daysInMonth;

    /**
     * Vertical drawing position on the current PDF page. Every new page resets it to 18, and the
     * placement methods compare it against the 810-point page height before drawing more.
     */
    private float yOffset;
    private PdfDocument pdfDocument;
    Canvas pageCanvas;
    PdfDocument.Page currentPage;
    /**
     * Starts at 1 in generatePdf and is incremented right after each page is opened, so a value
     * above 1 means a page is currently open and has to be finished before the next one starts.
     */
    private int pageNumber;
    PdfDocument.PageInfo pageInfo;
    private String sampleDir;
    private String pdfPath;
    private String csvFileName;
    private PermissionRequester permissionHelper = null;
    /**
     * Largest per-day totals seen by loadSteps and loadActivityDurations.
     */
    private int maxSteps = 0;
    private int maxDuration = 0;
    /**
     * Connection flags read from the prefs SharedPreferences in onCreate. They choose which
     * activity rows loadMonthData queries, and when neither is set, step counts are recorded as
     * zero.
     */
    private boolean googleConnected;
    private ColumnChartView labelsChart;
    private ColumnChartView columnChart;
    private ColumnChartView bleedChart;
    private ColumnChartView activityChart;
    private boolean briratecConnected;
    /**
     * Either CareGiver or Patient, from the isCaregiver preference. Caregivers only get offline
     * activity entries, and the value is also passed to ActivityIntensityRecord.
     */
    private String patientType;
    private RelativeLayout infusionGraphLayout;
    private RelativeLayout bleedGraphLayout;
    private RelativeLayout activityGraphLayout;
    private RelativeLayout labelsGraphLayout;
    /**
     * Axis data of the chart being drawn. A prepare*Graph method sets yAxisValues and yAxisLabels
     * as lists of the same length, and setupWeeklyLabels sets weeklyLabels for the month.
     */
    private List<Float> yAxisValues;
    private List<String> yAxisLabels;
    private List<String> weeklyLabels;
    /**
     * Passed unchanged into every BarPoint built by assignDataToDays.
     */
    private int firstDayOffset;
    private int cellHeight;
    /**
     * Colour type from ConnectionState handed to each chart value. prepareStepsGraph and
     * prepareActiveHoursGraph do not set it themselves; they keep the activity colour set just
     * before them by prepareActivityGraph.
     */
    private int graphType;
    /**
     * Formats a day's millisecond timestamp for the PatientAttribute built in loadMonthData.
     */
    private final SimpleDateFormat dayDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
    /**
     * True while the first month section is rendered; together with the second connection flag it
     * suppresses that month's page title in addPageTitle.
     */
    private boolean isFirstMonth = false;
    private TextView percentText;
    /**
     * Shared percentage written by the background ticker threads and by
     * ReportPdfTask.onPostExecute. Any value of 100 or more ends the tickers' loops.
     */
    private int progress = 0;
    /**
     * Created in the field initializer while the activity is built on the main thread, so the
     * ticker threads post their bar and text updates through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The four charts are shared by all months: a month's task draws into them only after the
     * previous month's images have been captured.
     */
    private final Semaphore chartsCaptured = new Semaphore(1);
    private ProgressBar progressBar = null;
    float lastImageHeight = 0;
    /**
     * Series that buildChartColumns reads; selectChart points it at one of the five per-day series
     * below before each chart is drawn.
     */
    private ArrayList<BarPoint> graphPoints = new ArrayList<>();
    private ArrayList<BarPoint> bleedSeries = new ArrayList<>();
    private ArrayList<BarPoint> infusionSeries = new ArrayList<>();
    private ArrayList<BarPoint> stepsSeries = new ArrayList<>();
    private ArrayList<BarPoint> intensitySeries = new ArrayList<>();
    private ArrayList<BarPoint> durationSeries = new ArrayList<>();
    /**
     * X-axis positions 0 to 4, paired one-to-one with the five weeklyLabels entries under the week
     * columns.
     */
    private final List<Float> fixedAxisValues = new ArrayList<>(Arrays.asList((float) 0, (float) 1, (float) 2, (float) 3, (float) 4));
    /**
     * Calendar last assigned by onPermissionGranted; computeMonthData works on a copy, because the
     * main thread may still be setting this instance to a later month of a year report.
     */
    private Calendar calendar;
    /**
     * Millisecond bounds of the month being loaded, set by setMonthRange and pasted into the
     * activity queries.
     */
    private long startDateTime;
    private long endDateTime;

    /**
     * Sets style, size and colour on the given paint before drawing, so the paint keeps those
     * settings afterwards; lineY is the text baseline and startX its left end.
     */
    public static void drawTextLine(Canvas canvas, Paint paint, String text, int style, int textSize, int color, float startX, float lineY) {

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        paint.setTextSize(textSize);
        paint.setColor(color);
        canvas.drawText(text, startX, lineY, paint);
    }

    /**
     * Decodes the whole file into a Bitmap only to read its height, so each placement decodes an
     * image several times. If the file cannot be opened, the exception is only printed and
     * decoding goes on with a null stream.
     */
    public static float getImageHeight(File fileName) {

        FileInputStream fis = null;
        try {

            fis = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        }

        return BitmapFactory.decodeStream(fis).getHeight();
    }

    /**
     * Same full decode as getImageHeight, returning the width instead.
     */
    public static float getImageWidth(File fileName) {

        FileInputStream fis = null;
        try {

            fis = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        }

        return BitmapFactory.decodeStream(fis).getWidth();
    }

    /**
     * Scales the decoded bitmap to width by height, or to its own size when original is true, with
     * filtering off, and draws its top-left corner at paddingLeft, paddingTop. Example: a 700×350
     * file drawn with 595 by 297 is shrunk to that size first.
     */
    public static void drawBitmapFile(File fileName, Canvas canvas, Paint paint, int paddingLeft, int paddingTop, int width, int height, boolean original) {

        FileInputStream fis = null;

        try {

            fis = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        Bitmap bmp = BitmapFactory.decodeStream(fis);
        if (original) {

            height = bmp.getHeight();
            width = bmp.getWidth();
        }
        bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
        canvas.drawBitmap(bmp, paddingLeft, paddingTop, paint);
    }

    /**
     * Static forwarders that MonthDataTask calls from computeMonthData and onPostExecute; each
     * only delegates to the matching private instance method, so the call order lives in
     * computeMonthData.
     */
    static void loadMonth(ReportGeneration reportGeneration, int month, int year) {

        reportGeneration.loadMonthData(month, year);
    }

    static void assignDays(ReportGeneration reportGeneration) {

        reportGeneration.assignDataToDays();
    }

    static void runSelectChart(ReportGeneration reportGeneration, String graph) {

        reportGeneration.selectChart(graph);
    }

    static void runRefreshActivityChart(ReportGeneration reportGeneration) {

        reportGeneration.drawActivityChart();
    }

    static void refreshLabelsChart(ReportGeneration reportGeneration) {

        reportGeneration.drawLabelsChart();
    }

    static void refreshMainChart(ReportGeneration reportGeneration) {

        reportGeneration.drawColumnChart();
    }

    static void refreshBleedChart(ReportGeneration reportGeneration) {

        reportGeneration.drawBleedChart();
    }

    /**
     * Called first in ReportPdfTask.doInBackground, so the PDF is complete before the CSV lists
     * are assembled.
     */
    static void runGeneratePdf(ReportGeneration reportGeneration) {

        reportGeneration.generatePdf();
    }
    /**
     * The four capture forwarders save the labels, infusion, bleed and activity layouts under file
     * suffixes 0, 1, 2 and 3 for the given month index.
     */
    static void captureLabelsGraph(ReportGeneration reportGeneration, int i) {

        reportGeneration.saveLabelsGraphImage(i);
    }
    static void captureInfusionGraph(ReportGeneration reportGeneration, int i) {

        reportGeneration.saveInfusionGraphImage(i);
    }
    static void captureBleedGraph(ReportGeneration reportGeneration, int i) {

        reportGeneration.saveBleedGraphImage(i);
    }
    static void captureActivityGraph(ReportGeneration reportGeneration, int i) {

        reportGeneration.saveActivityGraphImage(i);
    }

    /**
     * Final stage, started once by the last MonthDataTask. It builds the PDF and the CSV off the
     * main thread, then finishes the progress display and opens the PDF viewer.
     */
    private class ReportPdfTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the activity's progressDialog. The ticker started in onPreExecute assigns this
         * field when progress reaches 100, and onPostExecute dismisses it.
         */
        ProgressDialog progressDialog = null;

        @Override
        protected Void doInBackground(Void... arg0) {

            ReportGeneration.runGeneratePdf(ReportGeneration.this);
            try {

                // A year report covers NumberOfMonth months (default 11). Any other Fragment value
                // covers only index 0, matching the single entry the single-month task added.
                int monthCount = getIntent().getIntExtra("NumberOfMonth", 11);
                if (!getIntent().getStringExtra("Fragment").equals("report_year_fragment")) {

                    monthCount = 1;
                }

                for (int monthIndex = 0; monthIndex < (monthCount); monthIndex++) {

                    // Every stepsByMonth and durationsByMonth row is inserted at index 0, so the
                    // CSV lists end up reversed, with the last row of the last month first. A step
                    // row needs numeric text in its second field, or parseInt throws and the outer
                    // catch skips the rest, including the CSV write.
                    for (int stepCount = 0; stepCount < stepsByMonth.get(monthIndex).size(); stepCount++) {

                        String[] row = stepsByMonth.get(monthIndex).get(stepCount);
                        StepsEntry stepsEntry = new StepsEntry(row[0], Integer.parseInt(row[1]));
                        stepEntries.add(0, stepsEntry);
                    }

                    for (int durationCount = 0; durationCount < durationsByMonth.get(monthIndex).size(); durationCount++) {

                        String[] row = durationsByMonth.get(monthIndex).get(durationCount);
                        // Duration rows carry date, activity name, duration in milliseconds and
                        // notes, in the order loadActivityDurations built them.
                        ActivityDuration activityDuration = new ActivityDuration(row[0], row[1], row[2],
                                row[3]);
                        activityDurations.add(0, activityDuration);
                    }
                }

                boolean infusion = getIntent().getBooleanExtra("Infusion", true);

                boolean bleed = getIntent().getBooleanExtra("bleed", true);

                boolean activity = getIntent().getBooleanExtra("activity", true);
                // The Intent section flags are copied into the static ConnectionState fields right
                // before ReportWriter runs.
                ConnectionState.INFUSION_ENABLED = infusion;
                ConnectionState.BLEED_ENABLED = bleed;
                ConnectionState.ACTIVITY_ENABLED = activity;
                try {

                    // The CSV gets the per-month bleed, infusion and intensity lists directly,
                    // plus the reversed activityDurations and stepEntries. A failure is only
                    // printed, and onPostExecute still opens the viewer.
                    new ReportWriter().write(bleedsByMonth, infusionsByMonth, intensityDetailsByMonth, activityDurations,
                            stepEntries, csvFileName, getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // Runs on the main thread. If the ticker has not reached 100, the bar jumps to 99 and
            // progress is then set to 100 so both ticker loops stop; otherwise progress becomes
            // 101. The 8 ms sleep briefly blocks the main thread.
            if (progress < 100) {

                try {

                    Thread.sleep(8);
                    progress = 99;
                    progressBar.setProgress(progress);
                    percentText.setText("" + progress + "%");
                    progress = 100;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                progress = 101;
            }

            if (progressDialog != null) {

                progressDialog.dismiss();
            }
            // Shares the cached PDF through the FileProvider authority made of the package name
            // plus .provider, grants read permission, targets PDFActivity explicitly and then
            // finishes this activity so Back does not return to it.
            try {
                File file = new File(pdfPath);
                Intent intent = new Intent();
                Uri path = FileProvider.getUriForFile(ReportGeneration.this, getApplicationContext().getPackageName()+ ".provider", file);
                intent.setDataAndType(path, "APP_PDF");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClass(ReportGeneration.this,PDFActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final int[] multiplier = {1};
            new Thread(new Runnable() {
                public void run() {
                    // Each step adds 1, posts the display update and sleeps multiplier × 100 ms.
                    // The multiplier changes inside the posted runnable, so it applies from the
                    // sleep after the main thread has run it: 100 ms per step until 60, then 200
                    // ms, then 300 ms after 75.
                    while (progress < 100) {
                        progress++;
                        uiHandler.post(new Runnable() {
                            public void run() {
                                progressBar.setProgress(progress);
                                percentText.setText("" + progress + "%");

                                if (progress == 60) {

                                    multiplier[0] = 2;
                                } else if (progress == 75) {

                                    multiplier[0] = 3;
                                } else if (progress == 100) {

                                    ReportGeneration owner = getOwner();
                                    progressDialog = ProgressDialog.show(owner, "", owner.getString(R.string.please_wait), true);
                                }
                            }
                        });
                        try {

                            Thread.sleep(multiplier[0] * 100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        final ReportGeneration getOwner() {

            return ReportGeneration.this;
        }
    }

    /**
     * Calls PermissionUtils.requestPermissions for WRITE_EXTERNAL_STORAGE and closes the screen at
     * once, so nothing is loaded on a denial.
     */
    @Override
    public void onPermissionDenied(int requestCode) {

        PermissionUtils.requestPermissions(this, true, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        finish();
    }

    /**
     * Deletes the report folder under the app's external Documents directory before leaving. The
     * sample chart images and the cached PDF are not touched here.
     */
    @Override
    public void onBackPressed() {

        String fileName = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString();
        FileUtils.delete(new File(fileName + "/report"));
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.report);

        // Sets up the circular bar for 0 to 100 with a full secondary track; the ticker threads
        // and ReportPdfTask update it and percentText.
        Drawable drawable = getApplicationContext().getDrawable(R.drawable.circular);
        progressBar = findViewById(R.id.circularProgressbar);
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(100);
        progressBar.setMax(100);
        progressBar.setProgressDrawable(drawable);
        percentText = findViewById(R.id.tv);
        userName = SessionManager.getInstance().getPatient().getFirstName() + " "
                + SessionManager.getInstance().getPatient().getLastName();

        // Chart images go under Documents/sample in the app's external files directory, while the
        // PDF path is in the cache directory, which onPostExecute later shares through
        // FileProvider.
        sampleDir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/sample";

        final String pdfFileName = !TextUtils.isEmpty(userName) ? userName + "_report.pdf" : "report.pdf";
        csvFileName = !TextUtils.isEmpty(userName) ? userName + "_report.csv" : "report.csv";
        String directory =  getApplicationContext().getCacheDir().getAbsolutePath();
        pdfPath =directory + "/" + pdfFileName;

        SharedPreferences sharedPreferences = getSharedPreferences("prefs",MODE_PRIVATE);
        googleConnected = sharedPreferences.getBoolean("isGoogleConnected",false);
        briratecConnected = sharedPreferences.getBoolean("isBriratecConnected",false);
        boolean isCareGiver = sharedPreferences.getBoolean("isCaregiver",false);
        // Zoom and scroll are off on all four charts, so their viewports stay exactly as the
        // draw*Chart methods set them when the layouts are captured.
        LineChartView lineChart = findViewById(R.id.chart);
        labelsChart = findViewById(R.id.column_labels);
        labelsChart.setZoomEnabled(false);
        labelsChart.setScrollEnabled(false);
        columnChart = findViewById(R.id.column_chart);
        columnChart.setZoomEnabled(false);
        columnChart.setScrollEnabled(false);
        bleedChart = findViewById(R.id.column_bleed_chart);
        bleedChart.setZoomEnabled(false);
        bleedChart.setScrollEnabled(false);
        activityChart = findViewById(R.id.column_activity_chart);
        activityChart.setZoomEnabled(false);
        activityChart.setScrollEnabled(false);

        infusionGraphLayout = findViewById(R.id.rl_infusion_graph);
        bleedGraphLayout = findViewById(R.id.rl_bleed_graph);
        activityGraphLayout = findViewById(R.id.rl_activity_graph);
        labelsGraphLayout = findViewById(R.id.rl_labels_graph);
        patientType = isCareGiver ? "CareGiver" : "Patient";

        permissionHelper = new PermissionRequester(this);
        // Loading starts only from the permission callbacks: a grant calls onPermissionGranted,
        // which queues the month tasks. Request code 140 identifies this request.
        permissionHelper.requestPermission(this, PermissionType.STORAGE, "STORAGE_FILE", 140, true, true, null, true, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.reportactionbar, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Drops the per-month row lists once the activity is destroyed.
        bleedsByMonth.clear();
        infusionsByMonth.clear();
        intensityByMonth.clear();
        intensityDetailsByMonth.clear();
        stepsByMonth.clear();
        durationsByMonth.clear();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Entry point of the report pipeline. It starts the progress ticker, then queues one
     * MonthDataTask per month on AsyncTask.SERIAL_EXECUTOR, so loading, chart drawing and capture
     * happen strictly month by month.
     */
    @Override
    public void onPermissionGranted(int requestCode) {

        // The activity measure chosen in the report drawer picks the activity chart and rows.
        ConnectionState.SELECTED_GRAPH = ConnectionState.activityType;
        final int[] multiplier = {1};
        new Thread(new Runnable() {
            public void run() {
                // Sleeps multiplier × 100 ms per step: 100 ms up to 60, 200 ms up to 75, then
                // 150,000 ms. The bar therefore sits near 75 until ReportPdfTask.onPostExecute
                // sets 99 and then 100. If progress does reach 100 here, a please-wait dialog is
                // shown.
                while (progress < 100) {
                    progress += 1;
                    uiHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progress);
                            percentText.setText("" + progress + "%");

                            if (progress == 60) {

                                multiplier[0] = 2;
                            } else if (progress == 75) {

                                multiplier[0] = 1500;
                            } else if (progress == 100) {

                                progressDialog = ProgressDialog.show(ReportGeneration.this, "", getString(R.string.please_wait), true);
                            }
                        }
                    });
                    try {

                        Thread.sleep(multiplier[0] * 100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();

        // Intent extras: Fragment selects year or single-month mode, Month is 0-based as Calendar
        // uses it, Year is the year, and NumberOfMonth counts the months back, including the
        // starting one.
        final String fragment = getIntent().getStringExtra("Fragment");
        int monthCount = getIntent().getIntExtra("NumberOfMonth", 11);
        int endMonth = getIntent().getIntExtra("Month", 11);
        int endYear = getIntent().getIntExtra("Year", 2018);

        if (fragment.equals("report_year_fragment")) {
            boolean isLastMonth = false;
            // Month k of a year report is k months before Month/Year. Example: Month 1 (February)
            // with monthIndex 3 gives November of the previous year, and the task receives month 10,
            // index 3 and that shifted year.
            for (int monthIndex = 0; monthIndex <= monthCount - 1; monthIndex++) {

                calendar = Calendar.getInstance();
                calendar.set(endYear, endMonth, 1);
                calendar.set(Calendar.YEAR, endYear);
                if (monthIndex != 0) {
                    calendar.add(Calendar.MONTH, -monthIndex);
                }

                int forMonth = calendar.get(Calendar.MONTH);

                Logger.debug("###+=+ Month data ", "L1 month_no : " + forMonth + " month  :" + monthIndex);

                // Only the task for the oldest month, the last index, gets isLastMonth, so only
                // that task starts ReportPdfTask.
                if (monthIndex == monthCount - 1) {
                    isLastMonth = true;
                }
                new MonthDataTask(forMonth, monthIndex, isLastMonth, calendar.get(Calendar.YEAR)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } else {

            // Single-month mode. The task's month and index are both the Intent month, so the
            // chart images are named by that month; generatePdf later passes the same month as the
            // image key while reading list index 0.
            int month = getIntent().getIntExtra("Month", 0);
            int year = getIntent().getIntExtra("Year", 2016);

            calendar = Calendar.getInstance();
            calendar.set(Calendar.MONTH, month);
            new MonthDataTask(month, month, true, year).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * Loads one month and draws its charts in the background, then captures them on the main
     * thread. The fields fix the calendar month, the list and file index, the year and whether
     * this is the final task.
     */
    private class MonthDataTask extends AsyncTask<Void, Void, Integer> {

        final int month;
        final int monthIndex;
        final boolean isLastMonth;
        final int year;

        MonthDataTask(int month, int monthIndex, boolean isLastMonth, int year) {

            this.month = month;
            this.monthIndex = monthIndex;
            this.isLastMonth = isLastMonth;
            this.year = year;
            Logger.debug("###+=+ Month data ", "L2 month_no : " + month + " month  :" + monthIndex + " isLast " + isLastMonth);
        }

        /**
         * Order matters. loadMonth must fill the points before assignDays spreads them into daily
         * series, and each selectChart call must come before the draw that reads graphPoints and
         * the axis lists. The labels chart is drawn right after the column chart, so it shows the
         * infusion series.
         */
        private synchronized int computeMonthData() {

            Logger.debug("###+=+ Month data ", "L3 month_no : " + this.month + " month  :" + this.monthIndex + " isLast " + isLastMonth);
            Calendar monthCalendar = (Calendar) calendar.clone();
            // daysInMonth finally comes from a fresh Calendar set to the 1st of this task's month
            // and year, for example 30 for month 3. weekRows follows from it: 28 days give 4,
            // any other length 5.
            monthCalendar.set(Calendar.DAY_OF_MONTH, monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            daysInMonth = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            Calendar cal = Calendar.getInstance();
            cal.set(this.year, this.month, 1);
            daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            weekRows = daysInMonth % 7 <= 0 ? 4 : 5;

            loadMonth(ReportGeneration.this,this.month,this.year);
            assignDays(ReportGeneration.this);
            setupWeeklyLabels(this.month);
            runSelectChart(ReportGeneration.this,"infusions_selected");
            refreshMainChart(ReportGeneration.this);
            refreshLabelsChart(ReportGeneration.this);
            runSelectChart(ReportGeneration.this,"bleeds_selected");
            refreshBleedChart(ReportGeneration.this);
            runSelectChart(ReportGeneration.this,"activity_selected");
            runRefreshActivityChart(ReportGeneration.this);
            return monthIndex;
        }


        @Override
        protected Integer doInBackground(Void... params) {

            chartsCaptured.acquireUninterruptibly();
            return computeMonthData();
        }

        /**
         * Turns viewport calculation back on and captures the four layouts as
         * sample/<index>0..3photo.jpg; the last month then starts ReportPdfTask. The serial
         * executor finishes the tasks in order, so every earlier month's images are saved before
         * the final task posts this method.
         */
        @Override
        protected void onPostExecute(Integer monthIndex) {

            super.onPostExecute(monthIndex);
            Logger.debug("###+=+ Month data ", "L4 month_no : " + month + " month  :" + this.monthIndex + " isLast " + isLastMonth);
            labelsChart.setViewportCalculationEnabled(true);
            columnChart.setViewportCalculationEnabled(true);
            bleedChart.setViewportCalculationEnabled(true);
            activityChart.setViewportCalculationEnabled(true);

            captureLabelsGraph(ReportGeneration.this,monthIndex);
            captureInfusionGraph(ReportGeneration.this,monthIndex);
            captureBleedGraph(ReportGeneration.this,monthIndex);
            captureActivityGraph(ReportGeneration.this,monthIndex);
            chartsCaptured.release();
            if(isLastMonth) {
                Logger.debug("###+=+ Month data ", "L5 month_no : " + month + " month  :" + this.monthIndex + " isLast true");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                new ReportPdfTask().execute();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Dismisses the activity's please-wait dialog if a task is cancelled, so the dialog
            // does not outlive the work.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Renders rl_infusion_graph off-screen. Measure and layout give it a size, the drawing cache
     * is copied into pageBitmap, and when there is no cache the view is drawn into a new ARGB_8888
     * bitmap instead. The result is stored as a JPEG at quality 85.
     */
    private void saveInfusionGraphImage(int month) {

        infusionGraphLayout.setDrawingCacheEnabled(true);
        infusionGraphLayout.measure(View.MeasureSpec.UNSPECIFIED, 450);
        infusionGraphLayout.layout(0, 0, infusionGraphLayout.getMeasuredWidth(),infusionGraphLayout.getMeasuredHeight());
        infusionGraphLayout.buildDrawingCache(true);
        try {

            if (infusionGraphLayout != null) {
                if (infusionGraphLayout.getDrawingCache() != null) {
                    pageBitmap = Bitmap.createBitmap(infusionGraphLayout.getDrawingCache());
                } else {
                    pageBitmap = Bitmap.createBitmap(infusionGraphLayout.getWidth(),
                            infusionGraphLayout.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    infusionGraphLayout.layout(0, 0,
                            infusionGraphLayout.getLayoutParams().width,
                            infusionGraphLayout.getLayoutParams().height);
                    Canvas canvasBitmap = new Canvas(pageBitmap);
                    infusionGraphLayout.draw(canvasBitmap);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        infusionGraphLayout.setDrawingCacheEnabled(false);
        String dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/sample";

        // create folder if not exits
        File sampleDirectory = new File(dir);
        if (!sampleDirectory.exists()) {

            sampleDirectory.mkdirs();
        }

        // Suffix 1 marks the per-day infusion chart; 0 is the labels chart, 2 bleeds and 3
        // activity. Example: month index 4 gives 41photo.jpg, which addMonthSection opens as
        // sampleDir/41photo.jpg.
        File outputFile = new File(dir, month + "1photo.jpg");

        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            pageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Same capture as saveInfusionGraphImage but for rl_labels_graph, saved with suffix 0;
     * addMonthSection draws this file first as the total infusion graph.
     */
    private void saveLabelsGraphImage(int month) {

        labelsGraphLayout.setDrawingCacheEnabled(true);
        labelsGraphLayout.measure(View.MeasureSpec.UNSPECIFIED, 450);
        labelsGraphLayout.layout(0, 0, labelsGraphLayout.getMeasuredWidth(),labelsGraphLayout.getMeasuredHeight());
        labelsGraphLayout.buildDrawingCache(true);
        try {

            if (labelsGraphLayout != null) {

                if (labelsGraphLayout.getDrawingCache() != null) {
                    pageBitmap = Bitmap.createBitmap(labelsGraphLayout.getDrawingCache());
                } else {
                    pageBitmap = Bitmap.createBitmap(labelsGraphLayout.getWidth(),
                            labelsGraphLayout.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    labelsGraphLayout.layout(0, 0,
                            labelsGraphLayout.getLayoutParams().width,
                            labelsGraphLayout.getLayoutParams().height);
                    Canvas canvasBitmap = new Canvas(pageBitmap);
                    labelsGraphLayout.draw(canvasBitmap);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        labelsGraphLayout
                .setDrawingCacheEnabled(false);

        String dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/sample";
        File sampleDirectory = new File(dir);
        if (!sampleDirectory.exists()) {

            sampleDirectory.mkdirs();
        }

        File outputFile = new File(dir, month + "0photo.jpg");

        try {

            FileOutputStream fos = new FileOutputStream(outputFile);
            pageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same capture for rl_bleed_graph, saved with suffix 2 for the bleed section.
     */
    private void saveBleedGraphImage(int month) {

        bleedGraphLayout.setDrawingCacheEnabled(true);
        bleedGraphLayout.measure(View.MeasureSpec.UNSPECIFIED, 450);
        bleedGraphLayout.layout(0, 0, bleedGraphLayout.getMeasuredWidth(),bleedGraphLayout.getMeasuredHeight());
        bleedGraphLayout.buildDrawingCache(true);
        try {
            if (bleedGraphLayout != null) {

                if (bleedGraphLayout.getDrawingCache() != null) {
                    pageBitmap = Bitmap
                            .createBitmap(bleedGraphLayout
                                    .getDrawingCache());
                } else {
                    pageBitmap = Bitmap
                            .createBitmap(
                                    bleedGraphLayout
                                            .getWidth(),
                                    bleedGraphLayout
                                            .getHeight(),
                                    Bitmap.Config.ARGB_8888);
                    bleedGraphLayout
                            .layout(0,
                                    0,
                                    bleedGraphLayout
                                            .getLayoutParams().width,
                                    bleedGraphLayout
                                            .getLayoutParams().height);
                    Canvas canvasBitmap = new Canvas(
                            pageBitmap);
                    bleedGraphLayout
                            .draw(canvasBitmap);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        bleedGraphLayout.setDrawingCacheEnabled(false);
        String dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+ "/sample";
        // create folder if not exits
        File sampleDirectory = new File(dir);
        if (!sampleDirectory.exists()) {

            sampleDirectory.mkdirs();
        }

        File outputFile = new File(dir, month + "2photo.jpg");
        try {

            FileOutputStream fos = new FileOutputStream(outputFile);
            pageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Same capture for rl_activity_graph, saved with suffix 3 for the activity section.
     */
    private void saveActivityGraphImage(int month) {

        activityGraphLayout.setDrawingCacheEnabled(true);
        activityGraphLayout.measure(View.MeasureSpec.UNSPECIFIED, 450);
        activityGraphLayout.layout(0, 0, activityGraphLayout.getMeasuredWidth(),activityGraphLayout.getMeasuredHeight());
        activityGraphLayout.buildDrawingCache(true);
        try {
            if (activityGraphLayout != null) {

                if (activityGraphLayout.getDrawingCache() != null) {
                    pageBitmap = Bitmap
                            .createBitmap(activityGraphLayout
                                    .getDrawingCache());
                } else {
                    pageBitmap = Bitmap
                            .createBitmap(
                                    activityGraphLayout
                                            .getWidth(),
                                    activityGraphLayout
                                            .getHeight(),
                                    Bitmap.Config.ARGB_8888);
                    activityGraphLayout
                            .layout(0,
                                    0,
                                    activityGraphLayout
                                            .getLayoutParams().width,
                                    activityGraphLayout
                                            .getLayoutParams().height);
                    Canvas canvasBitmap = new Canvas(
                            pageBitmap);
                    activityGraphLayout
                            .draw(canvasBitmap);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        activityGraphLayout
                .setDrawingCacheEnabled(false);
        String dir = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + "/sample";
        // create folder if not exits
        File sampleDirectory = new File(dir);
        if (!sampleDirectory.exists()) {

            sampleDirectory.mkdirs();
        }

        File outputFile = new File(dir, month + "3photo.jpg");
        try {

            FileOutputStream fos = new FileOutputStream(outputFile);
            pageBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Opens the next 810-high page and resets the layout cursor. Text starts at y 18, and
     * lastImageHeight is set to 0 so the next image is not pushed down by an image from the
     * previous page.
     */
    private void startNewPage() {

        startPage(810, pageInfo, pageNumber);
        yOffset = 18;
        lastImageHeight = 0;
        pageNumber++;
    }

    /**
     * Like startNewPage, but also places the given image at the top; drawImageAndAdvance then
     * records that image's height as the row step for the page.
     */
    private void startNewPageWithImage(File fileName, float paddingLeft) {

        startPage(810, pageInfo, pageNumber);
        yOffset = 18;
        lastImageHeight = 0;
        pageNumber++;
        try {
            drawImageAndAdvance(fileName, paddingLeft);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 595-wide page of the given height with the given page number; the info argument is
     * not read. The previous page must already be finished, because PdfDocument allows only one
     * started page at a time.
     */
    private void startPage(int pageHeight, PdfDocument.PageInfo info, int number) {

        PdfDocument.PageInfo newPageInfo = new PdfDocument.PageInfo.Builder(595, pageHeight, number).create();
        currentPage = pdfDocument.startPage(newPageInfo);
        pageCanvas = currentPage.getCanvas();
    }

    private void finishCurrentPage() {

        pdfDocument.finishPage(currentPage);
    }

    /**
     * Rounds max up to a tidy top and splits it into six ticks. Up to two digits it rounds up to
     * the next 10, otherwise to the next 100. Examples: 37 → 46 → 40, 41 → 50, 1234 → 1333 → 1300.
     * For a top of 40 the ticks are 0.4, 8, 16, 24, 32 and 40, the first being 1% of the top.
     */
    private ArrayList<Float> computeAxisValues(float max) {

        int topVal = (int) max;
        String digits = String.valueOf(topVal);
        int length = digits.length();
        if (length < 3) {
            topVal = topVal + 9;
            topVal = (topVal / 10) * 10;
        } else {
            topVal = topVal + 99;
            topVal = (topVal / 100) * 100;
        }
        float top = topVal;
        ArrayList<Float> yAxisValues = new ArrayList<>();
        yAxisValues.add(0.05F * top / 5.0F);
        yAxisValues.add(1.0F * top / 5.0F);
        yAxisValues.add(2.0F * top / 5.0F);
        yAxisValues.add(3.0F * top / 5.0F);
        yAxisValues.add(4.0F * top / 5.0F);
        yAxisValues.add(top * 5.0F / 5.0F);
        return yAxisValues;
    }

    /**
     * Turns graphPoints into weekRows columns of seven values each by walking a flat day index k;
     * slots past the month's last day become 0. Example: 30 days with 5 rows fill 35 slots, and
     * the last 5 are 0.
     */
    private List<Column> buildChartColumns() {

        List<Column> columns = new ArrayList<>();
        float maxY = yAxisValues.get(yAxisLabels.size() - 1);

        int k = 0;
        for (int i = 0; i < weekRows; i++) {

            List<SubcolumnValue> values = new ArrayList<>();
            for (int j = 0; j < 7; j++) {
                if (k < graphPoints.size()) {
                    values.add(new SubcolumnValue(graphPoints.get(k).getValue(), graphType));
                } else {
                    values.add(new SubcolumnValue(0.0F, graphType));
                }
                k++;
            }
            columns.add(new Column(values));
        }

        return columns;
    }

    /**
     * Every month section starts on a new page. The open page is finished first unless none has
     * been opened yet (pageNumber 1). The title is drawn at y 18, and the cursor then moves to 30.
     */
    private void addPageTitle(String title) {

        if (pageNumber > 1) {

            finishCurrentPage();
        }
        startNewPage();

        if (!briratecConnected || !isFirstMonth) {

            drawTextLine(pageCanvas, new Paint(), title,
                    Typeface.NORMAL, 24,
                    Color.BLACK, 25, yOffset);

        }
        yOffset += 12;
    }

    /**
     * Places a file image at the cursor. The paddingLeft argument is the left offset and
     * falls back to 8 when the image is too wide for 595.22 points. At offset 8 the cursor first
     * moves down by lastImageHeight, the height of the previous image, and this image's height
     * becomes the next step. An image that does not fit opens a new page first, and a new page
     * also opens once the cursor passes 792 (810 − 18).
     */
    private void drawImage(File file, float paddingLeft) {

        float fileHeight = getImageHeight(file);
        float fileWidth = getImageWidth(file);

        if (595.22F < paddingLeft + 8.0F + fileWidth) {

            paddingLeft = 8.0F;
        }

        if (paddingLeft == 8.0F) {

            yOffset = yOffset + lastImageHeight;
        }
        // An image that does not fit below the cursor starts the next page.
        if (yOffset + fileHeight > 810) {
            finishCurrentPage();
            startNewPage();
        }
        drawBitmapFile(file, pageCanvas, new Paint(),(int) paddingLeft, (int) yOffset, (int) fileWidth, (int) fileHeight, false);
        lastImageHeight = fileHeight;

        if (paddingLeft == 8.0F) {

            if ((yOffset + 18) > 810) {
                finishCurrentPage();
                startNewPage();
            }
        }
    }

    /**
     * Same as drawImage, except when lastImageHeight is 0, just after a new page. Then this
     * image's height becomes both lastImageHeight and the cursor. Example: a 60-high row drawn at
     * 18 sets yOffset to 60, and each following row moves 60 further down.
     */
    private void drawImageAndAdvance(File fileName, float paddingLeft) throws IOException {

        float fileHeight = getImageHeight(fileName);
        float fileWidth = getImageWidth(fileName);

        if (595.22F < paddingLeft + 8.0F + fileWidth) {

            paddingLeft = 8.0F;
        }

        if (paddingLeft == 8.0F) {

            yOffset = yOffset + lastImageHeight;
        }
        drawBitmapFile(fileName, pageCanvas, new Paint(), (int) paddingLeft,(int) yOffset, (int) fileWidth, (int) fileHeight, false);

        if (lastImageHeight == 0) {

            lastImageHeight = fileHeight;
            yOffset = fileHeight;
        }

        if (paddingLeft == 8.0F) {

            if ((yOffset + 18) > 810) {

                finishCurrentPage();
                startNewPage();
            }
        }
    }

    /**
     * Renders the activity label layout with its title and subtitle into the temporary JPEG and
     * draws it as a row; nothing is drawn when saving fails.
     */
    private void addActivityGraphLabel(String title, String subTitle) {

        View pdfView = inflateLayout(R.layout.pdf_activity_graph_label);
        TextView titleText = pdfView.findViewById(R.id.txv_graph_label);
        TextView subtitleText = pdfView.findViewById(R.id.txv_graph_second_label);
        titleText.setText(title);
        subtitleText.setText(subTitle);

        File outputFile = saveViewToFile(pdfView);

        if (outputFile != null) {

            drawImage(outputFile, 8.0F);
        }
    }

    /**
     * Lays out one month: a titled page, then the chart images of each enabled section, all table
     * rows and the summary. month_no keys the chart image files and listIndex indexes the
     * *ByMonth lists; in a year report the two are equal.
     */
    private void addMonthSection(int month_no, int listIndex) {

        addMonthTitle(month_no);
        boolean infusion = getIntent().getBooleanExtra("Infusion",true);

        boolean bleed = getIntent().getBooleanExtra("bleed",true);

        boolean activity = getIntent().getBooleanExtra("activity",true);

        // The infusion section uses two images: suffix 0, the labels chart, placed straight away,
        // and suffix 1, placed after the infusion caption drawn by addInfusionGraphLabel.
        if (infusion) {

            File totalInfusionGraph = new File(sampleDir + "/" + month_no + "0photo.jpg");
            addImageSection(totalInfusionGraph, 8.0F,false);

            File individualInfusionGraph = new File(sampleDir + "/" + month_no + "1photo.jpg");
            addInfusionGraphLabel(getString(R.string.infusionStr), individualInfusionGraph);
            addImageSection(individualInfusionGraph, 8.0F, true);
        }

        if (bleed) {
            addBleedGraphLabel(getString(R.string.bleedStr));
            File bleedGraph = new File(sampleDir + "/" + month_no + "2photo.jpg");
            addImageSection(bleedGraph, 8.0F, false);
        }

        if (activity) {
            // ConnectionState.SELECTED_GRAPH picks the activity view: 1 is intensity, 2 is steps
            // and any other value is active hours. The same choice later picks the table rows and
            // the summary total.
            if (ConnectionState.SELECTED_GRAPH == 1) {
                addActivityGraphLabel(getString(R.string.activityStr), getString(R.string.text_intensity_activity_count));
            } else if (ConnectionState.SELECTED_GRAPH == 2) {
                addActivityGraphLabel(getString(R.string.activityStr), getString(R.string.text_step_activity_count));
            } else {
                addActivityGraphLabel(getString(R.string.activityStr), getString(R.string.text_active_hours_activity_count));
            }
            File activityGraph = new File(sampleDir + "/" + month_no + "3photo.jpg");
            addImageSection(activityGraph, 8.0F, false);
        }

        // Tables follow the charts in a fixed order: infusions, bleeds, then the activity rows
        // that match SELECTED_GRAPH. Each row is rendered and placed by addFileToPage, which
        // breaks pages as needed.
        if (infusion) {

            for (int i = 0; i < infusionsByMonth.get(listIndex).size(); i++) {

                addInfusionTableRow(infusionsByMonth.get(listIndex).get(i));
            }
        }

        if (bleed) {
            for (int i = 0; i < bleedsByMonth.get(listIndex).size(); i++) {

                addBleedTableRow(bleedsByMonth.get(listIndex).get(i));
            }
        }
        if (ConnectionState.SELECTED_GRAPH == 1 && activity) {
            for (int i = 0; i < intensityDetailsByMonth.get(listIndex).size(); i++) {
                addIntensityTableRow(intensityDetailsByMonth.get(listIndex).get(i));
            }
        } else if (ConnectionState.SELECTED_GRAPH == 2 && activity) {
            for (int i = 0; i < stepsByMonth.get(listIndex).size(); i++) {
                addStepsTableRow(stepsByMonth.get(listIndex).get(i));
            }
        } else if (activity) {
            for (int i = 0; i < durationsByMonth.get(listIndex).size(); i++) {
                addDurationTableRow(durationsByMonth.get(listIndex).get(i));
            }
        }
        // The counts are the numbers of table rows for the month, not chart points; monthList
        // supplies the activity total to addMonthlySummary.
        int infusionCount;
        int bleedCount;
        List<List<String[]>> monthList;
        if (ConnectionState.SELECTED_GRAPH == 1) {
            infusionCount = infusionsByMonth.get(listIndex).size();
            bleedCount = bleedsByMonth.get(listIndex).size();
            monthList = intensityByMonth;
        } else if (ConnectionState.SELECTED_GRAPH == 2) {
            infusionCount = infusionsByMonth.get(listIndex).size();
            bleedCount = bleedsByMonth.get(listIndex).size();
            monthList = stepsByMonth;
        } else {
            infusionCount = infusionsByMonth.get(listIndex).size();
            bleedCount = bleedsByMonth.get(listIndex).size();
            monthList = durationsByMonth;
        }

        addMonthlySummary(infusionCount, bleedCount, monthList.get(listIndex));
    }

    /**
     * Renders the shared graph-label layout with the title and places it with
     * drawImageWithCaption, so the chart that follows sits under it.
     */
    private void addInfusionGraphLabel(String title, File fileName) {

        View pdfView = inflateLayout(R.layout.pdf_infusion_bleed_graph_label);
        TextView titleText = pdfView.findViewById(R.id.txv_graph_label);
        titleText.setText(title);
        File outputFile = saveViewToFile(pdfView);

        if (outputFile != null) {

            drawImageWithCaption(outputFile, fileName, 8.0F);
        }
    }

    /**
     * Same label rendering as addInfusionGraphLabel, but placed with drawImage, so it advances by
     * lastImageHeight instead of a fixed 24.
     */
    private void addBleedGraphLabel(String title) {

        View pdfView = inflateLayout(R.layout.pdf_infusion_bleed_graph_label);
        TextView titleText = pdfView.findViewById(R.id.txv_graph_label);
        titleText.setText(title);

        File outputFile = saveViewToFile(pdfView);

        if (outputFile != null) {

            drawImage(outputFile, 8.0F);
        }
    }

    /**
     * Places a caption image below the previous image (the cursor moves down by lastImageHeight);
     * the chart added next by addImageSection then lands another 45 further down.
     */
    private void drawImageWithCaption(File fileName, File chartFile, float paddingLeft) {

        float fileHeight = getImageHeight(fileName);
        float fileWidth = getImageWidth(fileName);

        if (595.22F < paddingLeft + 8.0F + fileWidth) {

            paddingLeft = 8.0F;
        }

        if (paddingLeft == 8.0F) {
            yOffset = yOffset + lastImageHeight;
        }
        // An image that does not fit below the cursor starts the next page.
        if (yOffset + fileHeight > 810) {
            finishCurrentPage();
            startNewPage();
        }

        drawBitmapFile(fileName, pageCanvas, new Paint(), (int) paddingLeft,(int) yOffset, (int) fileWidth, (int) fileHeight, false);

        if (paddingLeft == 8.0F) {

            if ((yOffset + 18) > 810) {

                finishCurrentPage();
                startNewPage();
            }
        }
    }

    /**
     * Builds five week labels from R.array.weekly_labels and replaces the fifth for the short last
     * week. 31 days (31 % 7 = 3) take twenty_nine_thirty_one, 30 take twenty_nine_thirty, 29 take
     * twenty_nine, and 28 keep the array entry. Each label is then formatted with the 1-based
     * month, passed twice.
     */
    private void setupWeeklyLabels(int month_no) {

        weekRows = daysInMonth % 7 > 0 ? 5 : 4;
        weeklyLabels = new ArrayList<>(Arrays.asList(getResources()
                .getStringArray(R.array.weekly_labels)));
        switch (daysInMonth % 7) {

            case 3:
                weeklyLabels.set(4, getResources().getString(R.string.twenty_nine_thirty_one));
                break;
            case 2:
                weeklyLabels.set(4, getResources().getString(R.string.twenty_nine_thirty));
                break;
            case 1:
                weeklyLabels.set(4, getResources().getString(R.string.twenty_nine));
                break;
        }
        int i = 0;
        // Replacing elements with set inside the for-each is allowed, because set is not a
        // structural change to the ArrayList.
        for (final String ignored : weeklyLabels) {

            weeklyLabels.set(i, String.format(weeklyLabels.get(i), month_no + 1, month_no + 1));
            i++;
        }
    }

    /**
     * Attaches both axes; the x axis pairs fixedAxisValues with weeklyLabels. The viewport copies
     * the computed maximum viewport with e set to 0 and c set to 6/5 of the largest y tick (48 for
     * ticks up to 40). Calculation is then switched off until MonthDataTask.onPostExecute turns it
     * back on.
     */
    private void drawLabelsChart() {

        List<Column> columns = buildChartColumns();
        ColumnChartData data = new ColumnChartData(columns);
        Axis axisX;
        axisX = Axis.generateAxisFromCollection(fixedAxisValues, weeklyLabels);
        axisX.setTextColor(Color.DKGRAY);
        axisX.setTextSize(8);
        Axis axisY;
        axisY = Axis.generateAxisFromCollection(yAxisValues, yAxisLabels);
        axisY.setTextColor(Color.WHITE);
        axisY.setMaxLabelChars(8);
        data.setAxisYLeft(axisY);
        data.setAxisXBottom(axisX);

        labelsChart.setViewportCalculationEnabled(true);
        labelsChart.setColumnChartData(data);
        Viewport viewport = new Viewport(labelsChart.getMaximumViewport());
        viewport.bottom = 0.0F;
        viewport.top = Collections.max(yAxisValues) * 6.0F / 5.0F;
        labelsChart.setMaximumViewport(viewport);
        labelsChart.setCurrentViewport(viewport);
        labelsChart.setViewportCalculationEnabled(false);
    }

    /**
     * Built the same way as the other charts, with only the y axis attached and the same viewport
     * rule of 6/5 of the top tick.
     */
    private void drawActivityChart() {

        List<Column> columns = buildChartColumns();
        ColumnChartData data = new ColumnChartData(columns);
        Axis axisY;
        axisY = Axis.generateAxisFromCollection(yAxisValues, yAxisLabels);
        axisY.setTextColor(Color.WHITE);
        axisY.setMaxLabelChars(8);
        data.setAxisYLeft(axisY);

        activityChart.setViewportCalculationEnabled(true);
        activityChart.setColumnChartData(data);
        Viewport viewport = new Viewport(activityChart.getMaximumViewport());
        viewport.bottom = 0.0F;
        viewport.top = Collections.max(yAxisValues) * 6.0F / 5.0F;
        activityChart.setMaximumViewport(viewport);
        activityChart.setCurrentViewport(viewport);
        activityChart.setViewportCalculationEnabled(false);
    }

    /**
     * Builds an x axis like drawLabelsChart, but only the y axis is attached to the data; the
     * viewport follows the same 6/5 rule.
     */
    private void drawColumnChart() {

        List<Column> columns = buildChartColumns();
        ColumnChartData data = new ColumnChartData(columns);
        Axis axisX;
        axisX = Axis.generateAxisFromCollection(fixedAxisValues, weeklyLabels);
        axisX.setTextColor(Color.DKGRAY);
        axisX.setTextSize(8);
        Axis axisY;
        axisY = Axis.generateAxisFromCollection(yAxisValues, yAxisLabels);
        axisY.setTextColor(Color.WHITE);
        axisY.setMaxLabelChars(8);
        data.setAxisYLeft(axisY);

        columnChart.setViewportCalculationEnabled(true);
        columnChart.setColumnChartData(data);
        Viewport viewport = new Viewport(columnChart.getMaximumViewport());
        viewport.bottom = 0.0F;
        viewport.top = Collections.max(yAxisValues) * 6.0F / 5.0F;
        columnChart.setMaximumViewport(viewport);
        columnChart.setCurrentViewport(viewport);
        columnChart.setViewportCalculationEnabled(false);
    }

    /**
     * With the fixed bleed ticks 0 to 3, the 6/5 rule gives a viewport value of 3.6.
     */
    private void drawBleedChart() {

        List<Column> columns = buildChartColumns();
        ColumnChartData data = new ColumnChartData(columns);

        Axis axisY;

        axisY = Axis.generateAxisFromCollection(yAxisValues, yAxisLabels);
        axisY.setTextColor(Color.WHITE);
        axisY.setMaxLabelChars(8);
        data.setAxisYLeft(axisY);

        bleedChart.setViewportCalculationEnabled(true);
        bleedChart.setColumnChartData(data);

        Viewport bleedChartViewport = new Viewport(bleedChart.getMaximumViewport());
        bleedChartViewport.bottom = 0.0F;
        bleedChartViewport.top = Collections.max(yAxisValues) * 6.0F / 5.0F;
        bleedChart.setMaximumViewport(bleedChartViewport);
        bleedChart.setCurrentViewport(bleedChartViewport);
        bleedChart.setViewportCalculationEnabled(false);
    }

    /**
     * Sets the activity colour, then lets SELECTED_GRAPH choose intensity (1), steps (2) or active
     * hours (3) for the series and axes. Any other value leaves the previous chart's series and
     * axes in place.
     */
    private void prepareActivityGraph() {

        graphType = ConnectionState.TYPE_ACTIVITY_COLOR;
        switch (ConnectionState.SELECTED_GRAPH) {
            case 1:
                prepareIntensityGraph();
                break;
            case 2:
                prepareStepsGraph();
                break;
            case 3:
                prepareActiveHoursGraph();
                break;
        }
    }

    /**
     * Uses the fixed ticks 0 to 3, matching the severity levels from severityToLevel (mild 1,
     * moderate 2, severe 3), with labels from a string array.
     */
    private void prepareBleedsGraph() {

        Logger.info(getResources().getString(R.string.bleeds_graph));
        graphType = ConnectionState.TYPE_BLEED_COLOR;
        graphPoints = bleedSeries;
        yAxisValues = new ArrayList<>(Arrays.asList((float) 0, (float) 1, (float) 2, (float) 3));
        yAxisLabels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.bleeds_graph_yaxis_label_array)));
    }

    /**
     * The ticks come from the day with the most infusions, floored at 10, so a month with at most
     * 10 infusions a day gets ticks up to 10. Collections.max needs BarPoint to be comparable and
     * the series to be non-empty; it always has daysInMonth elements.
     */
    private void prepareInfusionsGraph() {

        Logger.info(getResources().getString(R.string.infusions_graph));
        graphType = ConnectionState.TYPE_INFUSION_COLOR;
        graphPoints = infusionSeries;
        float maxValue = Collections.max(graphPoints).getValue();
        if (maxValue < 10) {

            maxValue = 10;
        }
        yAxisValues = computeAxisValues(maxValue);
        DecimalFormat df = new DecimalFormat("#,###,###");
        yAxisLabels = new ArrayList<>();
        // The label for tick 0 formats the integer 0 directly. The others format a grouped string,
        // such as 1,300 for a top of 1300.
        yAxisLabels.add(String.format(getResources().getString(R.string.infusion_label), 0));
        yAxisLabels.add(String.format(getResources().getString(R.string.infusion_label), df.format(yAxisValues.get(1).intValue())));
        yAxisLabels.add(String.format(getResources().getString(R.string.infusion_label), df.format(yAxisValues.get(2).intValue())));
        yAxisLabels.add(String.format(getResources().getString(R.string.infusion_label), df.format(yAxisValues.get(3).intValue())));
        yAxisLabels.add(String.format(getResources().getString(R.string.infusion_label), df.format(yAxisValues.get(4).intValue())));
        yAxisLabels.add(String.format(getResources().getString(R.string.infusion_label), df.format(yAxisValues.get(5).intValue())));
    }

    /**
     * Assigns stepsSeries to graphPoints inside the max call. Example: a busiest day of 11,950
     * gives 12,049 and then a top of 12,000, so the labels read 0, 2,400, 4,800, 7,200, 9,600 and
     * 12,000.
     */
    private void prepareStepsGraph() {

        Logger.info(getResources().getString(R.string.steps_graph));
        float maxValue = Collections.max(graphPoints = stepsSeries).getValue();
        if (maxValue < 10) {

            maxValue = 10;
        }
        yAxisValues = computeAxisValues(maxValue);
        DecimalFormat df = new DecimalFormat("#,###,###");
        yAxisLabels = new ArrayList<>();
        yAxisLabels.add(df.format(0));
        yAxisLabels.add(df.format(yAxisValues.get(1).intValue()));
        yAxisLabels.add(df.format(yAxisValues.get(2).intValue()));
        yAxisLabels.add(df.format(yAxisValues.get(3).intValue()));
        yAxisLabels.add(df.format(yAxisValues.get(4).intValue()));
        yAxisLabels.add(df.format(yAxisValues.get(5).intValue()));
    }

    /**
     * Values are whole hours from loadActivityDurations. With the floor of 10, a month whose
     * longest day is 3 hours still gets ticks up to 10.
     */
    private void prepareActiveHoursGraph() {

        Logger.info(getResources().getString(R.string.active_hours_graph));
        float maxValue = Collections.max(graphPoints = durationSeries).getValue();
        if (maxValue < 10) {

            maxValue = 10;
        }
        yAxisValues = computeAxisValues(maxValue);
        yAxisLabels = new ArrayList<>();
        yAxisLabels.add(String.format(getResources().getString(R.string.duration_label), 0));
        yAxisLabels.add(String.format(getResources().getString(R.string.duration_label), (int) (float) yAxisValues.get(1)));
        yAxisLabels.add(String.format(getResources().getString(R.string.duration_label), (int) (float) yAxisValues.get(2)));
        yAxisLabels.add(String.format(getResources().getString(R.string.duration_label), (int) (float) yAxisValues.get(3)));
        yAxisLabels.add(String.format(getResources().getString(R.string.duration_label), (int) (float) yAxisValues.get(4)));
        yAxisLabels.add(String.format(getResources().getString(R.string.duration_label), (int) (float) yAxisValues.get(5)));
    }

    /**
     * Fixed ticks 0, 33, 66 and 100 frame the levels 30, 70 and 100 that loadIntensity assigns to
     * Low, Medium and High.
     */
    private void prepareIntensityGraph() {

        Logger.info(getResources().getString(R.string.activity_intensity_graph));
        graphPoints = intensitySeries;
        yAxisValues = new ArrayList<>(Arrays.asList((float) 0, (float) 33, (float) 66, (float) 100));
        yAxisLabels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.activity_intensity_graph_yaxis_label_array)));
    }

    /**
     * row[0] is the date-time, reformatted for display, and row[1] the intensity text, as
     * loadIntensity built them.
     */
    private void addIntensityTableRow(String[] row) {

        View pdfView = inflateLayout(R.layout.pdf_table_activity_intensity);
        TextView textDateTime = pdfView.findViewById(R.id.textDateTime);
        TextView textActivityIntensity = pdfView.findViewById(R.id.textActivityIntensity);

        String date =  formatDisplayDateTime(row[0]);
        textDateTime.setText(date);
        textActivityIntensity.setText(row[1]);

        File outputFile = saveViewToFile(pdfView);

        if (outputFile != null) {
            addFileToPage(outputFile);
        }
    }

    /**
     * Reuses the intensity table layout and retitles both columns for steps; row[1] is the step
     * count, which is 0 when neither connection flag is set.
     */
    private void addStepsTableRow(String[] row) {

        View pdfView = inflateLayout(R.layout.pdf_table_activity_intensity);
        TextView textTitle1 = pdfView.findViewById(R.id.textColumn_1_Title);
        TextView textDateTime = pdfView.findViewById(R.id.textDateTime);
        TextView textTitle2 = pdfView.findViewById(R.id.textColumn_2_Title);
        TextView textValue2 = pdfView.findViewById(R.id.textActivityIntensity);

        textTitle1.setText(getResources().getString(R.string.stepsStrCaps));
        String date =  formatDisplayDateTime(row[0]);
        textDateTime.setText(date);
        textTitle2.setText(getResources().getString(R.string.stepsCnt));
        textValue2.setText(row[1]);

        File outputFile = saveViewToFile(pdfView);

        if (outputFile != null) {
            addFileToPage(outputFile);
        }
    }

    /**
     * row[2] is the duration in milliseconds, shown through formatDuration. Integer.valueOf throws
     * on non-numeric text, which ends generatePdf in its catch.
     */
    private void addDurationTableRow(String[] row) {

        View pdfView = inflateLayout(R.layout.pdf_table_activity_duration);
        TextView dateTime = pdfView.findViewById(R.id.textDateTime);
        TextView activityType = pdfView.findViewById(R.id.textActivityType);
        TextView duration = pdfView.findViewById(R.id.textDuration);
        TextView notes = pdfView.findViewById(R.id.textNotes);

        String date =  formatDisplayDateTime(row[0]);
        dateTime.setText(date);
        activityType.setText(row[1]);
        duration.setText(formatDuration(Integer.valueOf(row[2])));
        notes.setText(row[3]);

        File outputFile = saveViewToFile(pdfView);

        if (outputFile != null) {
            addFileToPage(outputFile);
        }
    }

    /**
     * Columns follow loadBleeds: date, location prefix, type, severity, pain scale shown through
     * getPainLevelText, and notes.
     */
    private void addBleedTableRow(String[] row) {

        View pdfView = inflateLayout(R.layout.pdf_table_bleed);

        TextView textDateTime = pdfView.findViewById(R.id.textDateTime);
        TextView textLocation = pdfView.findViewById(R.id.textLocation);
        TextView textReasonForBleed = pdfView.findViewById(R.id.textReasonForBleed);
        TextView textSeverityOfBleed = pdfView.findViewById(R.id.textSecerityOfBleed);
        TextView textPainLevel = pdfView.findViewById(R.id.textPainLevel);
        TextView textNotes = pdfView.findViewById(R.id.textNotes);

        String date =  formatDisplayDate(row[0]);
        textDateTime.setText(date);
        textLocation.setText(row[1]);
        textReasonForBleed.setText(row[2]);
        textSeverityOfBleed.setText(row[3]);
        textPainLevel.setText(getPainLevelText(row[4]));
        textNotes.setText(row[5]);

        File outputFile = saveViewToFile(pdfView);

        if (outputFile != null) {
            addFileToPage(outputFile);
        }
    }

    /**
     * Year reports take their title from the months counted back from the Intent month.
     * Single-month reports use MonthNames with month_no and the Intent year.
     */
    private void addMonthTitle(int month_no) {

        String title;
        if (getIntent().getStringExtra("Fragment").equals("report_year_fragment")) {
            title = getMonthTitle(month_no);
        } else {
            title = MonthNames.getName(month_no) + " "
                    + getIntent().getIntExtra("Year", 2016);
        }

        addPageTitle(title);
    }

    /**
     * Example: Month 0 with monthsBack 2 steps back into November of the previous year and returns
     * the november string followed by that year.
     */
    private String getMonthTitle(int monthsBack) {

        int month = getIntent().getIntExtra("Month", 11);
        int year = getIntent().getIntExtra("Year", 2018);
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, 1);
        cal.set(Calendar.YEAR, year);
        cal.add(Calendar.MONTH, -monthsBack);
        int titleMonth = cal.get(Calendar.MONTH);
        int titleYear = cal.get(Calendar.YEAR);
        String name;
        switch (titleMonth) {
            case 0:
                name = getString(R.string.january);
                break;
            case 1:
                name = getString(R.string.february);
                break;
            case 2:
                name = getString(R.string.march);
                break;
            case 3:
                name = getString(R.string.april);
                break;
            case 4:
                name = getString(R.string.may);
                break;
            case 5:
                name = getString(R.string.june);
                break;
            case 6:
                name = getString(R.string.july);
                break;
            case 7:
                name = getString(R.string.august);
                break;
            case 8:
                name = getString(R.string.september);
                break;
            case 9:
                name = getString(R.string.october);
                break;
            case 10:
                name = getString(R.string.november);
                break;
            case 11:
                name = getString(R.string.december);
                break;
            default:
                name = "";
                break;
        }
        return name + " " + titleYear;
    }

    /**
     * Keeps a 30-point margin. If cursor + 30 + height passes 810, the page is finished and the
     * image opens the next page; otherwise it is drawn in place. Example: cursor 700 with height
     * 90 gives 820, so a new page starts.
     */
    private void addFileToPage(File file) {
        float fileHeight = getImageHeight(file);

        if ((yOffset + 30 + fileHeight) > 810) {
            finishCurrentPage();
            startNewPageWithImage(file, 8.0F);
        } else {
            drawImage(file, 8.0F);
        }
    }

    /**
     * Places a chart image 45 below the cursor. Images wider than the page plus margins are scaled
     * to 595.22 × 297.61, and that height becomes lastImageHeight for the next rows. A chart that
     * does not fit opens a new page first. The cursor is not moved by the image height here; the
     * next drawImage adds it.
     */
    private void addImageSection(File file, float margin, boolean doNotECrop) {

        float fileHeight = getImageHeight(file);
        float fileWidth = getImageWidth(file);

        // images wider than the page are scaled to the full page width
        if (595.22F < 8.0F + margin + fileWidth) {

            fileHeight = 297.61F;
            fileWidth = 595.22F;
        }

        yOffset = yOffset + 45;
        // An image that does not fit below the cursor starts the next page.
        if (yOffset + fileHeight > 810) {
            finishCurrentPage();
            startNewPage();
        }

        lastImageHeight = fileHeight;

        drawBitmapFile(file, pageCanvas, new Paint(), (int) margin, (int) yOffset, (int) fileWidth, (int) fileHeight, false);

        // Example: a cursor of 500 after the 45-point step with a 297.61-high image gives 827.61 >
        // 810, so the page is finished after drawing and the next content starts on a fresh page.
        if ((yOffset + 30 + fileHeight) > 810) {

            finishCurrentPage();
            startNewPage();
        }
    }

    /**
     * Renders the count layout with a visible column for each enabled section. The infusion and
     * bleed counts are the row counts passed in, and the activity total depends on SELECTED_GRAPH.
     */
    private void addMonthlySummary(int infusionCount, int bleedCount, List<String[]> monthList) {

        boolean infusion = getIntent().getBooleanExtra("Infusion", true);
        boolean bleed = getIntent().getBooleanExtra("bleed", true);
        boolean activity = getIntent().getBooleanExtra("activity", true);
        View pdfView = inflateLayout(R.layout.pdf_count);
        LinearLayout countLayout = pdfView.findViewById(R.id.layout_count_display);
        LinearLayout infusionColumn = pdfView.findViewById(R.id.infusion_monthly_column);
        LinearLayout bleedColumn = pdfView.findViewById(R.id.bleed_monthly_column);
        LinearLayout activityColumn = pdfView.findViewById(R.id.activity_monthly_column);
        int total = 0;
        if (infusion) {
            infusionColumn.setVisibility(View.VISIBLE);
        }
        if (bleed) {
            bleedColumn.setVisibility(View.VISIBLE);
        }
        if (activity) {
            activityColumn.setVisibility(View.VISIBLE);
        }
        ((TextView) pdfView.findViewById(R.id.txv_monthly_total_infusions)).setText(String.format("%d", infusionCount));
        ((TextView) pdfView.findViewById(R.id.txv_monthly_total_bleeds)).setText(String.format("%d", bleedCount));
        String activityType;
        String activityTotal;
        if (ConnectionState.SELECTED_GRAPH == 1) {
            activityType = getResources().getString(R.string.monthly_intensity);
            // loadIntensity always adds exactly one summary row per month, so index 0 exists, and
            // row[1] holds the month's intensity text.
            activityTotal = monthList.get(0)[1];
        } else if (ConnectionState.SELECTED_GRAPH == 2) {
            activityType = getResources().getString(R.string.monthly_steps);
            for (String[] row : monthList) {
                total += Integer.valueOf(row[1]);
            }
            activityTotal = Logger.formatSteps(total);
        } else {
            activityType = getResources().getString(R.string.monthly_active_Hours);
            // Durations are summed in milliseconds. Example: 5,400,000 + 3,600,000 = 9,000,000,
            // and (9,000,000 + 1,800,000) / 3,600,000 gives 3.
            for (String[] row : monthList) {
                total += Integer.valueOf(row[2]);
            }
            // milliseconds rounded to whole hours
            activityTotal = Logger.formatHours((total + 1800000) / 3600000);
        }
        ((TextView) pdfView.findViewById(R.id.txv_monthly_activity_type_total)).setText(activityTotal);
        ((TextView) pdfView.findViewById(R.id.txv_monthly_activity_type)).setText(activityType);
        // Only the inner count layout is rendered, not the inflated root, so the image holds just
        // the summary columns.
        File outputFile = saveViewToFile(countLayout);
        if (outputFile != null) {
            addFileToPage(outputFile);
        }
    }

    /**
     * Inflates with no parent, so the view exists only for off-screen rendering through
     * viewToBitmap.
     */
    private View inflateLayout(int resourceId) {

        return LayoutInflater.from(this).inflate(resourceId, null);
    }

    /**
     * Measures the detached view, lays it out at exactly that size and draws it into a new
     * ARGB_8888 bitmap of the same size.
     */
    private static Bitmap viewToBitmap(View view) {

        view.measure(-1, -1);
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        Bitmap bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(0, 0, measuredWidth, measuredHeight);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Every rendered view goes to the same temp_image_path.jpg, overwritten on each call, so a
     * caller must draw the file before rendering the next view; all callers draw it right away.
     * JPEG quality is 100, and null is returned on a write failure so the caller skips the row.
     */
    private File saveViewToFileTemp(View view) {

        Bitmap bitmap = viewToBitmap(view);
        String fileName = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()
                + File.separator + "temp_image_path.jpg";
        FileOutputStream fos;
        File imageFile = new File(fileName);
        try {

            fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {

            return null;
        }
        return imageFile;
    }

    private File saveViewToFile(View view) {

        return saveViewToFileTemp(view);
    }

    /**
     * Maps pain scale text 1 to 6 to strings of increasing pain. Any other value, such as 0 or
     * empty text, shows no_pain, while null would throw.
     */
    private String getPainLevelText(String painLevel) {

        if (painLevel.equalsIgnoreCase("1")) {
            return getString(R.string.no_pain);
        } else if (painLevel.equalsIgnoreCase("2")) {
            return getString(R.string.little_pain);
        } else if (painLevel.equalsIgnoreCase("3")) {
            return getString(R.string.mild_pain);
        } else if (painLevel.equalsIgnoreCase("4")) {
            return getString(R.string.moderate_pain);
        } else if (painLevel.equalsIgnoreCase("5")) {
            return getString(R.string.severe_pain);
        } else if (painLevel.equalsIgnoreCase("6")) {
            return getString(R.string.worst_pain);
        } else {
            return getString(R.string.no_pain);
        }
    }

    /**
     * Fields come from loadInfusions: row[2] already ends in " IU", row[3] is the list from
     * buildDoseList, and row[1] does not appear in the table.
     */
    private void addInfusionTableRow(String[] row) {

        View pdfView = inflateLayout(R.layout.pdf_table_infusion);
            TextView textDateTime = pdfView.findViewById(R.id.textDateTime);
            TextView textTotalIU = pdfView.findViewById(R.id.textTotalIU);
            TextView textIndividualDoses = pdfView.findViewById(R.id.textIndividualDoses);
            TextView texttreatmentType = pdfView.findViewById(R.id.texttreatmentType);
            TextView textNotes = pdfView.findViewById(R.id.textNotes);

            String date = formatDisplayDate(row[0]);
            textDateTime.setText(date);
            textTotalIU.setText(row[2]);
            textIndividualDoses.setText(row[3]);
            texttreatmentType.setText(row[4]);
            textNotes.setText(row[5]);
            File outputFile = saveViewToFile(pdfView);

            if (outputFile != null) {
                addFileToPage(outputFile);
            }
    }

    /**
     * Creates the sample folder, deletes any earlier PDF at pdfPath and starts a fresh
     * PdfDocument. In year mode each month index gets its section, and the file is written and
     * closed in the last month's iteration (also when that is the only month). Single-month
     * mode writes right after its one section.
     */
    private void generatePdf() {

        try {
            File sampleDirectory = new File(sampleDir);
            if (!sampleDirectory.exists()) {
                sampleDirectory.mkdirs();
            }
            pageNumber = 1;
            File pdfFile = new File(pdfPath);
            if (pdfFile.exists()) {
                pdfFile.delete();
                new File(pdfPath);
            }
            pdfDocument = new PdfDocument();
            if (getIntent().getStringExtra("Fragment").equals("report_year_fragment")) {
                int monthCount = getIntent().getIntExtra("NumberOfMonth", 11);
                for (currentMonth = 0; currentMonth < monthCount; currentMonth++) {
                    pdfMonthIndex = currentMonth;
                    Log.e("error", "" + pdfMonthIndex);
                    // isFirstMonth is true only for index 0, where addPageTitle may skip the
                    // title.
                    isFirstMonth = currentMonth == 0;
                    if (pageNumber > 1 || monthCount == 1) {
                        addMonthSection(currentMonth, currentMonth);
                        if (pdfMonthIndex + 1 == monthCount) {
                            finishCurrentPage();
                            pdfDocument.writeTo(new FileOutputStream(new File(pdfPath)));
                            pdfDocument.close();
                        }
                    } else {
                        addMonthSection(currentMonth, currentMonth);
                    }
                }
                return;
            }
            isFirstMonth = true;
            addMonthSection(getIntent().getIntExtra("Month", 0), 0);
            finishCurrentPage();
            pdfDocument.writeTo(new FileOutputStream(new File(pdfPath)));
            pdfDocument.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Today's intensity entry is always rebuilt; other days only when no entry exists yet.
     */
    private boolean isDayMissing(long day) {

        Calendar today = Calendar.getInstance();
        boolean missing = false;
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // A new DatabaseHelper is opened and closed for each checked day. For today, a non-null
        // cursor alone leads to deleteDayIntensity and a true result, whatever its row count; a
        // null cursor gives false.
        DatabaseHelper database = new DatabaseHelper(this);
        database.open();
        Cursor cursor = database.getDayIntensity(day);
        if (today.getTimeInMillis() == day) {
            if (cursor != null) {
                database.deleteDayIntensity(day);
                missing = true;
            }
        } else if (cursor == null || cursor.getCount() == 0) {
            missing = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        database.close();
        return missing;
    }

    /**
     * Load month statistic data.
     *
     * @param month_no month
     */
    private void loadMonthData(int month_no, int year) {

        // Point lists are cleared in place, because only this month's assignDataToDays reads them.
        bleedPoints.clear();
        infusionPoints.clear();
        intensityPoints.clear();
        stepsPoints.clear();
        durationPoints.clear();
        // Row lists get new objects instead of being cleared, because the previous month's lists
        // are still stored in the *ByMonth lists that the PDF and CSV read later.
        bleedRows = new ArrayList<>();
        infusionRows = new ArrayList<>();
        intensitySummaryRows = new ArrayList<>();
        intensityDetailRows = new ArrayList<>();
        stepsRows = new ArrayList<>();
        durationRows = new ArrayList<>();
        setMonthRange(month_no, year);
        String patientId = SessionManager.getInstance().getPatient().getPatientId();
        // When this connection flag is set, each day of the month from startDateTime is checked
        // with isDayMissing. For a missing day, or today, that day's heart-rate and step-minute
        // rows are loaded, and a PatientAttribute and an ActivityIntensityRecord with intensity
        // None are constructed for it. totalDays is the month's actual maximum, such as 31.
        if(briratecConnected){
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
            Calendar calNew = Calendar.getInstance();
            calNew.setTimeInMillis(startDateTime);
            int totalDays = calNew.getActualMaximum(Calendar.DATE);
            for (int dayOfJourney = 0; dayOfJourney < totalDays; dayOfJourney++) {
                Logger.debug("+=+ Intensity data ", fmt.format(calNew.getTime()));
                long day = calNew.getTimeInMillis();
                boolean dayMissing = isDayMissing(day);
                if(dayMissing) {
                    String heartRateQuery = "select * from PatientAttribute pa ,heartRatesInMinutes b where pa._id=b.patientAttributeID and pa.patientID= "
                            + patientId +  " and  b.DateFormated= "+day + "   order by b.DateFormated ASC";
                    String queryStepMinutes = "select * from PatientAttribute pa ,stepsInMinutes b where pa._id=b.patientAttributeID and pa.patientID= "
                            + patientId +  " and  b.DateFormated= "+day + "   order by b.DateFormated ASC";

                    loadHeartRates(heartRateQuery);
                    loadActivityMinutes(queryStepMinutes);
                    String intensity = "None";
                    Logger.debug("+= Intensity for day ", intensity);
                    PatientAttribute healthModel = new PatientAttribute(SessionManager.getInstance().getPatient().getPatientId(), "Intensity Day", dayDateFormat.format(day), "", "1",this);
                    new ActivityIntensityRecord(healthModel.getId(),day,day,day,"10","","",intensity,this,patientType,"day");
                }
                calNew.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        String queryBleed;
        String queryInfusion;
        String queryActivitySteps;
        String queryActivityIntensity;
        String queryActivityIndensityDetails;
        String queryActivityDuration;
        // With a patient id, bleeds and infusions are fetched for that patient with no date
        // filter, since loadBleeds and loadInfusions filter by the month text; activity queries
        // are limited to startDateTime through endDateTime. Without an id, bleeds and infusions
        // are unfiltered and the activity queries are empty strings.
        if (patientId != null) {
            queryBleed = "select * from PatientAttribute pa ,bleed b where pa._id=b.patientAttributeID and pa.patientID= "
                    + patientId;
            queryInfusion = "select * from PatientAttribute pa, infusion b where pa._id=b.patientAttributeID and pa.patientID= "
                    + patientId;

            queryActivitySteps = "select * from PatientAttribute pa, StepsActivity b where pa._id=b.patientAttributeID and pa.patientID= "
                    + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                    + endDateTime + "'";
            queryActivityIndensityDetails = "select * from PatientAttribute pa, DayActivityIntensity b where pa._id=b.patientAttributeID and pa.patientID= "
                    + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                    + endDateTime + "'";
            queryActivityIntensity = "select * from PatientAttribute pa, MonthActivityIntensity b where pa._id=b.patientAttributeID and pa.patientID= "
                    + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                    + endDateTime + "'";

            // For patients, the connection flags choose the accepted EntryType and ActivityName
            // values, and the first flag wins when both are set. Caregivers only get offline
            // activity entries.
            if(patientType.equalsIgnoreCase("Patient")){
                if(googleConnected) {
                    queryActivityDuration = "select * from PatientAttribute pa, Activity b where pa._id=b.patientAttributeID and pa.patientID= "
                            + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                            + endDateTime + "' and (b.EntryType='offline' OR b.EntryType='online')";
                    queryActivitySteps = "select * from PatientAttribute pa, StepsActivity b where pa._id=b.patientAttributeID and pa.patientID= "
                            + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                            + endDateTime + "' and b.ActivityName='steps'";
                }else if(briratecConnected) {
                    queryActivityDuration = "select * from PatientAttribute pa, Activity b where pa._id=b.patientAttributeID and pa.patientID= "
                            + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                            + endDateTime + "' and (b.EntryType='offline' OR b.EntryType='isBriratec')";
                    queryActivitySteps = "select  * from PatientAttribute pa, StepsActivity b where pa._id=b.patientAttributeID and pa.patientID= "
                            + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                            + endDateTime + "' and b.ActivityName='Briratec Steps'";
                    queryActivityIndensityDetails = "select * from PatientAttribute pa, DayActivityIntensity b where pa._id=b.patientAttributeID and pa.patientID= "
                            + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                            + endDateTime + "'";
                    queryActivityIntensity = "select * from PatientAttribute pa, MonthActivityIntensity b where pa._id=b.patientAttributeID and pa.patientID= "
                            + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                            + endDateTime + "'";
                }else{
                    queryActivityDuration = "select * from PatientAttribute pa, Activity b where pa._id=b.patientAttributeID and pa.patientID= "
                            + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                            + endDateTime + "' and b.EntryType='offline'";
                }
            }else{
                queryActivityDuration = "select * from PatientAttribute pa, Activity b where pa._id=b.patientAttributeID and pa.patientID= "
                        + patientId + " and  b.ActivityDate BETWEEN '" + startDateTime + "' and '"
                        + endDateTime + "' and EntryType='offline'";
            }
        } else {

            queryBleed = "select * from PatientAttribute pa ,bleed b where pa._id=b.patientAttributeID";
            queryInfusion = "select * from PatientAttribute pa ,infusion b where pa._id=b.patientAttributeID";
            queryActivitySteps = "";
            queryActivityIntensity = "";
            queryActivityIndensityDetails = "";
            queryActivityDuration = "";
        }

        // Stored date text carries a 1-based month, so Calendar's 0-based month_no is shifted:
        // month_no 2 matches text month 3.
        int month = month_no + 1;
        loadBleeds(queryBleed, month, year);
        loadInfusions(queryInfusion, month, year);
        loadIntensity(queryActivityIndensityDetails, queryActivityIntensity);
        loadSteps(queryActivitySteps);
        loadActivityDurations(queryActivityDuration);
    }

    /**
     * Groups day rows by day number. When the outer cursor reaches a day different from the
     * previous row's, the inner cursor scans all rows for that day, and the intensity text maps to
     * High 100, Medium 70, Low 30 or 0 for anything else. Rows with text None are left out of the
     * table but still add a point.
     */
    private void loadIntensity(String queryActivityIndensityDetails, String queryActivityIntensity) {

        DatabaseHelper database = new DatabaseHelper(ReportGeneration.this);
        database.open();

        Cursor ce = database.query(queryActivityIndensityDetails);
        Cursor ce1 = database.query(queryActivityIndensityDetails);
        Cursor c = database.query(queryActivityIntensity);

        String strItemDate1 = "";
        String strItemDate;
        ce.moveToFirst();
        while (!ce.isAfterLast()) {
            strItemDate = stripLeadingZero(extractDay(ce.getString(ce.getColumnIndex("date"))));
            if (!strItemDate1.equals(strItemDate)) {
                strItemDate1 = strItemDate;

                String strText = "";
                int value = 0;
                ce1.moveToFirst();
                while (!ce1.isAfterLast()) {
                    if (strItemDate.equals(stripLeadingZero(extractDay(ce1.getString(ce1.getColumnIndex("date")))))) {

                        strText = ce.getString(ce.getColumnIndex("ActivityIntensity"));
                        switch (strText) {
                            case "High":
                                value = 100;
                                break;
                            case "Medium":
                                value = 70;
                                break;
                            case "Low":
                                value = 30;
                                break;
                            default:
                                value = 0;
                                break;
                        }
                    }
                    ce1.moveToNext();
                }
                if (!strText.equals("None")) {
                    intensityDetailRows.add(new String[]{ce.getString(ce.getColumnIndex("date")),
                            strText,
                            "",
                            "",
                            "",
                            "",
                            "ActivityIntensity"});
                }
                intensityPoints.add(new DataPoint(ce.getInt(ce.getColumnIndex("_id")),
                        ce.getString(ce.getColumnIndex("date")),
                        value,
                        4));
                ce.moveToNext();
            } else {
                ce.moveToNext();
            }
        }
        intensityDetailsByMonth.add(intensityDetailRows);

        // Only the last row of the monthly cursor survives, which gives exactly one summary row
        // per month. When there are no rows, the date and the intensity are empty strings.
        c.moveToFirst();
        String monthIntensity = "";
        String date = "";
        while (!c.isAfterLast()) {
            monthIntensity = c.getString(ce.getColumnIndex("ActivityIntensity"));
            date = c.getString(c.getColumnIndex("date"));
            c.moveToNext();
        }
        intensitySummaryRows.add(new String[] {
                date,
                "" + monthIntensity,
                "",
                "",
                "",
                "",
                "ActivityIntensity"});

        intensityByMonth.add(intensitySummaryRows);
        c.close();
        ce.close();
        ce1.close();
        database.close();
    }

    /**
     * The query returns every bleed of the patient, so each row's date text is filtered by 1-based
     * month and year. The HashSet lets only the first row of each day start a scan over all rows
     * for that day, month and year. Every match adds one DataPoint (outer row id and date, inner
     * severity) and one table row.
     */
    private void loadBleeds(String queryBleed, int month_no, int year) {

        HashSet<String> bleedDays = new HashSet<>();

        DatabaseHelper dbBleed = new DatabaseHelper(ReportGeneration.this);
        dbBleed.open();

        Cursor bleedDate = dbBleed.query(queryBleed);
        Cursor cBleed = dbBleed.query(queryBleed);

        bleedDate.moveToFirst();

        while (!bleedDate.isAfterLast()) {
            String strItemDateBleed = stripLeadingZero(extractMonth(bleedDate.getString(bleedDate.getColumnIndex("date"))));
            String bleedDay = stripLeadingZero(extractDay(bleedDate.getString(bleedDate.getColumnIndex("date"))));

            String bleedYear = extractYear(bleedDate.getString(bleedDate.getColumnIndex("date")));
            if (strItemDateBleed.equals("" + month_no) && bleedYear.equals("" + year)) {

                if (bleedDays.add(bleedDay)) {

                    cBleed.moveToFirst();

                    while (!cBleed.isAfterLast()) {

                        String strItemDateBleed1_day = stripLeadingZero(extractDay(cBleed.getString(cBleed.getColumnIndex("date"))));
                        String strItemDateBleed1_month = stripLeadingZero(extractMonth(cBleed.getString(cBleed.getColumnIndex("date"))));

                        String bleedYear1 = extractYear(cBleed.getString(cBleed.getColumnIndex("date")));
                        if (bleedDay.equals(strItemDateBleed1_day) && strItemDateBleed1_month.equals("" + month_no) && bleedYear1.equals("" + year)) {
                            bleedPoints.add(new DataPoint(
                                    bleedDate.getInt(bleedDate.getColumnIndex("_id")),
                                    bleedDate.getString(bleedDate.getColumnIndex("date")),
                                    severityToLevel(cBleed.getString(cBleed.getColumnIndex("severity"))),1));
                            String location;
                            // An empty location shows Select; otherwise only the text before the
                            // first underscore is kept, so Knee_Left becomes Knee.
                            if(!TextUtils.isEmpty(cBleed.getString(cBleed.getColumnIndex("location")))) {
                                location = cBleed.getString(cBleed.getColumnIndex("location"));
                            }else{
                                location = "Select";
                            }
                            String[] bleedLocArray = TextUtils.split(location,"_");
                            if(bleedLocArray != null && bleedLocArray.length > 0) {
                                location = bleedLocArray[0];
                            }
                            bleedRows.add(new String[] {
                                    cBleed.getString(cBleed.getColumnIndex("date")),
                                    location,
                                    cBleed.getString(cBleed.getColumnIndex("type")),
                                    cBleed.getString(cBleed.getColumnIndex("severity")),
                                    cBleed.getString(cBleed.getColumnIndex("painScale")),
                                    cBleed.getString(cBleed.getColumnIndex("notes")),"Bleed"});
                        }
                        cBleed.moveToNext();
                    }
                }
            }
            bleedDate.moveToNext();
        }
        bleedsByMonth.add(bleedRows);
        bleedDate.close();
        cBleed.close();
        dbBleed.close();
    }

    /**
     * The query's date range limits the rows to one month, so the day number alone identifies a
     * day. Like loadIntensity, it only skips rows whose day equals the previous row's day. Each
     * day gives one point with the summed steps and one table row per matching record.
     */
    private void loadSteps(String queryStep) {
        DatabaseHelper dbSteps = new DatabaseHelper(this);
        dbSteps.open();
        Cursor cSteps = dbSteps.query(queryStep);
        Cursor cSteps1 = dbSteps.query(queryStep);

        String strItemDate1 = "";
        String strItemDate;
        int value = 0;
        cSteps.moveToFirst();
        while (!cSteps.isAfterLast()) {

            strItemDate = stripLeadingZero(extractDay(cSteps.getString(cSteps.getColumnIndex("date"))));

            if (!strItemDate1.equals(strItemDate)) {

                strItemDate1 = strItemDate;
                cSteps1.moveToFirst();
                while (!cSteps1.isAfterLast()) {

                    if (strItemDate.equals(stripLeadingZero(extractDay(cSteps1.getString(cSteps1.getColumnIndex("date")))))) {

                        value = value + cSteps1.getInt(cSteps1.getColumnIndex("Steps"));
                        if(!googleConnected && !briratecConnected){
                            stepsRows.add(new String[] {
                                    cSteps1.getString(cSteps1.getColumnIndex("date")),
                                    "" + 0,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "Steps"});
                        }else {
                            stepsRows.add(new String[]{
                                    cSteps1.getString(cSteps1.getColumnIndex("date")),
                                    "" + cSteps1.getInt(cSteps1.getColumnIndex("Steps")),
                                    "",
                                    "",
                                    "",
                                    "",
                                    "Steps"});
                        }
                    }
                    cSteps1.moveToNext();
                }
                if(value > maxSteps) {
                    maxSteps = value;
                }

                // When neither connection flag is set, every point gets 0 steps and maxSteps is
                // reset to 0, matching the zero counts written into the table rows above.
                if(!briratecConnected && !googleConnected) {
                    stepsPoints.add(new DataPoint(cSteps.getInt(cSteps.getColumnIndex("_id")), cSteps.getString(cSteps.getColumnIndex("date")), 0, 3));
                    maxSteps = 0;
                }else{
                    stepsPoints.add(new DataPoint(cSteps.getInt(cSteps.getColumnIndex("_id")), cSteps.getString(cSteps.getColumnIndex("date")), value, 3));
                }
                value = 0;
                cSteps.moveToNext();
            } else {

                cSteps.moveToNext();
            }
        }
        stepsByMonth.add(stepsRows);
        cSteps.close();
        cSteps1.close();
        dbSteps.close();
    }

    /**
     * Same day grouping as loadBleeds. Every matching infusion adds 1 to the day's count, one
     * table row with its dose list and its totalInfusionIU to the running total. The day's
     * DataPoint carries the count, so 2 infusions on day 7 give the value 2.
     */
    private void loadInfusions(String queryDose, int month_no, int year) {

        HashSet<String> infusionDays = new HashSet<>();
        DatabaseHelper dbDose = new DatabaseHelper(ReportGeneration.this);
        dbDose.open();
        Cursor c1 = dbDose.query(queryDose);
        Cursor c2 = dbDose.query(queryDose);
        c1.moveToFirst();
        while (!c1.isAfterLast()) {

            String strItemDateMonth = stripLeadingZero(
                    extractMonth(c1.getString(c1
                            .getColumnIndex("date"))));
            String strItemDateDay = stripLeadingZero(extractDay(c1
                    .getString(c1.getColumnIndex("date"))));
            String infusionYear = extractYear(c1.getString(c1.getColumnIndex("date")));
            if (strItemDateMonth.equals("" + month_no) && infusionYear.equals(""+year)) {

                if (infusionDays.add(strItemDateDay)) {

                    c2.moveToFirst();
                    int value = 0;
                    while (!c2.isAfterLast()) {

                        String strItemDateDay1 = stripLeadingZero(extractDay(c2.getString(c2.getColumnIndex("date"))));
                        String strItemDateMonth1 = stripLeadingZero(extractMonth(c2.getString(c2.getColumnIndex("date"))));

                        String infusionYear2 = extractYear(c2.getString(c2.getColumnIndex("date")));
                        if (strItemDateDay.equals(strItemDateDay1) && strItemDateMonth1.equals("" + month_no) && infusionYear2.equals(""+year) ) {
                             value = value + 1;
                            // Column 6 of the joined row is used as the infusionID for the dose
                            // lookup, and the dose cursor is handed straight to buildDoseList.
                            Cursor c = dbDose
                                    .query("select unit,lotNumber,drugName, numberOfIdenticalDoses from dose where infusionID="
                                            + c2.getString(6));
                            String doses = buildDoseList(c);
                            infusionRows.add(new String[] {
                                    c2.getString(c2.getColumnIndex("date")),
                                    c2.getString(c2.getColumnIndex("infusionFactor")),
                                    c2.getString(c2.getColumnIndex("totalInfusionIU")) + " IU",
                                    doses,
                                    "Other".equalsIgnoreCase(c2.getString(c2.getColumnIndex("treatment")))
                                            ? c2.getString(c2.getColumnIndex("treatmentCustomString"))
                                            : c2.getString(c2.getColumnIndex("treatment")),
                                    c2.getString(c2.getColumnIndex("notes")),"Infusion"});
                            // A non-null totalInfusionIU must be integer text for parseInt; a null
                            // value is skipped for the sum but still appears as "null IU" in the
                            // row.
                            if(c2.getString(c2.getColumnIndex("totalInfusionIU")) !=null){
                                totalInfusionIU += Integer.parseInt(c2.getString(c2.getColumnIndex("totalInfusionIU")));
                            }
                        }
                        c2.moveToNext();
                    }
                    infusionPoints.add(new DataPoint(c1.getInt(c1.getColumnIndex("_id")),
                            c1.getString(c1.getColumnIndex("date")), value, 2));
                }
            }
            c1.moveToNext();
        }
        infusionsByMonth.add(infusionRows);
        c1.close();
        c2.close();
        dbDose.close();

    }

    /**
     * Day grouping as in loadSteps, applied to Duration in milliseconds, but like loadBleeds the
     * HashSet lets each day start its scan only once, so an entry logged later for an earlier day
     * does not repeat that day. Every matching row becomes a table row, and the day's point holds
     * the day's total in whole hours.
     */
    private void loadActivityDurations(String queryActivityDuration) {

        DatabaseHelper dbActivity = new DatabaseHelper(this);
        dbActivity.open();
        Cursor c = dbActivity.query(queryActivityDuration);
        Cursor c1 = dbActivity.query(queryActivityDuration);
        HashSet<String> days = new HashSet<>();
        String strItemDate;
        int value = 0;
        int sum = 0;
        c.moveToFirst();
        while (!c.isAfterLast()) {
            strItemDate = stripLeadingZero(extractDay(
                    c.getString(c.getColumnIndex("date"))));
            if (days.add(strItemDate)) {

                c1.moveToFirst();
                while (!c1.isAfterLast()) {

                    if (strItemDate.equals(stripLeadingZero(extractDay(
                            c1.getString(c1.getColumnIndex("date")))))) {
                        value = value + c1.getInt(c1.getColumnIndex("Duration"));
                        sum = sum + c1.getInt(c1.getColumnIndex("Duration"));
                        durationRows.add(new String[]{c1.getString(c1.getColumnIndex("date")),
                                c1.getString(c1.getColumnIndex("ActivityName")),
                                c1.getString(c1.getColumnIndex("Duration")),
                                c1.getString(c1.getColumnIndex("notes")), "", "", "Duration"});
                    }
                    c1.moveToNext();
                }
                if(value > maxDuration) {
                    maxDuration = value;
                }
                // milliseconds rounded to whole hours
                durationPoints.add(new DataPoint(c.getInt(c.getColumnIndex("_id")),
                        c.getString(c.getColumnIndex("date")),
                        (value + 1800000)/3600000,
                        5));
                value = 0;
                c.moveToNext();
            } else {
                c.moveToNext();
            }
        }
        sum = (sum + 1800000)/3600000;
        durationsByMonth.add(durationRows);
        c.close();
        c1.close();
        dbActivity.close();
    }

    /**
     * Replaces heartRates with the ActivityDate and HeartRates values of the rows the one-day
     * query returns.
     */
    private void loadHeartRates(String queryHeartRate) {

        heartRates.clear();
        DatabaseHelper dbActivity = new DatabaseHelper(this);
        dbActivity.open();
        Cursor c = dbActivity.query(queryHeartRate);
        c.moveToFirst();
        while (!c.isAfterLast()) {

            long date = c.getLong(c.getColumnIndex("ActivityDate"));
            double value = c.getInt(c.getColumnIndex("HeartRates"));
            heartRates.add(new TimeValue(date,value));
            c.moveToNext();
        }
        c.close();
        dbActivity.close();
    }

    /**
     * Replaces activityMinutes with the ActivityDate and StepsInMinutes values of the rows the
     * one-day query returns.
     */
    private void loadActivityMinutes(String queryActivityDuration) {

        activityMinutes.clear();
        DatabaseHelper dbActivity = new DatabaseHelper(this);
        dbActivity.open();
        Cursor c = dbActivity.query(queryActivityDuration);
        c.moveToFirst();
        while (!c.isAfterLast()) {

            long date = c.getLong(c.getColumnIndex("ActivityDate"));
            double value = c.getInt(c.getColumnIndex("StepsInMinutes"));
            activityMinutes.add(new TimeValue(date,value));
            c.moveToNext();
        }
        c.close();
        dbActivity.close();
    }

    /**
     * Folds the raw points into one BarPoint per day of the month, matching on the day text.
     * Infusions, durations and steps are summed per day. Bleeds keep the highest severity, and
     * intensity keeps the highest level, where a later equal value replaces the earlier one.
     * Points whose day is past daysInMonth are ignored.
     */
    private void assignDataToDays() {

        // nCopies shares one empty BarPoint across all days. The days are only ever replaced
        // through set and never modified in place, so the sharing has no effect.
        infusionSeries = new ArrayList<>(Collections.nCopies(daysInMonth, new BarPoint()));
        bleedSeries = new ArrayList<>(Collections.nCopies(daysInMonth, new BarPoint()));
        stepsSeries = new ArrayList<>(Collections.nCopies(daysInMonth, new BarPoint()));
        intensitySeries = new ArrayList<>(Collections.nCopies(daysInMonth, new BarPoint()));
        durationSeries = new ArrayList<>(Collections.nCopies(daysInMonth, new BarPoint()));
        int row = 1;
        for (int i = 1; i <= daysInMonth; i++) {
            for (DataPoint dp : infusionPoints) {
                if (stripLeadingZero(extractDay(dp.getDate())).equals("" + i)) {
                    infusionSeries.set(i - 1,
                            new BarPoint(dp.getId(),
                                    i,
                                    row,
                                    firstDayOffset,
                                    cellHeight,
                                    infusionSeries.get(i - 1).getValue() + dp.getValue(),
                                    "infusions_selected"));
                }
            }
            for (DataPoint dp : bleedPoints) {
                if (stripLeadingZero(extractDay(dp.getDate())).equals("" + i)) {
                    bleedSeries.set(i - 1,
                            new BarPoint(dp.getId(),
                                    i,
                                    row,
                                    firstDayOffset,
                                    cellHeight,
                                    bleedSeries.get(i - 1).getValue() > dp.getValue() ? bleedSeries.get(i - 1).getValue()
                                            : dp.getValue(),
                                    "bleeds_selected"));
                }
            }
            for (DataPoint dp : durationPoints) {
                if (stripLeadingZero(extractDay(dp.getDate())).equals("" + i)) {
                    durationSeries.set(i - 1,
                            new BarPoint(dp.getId(),
                                    i,
                                    row,
                                    firstDayOffset,
                                    cellHeight,
                                    durationSeries.get(i - 1).getValue() + dp.getValue(),
                                    "activity_duration_selected"));
                }
            }
            for (DataPoint dp : stepsPoints) {
                if (stripLeadingZero(extractDay(dp.getDate())).equals("" + i)) {
                    stepsSeries.set(i - 1,
                            new BarPoint(dp.getId(),
                                    i,
                                    row,
                                    firstDayOffset,
                                    cellHeight,
                                    stepsSeries.get(i - 1).getValue() + dp.getValue(),
                                    "activity_steps_selected"));
                }
            }
            for (DataPoint dp : intensityPoints) {
                if (stripLeadingZero(extractDay(dp.getDate())).equals("" + i)) {
                    if (intensitySeries.get(i - 1).getValue() <= dp.getValue()) {
                        intensitySeries.set(i - 1,
                                new BarPoint(dp.getId(),
                                        i,
                                        row,
                                        firstDayOffset,
                                        cellHeight,
                                        dp.getValue(),
                                        "activity_intensity_selected"));
                    }
                }
            }
            // The row passed to each BarPoint goes up after every 7th day, so days 1 to 7 are row
            // 1 and days 8 to 14 are row 2.
            if ((i % 7) == 0) {
                row++;
            }
        }
    }

    /**
     * Case-insensitive. An unknown severity gives 0, while null would throw on toLowerCase.
     */
    static int severityToLevel(String bleedSeverityStr) {

        switch (bleedSeverityStr.toLowerCase()) {

            case "mild":
                return 1;
            case "moderate":
                return 2;
            case "severe":
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Any string other than bleeds_selected or activity_selected, including infusions_selected,
     * selects the infusion chart.
     */
    private void selectChart(final String graph) {

        if (graph.equals("bleeds_selected")) {
            prepareBleedsGraph();
        } else if (graph.equals("activity_selected")) {
            prepareActivityGraph();
        } else {
            prepareInfusionsGraph();
        }
    }


    /**
     * The start is the first day at 00:00:00.000. The end is the last day with HOUR 11 and PM,
     * which is 23:59, while seconds and milliseconds stay 0, so the range ends at 23:59:00.000.
     * The year is set before the actual maximum is read, so February gets 29 days in a leap year.
     */
    private void setMonthRange(int month_no, int year) {

        Calendar calNew = Calendar.getInstance();
        calNew.set(Calendar.MONTH, month_no);
        calNew.set(Calendar.YEAR, year);
        calNew.set(Calendar.DATE, calNew.getActualMinimum(Calendar.DATE));
        calNew.set(Calendar.HOUR_OF_DAY, 0);
        calNew.set(Calendar.MINUTE, 0);
        calNew.set(Calendar.SECOND, 0);
        calNew.set(Calendar.MILLISECOND, 0);

        startDateTime = calNew.getTimeInMillis();

        calNew.set(Calendar.DATE, calNew.getActualMaximum(Calendar.DATE));
        calNew.set(Calendar.HOUR, 11);
        calNew.set(Calendar.MINUTE, 59);
        calNew.set(Calendar.AM_PM, Calendar.PM);

        endDateTime = calNew.getTimeInMillis();
    }

    /**
     * Date text has the form MM/dd/yyyy hh:mm a. The part before the first space is split on
     * slashes, giving index 0 month, 1 day and 2 year; for example 03/07 yields month "03" and day
     * "07".
     */
    private String extractMonth(String dateString) {

        return dateString.split(" ")[0].split("/")[0];
    }

    private String extractDay(String dateString) {

        return dateString.split(" ")[0].split("/")[1];
    }

    private String extractYear(String dateString) {

        return dateString.split(" ")[0].split("/")[2];
    }
    /**
     * Uses column 3 (numberOfIdenticalDoses) as a repeat count for the text of column 0 (unit).
     * Example: rows ("1", …, "2") and ("3", …, "1") give "1, 1, 3, ", and the final ", " is
     * trimmed to "1, 1, 3". An empty cursor gives "No Doses", and a non-numeric or "0" count adds
     * nothing.
     */
    private String buildDoseList(Cursor c) {

        StringBuilder doses = new StringBuilder();
        if (c != null && c.moveToFirst()) {

            do {

                try {

                    String identicalDoses = c.getString(3);
                    if (TextUtils.isDigitsOnly(identicalDoses) && !"0".equalsIgnoreCase(identicalDoses)) {

                        int doseCount = Integer.parseInt(identicalDoses);
                        for (int i = 0; i < doseCount; i++) {

                            doses.append(c.getString(0)).append(", ");
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

            } while (c.moveToNext());

        } else {

            doses = new StringBuilder("No Doses");
        }
        if(doses.toString().contains(",")) {

            doses = new StringBuilder(doses.substring(0, doses.length() - 2));
        }
        return doses.toString();
    }

    /**
     * Reparses MM/dd/yyyy hh:mm a and rewrites it as M/d/yy hh:mm a, so 03/07 with a four-digit
     * year and 09:05 PM becomes 3/7 with a two-digit year and 09:05 PM. am/pm is forced to upper
     * case for locales that print it in lower case, and unparseable text is returned unchanged.
     */
    private String formatDisplayDate(String date) {

        Calendar dateCalendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yy hh:mm a", Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
            try {
                dateCalendar.setTime(sdf.parse(date));
            } catch (ParseException ex) {
                ex.printStackTrace();
                return date;
            }

        date = dateFormat.format(dateCalendar.getTime());
        date = date.replace("am", "AM").replace("pm", "PM");
        return date;
    }

    /**
     * Performs exactly the same conversion as formatDisplayDate; it is used for the activity
     * tables.
     */
    private String formatDisplayDateTime(String date) {

        Calendar dateCalendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yy hh:mm a", Locale.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
        try {
            dateCalendar.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }

        date = dateFormat.format(dateCalendar.getTime());
        date = date.replace("am", "AM").replace("pm", "PM");
        return date;
    }

    /**
     * Drops the leading zero of a two-character string, so "07" becomes "7" while "10" and "7"
     * stay. Below Android Q the code expects split("") to return an empty first element, so it
     * looks one index later for each character.
     */
    private String stripLeadingZero(String value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            if ((value.length() == 2) && value.split("")[1].equals("0")) {

                value = value.split("")[2];
            }
        }else{
            if ((value.length() == 2) && value.split("")[0].equals("0")) {

                value = value.split("")[1];
            }
        }
        return value;
    }

    /**
     * Example: 5,400,000 ms shows as 1 hr 30 min. Hours wrap at 24, so 90,000,000 ms (25 hours)
     * shows as 1 hr 0 min.
     */
    private String formatDuration(int d){

        int m = d / 60000 % 60;
        int h = d / 3600000 % 24;

        return String.format("%d%s%d%s", h, " hr ", m, " min");
    }

}
