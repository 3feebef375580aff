/*
 * Shows a report PDF, whose Uri comes from the launching intent, in a PdfRendererFragment, with
 * menu entries for terms, safety info and export. Export builds file names from the session
 * patient's name and opens a single-choice dialog that writes exportFormat. Its Send button is
 * ExportClickListener, which posts a runnable that calls sendAttachments and then sendReportFiles.
 * sendReportFiles attaches the named cache-directory files as FileProvider Uris to an
 * ACTION_SEND_MULTIPLE email intent addressed to the patient. reportTitle is set in onCreate and
 * is reused for the file names and the email subject.
 */
package com.pelletix.hemo.history;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.pelletix.hemo.R;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import java.io.File;
import java.util.ArrayList;

import core.BaseActivity2;
import core.SessionManager;
import viewer.PdfRendererFragment;

public class PDFActivity extends BaseActivity2 {
    /**
     * The option order gives the indices stored in exportFormat: 0 PDF, 1 spreadsheet, 2 both.
     */
    private final CharSequence[] exportOptions = {"PDF", "Spreadsheet", "Both"};
    /**
     * Package-private so the listener and runnables in this package can read and reset it.
     */
    int exportFormat = 0;
    private String reportTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_basic);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView)toolbar.findViewById(R.id.txt_title)).setText(getString(R.string.report_preview));
        setSupportActionBar(toolbar);
        reportTitle = SessionManager.getInstance().getPatient().getFirstName()  + " " + SessionManager.getInstance().getPatient().getLastName();
        Uri uri = getIntent().getData();

        Bundle args = new Bundle();
        // The Uri is passed under the literal key "application/pdf".
        args.putParcelable("application/pdf", uri);

        Fragment fragment = new PdfRendererFragment();
        fragment.setArguments(args);


        // After recreation the FragmentManager restores the existing fragment, so adding again
        // would stack a second renderer.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, "pdf_renderer_basic")
                    .commit();
        }
    }
    /**
     * Static bridge that lets the export runnables reach the private sendReportFiles.
     */
    static void sendAttachments(PDFActivity pdfActivity, String [] filenames) {
            pdfActivity.sendReportFiles(filenames);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reportactionbar, menu);

        return true;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // getItem works by position, so the id check applies the visibility changes only when
        // positions 1 and 2 hold these items; otherwise the menu stays as inflated.
        MenuItem safetyInfoItem = menu.getItem(1);
        MenuItem termsItem = menu.getItem(2);
        if (safetyInfoItem.getItemId() == R.id.menusafetyinfo && termsItem.getItemId() == R.id.menuterms) {

            safetyInfoItem.setVisible(false);
            safetyInfoItem.setEnabled(false);

            termsItem.setVisible(true);
            termsItem.setEnabled(true);
        }

        super.onPrepareOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()){

            case R.id.menuterms:

                intent = new Intent(this, TermsAndConditions.class);
                this.startActivity(intent);
                break;

            case R.id.menusafetyinfo:

                intent = new Intent(this, SafetyInfo.class);
                intent.putExtra("showActionBar", true);
                this.startActivity(intent);
                break;

            case R.id.reportactionbar:

                // For example, a reportTitle of "First Last" gives "First Last_report.pdf" and
                // "First Last_report.csv"; an empty title gives "report.pdf" and "report.csv".
                final String reportPdfName = !TextUtils.isEmpty(reportTitle) ? reportTitle + "_report.pdf" : "report.pdf";
                final String reportCsvName = !TextUtils.isEmpty(reportTitle) ? reportTitle + "_report.csv" : "report.csv";


                AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
                alert_builder.setTitle("Export Report");
                // Records the selected option index: 0 PDF, 1 spreadsheet, 2 both.
                // ExportClickListener reads this value when Send is pressed. The dialog opens on
                // PDF, so a choice left by a cancelled dialog does not carry over.
                exportFormat = 0;
                alert_builder.setSingleChoiceItems(exportOptions, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exportFormat = which;
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setPositiveButton("Send", new ExportClickListener(this, reportPdfName, reportCsvName));
                alert_builder.show();

                break;


        }
        // Every case falls through to the superclass, whose result is returned even for items
        // handled here.
        return super.onOptionsItemSelected(item);
    }
    private void sendReportFiles(String ...filenames) {

        Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
        i.setType("plain/text");
        // The recipient is the session patient's email; the subject uses reportTitle from
        // onCreate.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{SessionManager.getInstance().getPatient().getEmail()});

        i.putExtra(Intent.EXTRA_SUBJECT, reportTitle + "'s " +getResources().getString(R.string.Report_email_sub));
        i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.report_email_body));

        // The file names are resolved against the cache directory, so the reports must already
        // have been written there.
        String path = getApplicationContext().getCacheDir().getAbsolutePath();

        ArrayList<Uri> uris = new ArrayList<Uri>();

        Log.i("","filename.length : " +filenames.length);
        // With an empty array the intent is sent without attachments.
        if (filenames.length >0) {

            for (String filename : filenames) {
                File file = new File(path + File.separator  +filename);
                // getUriForFile throws IllegalArgumentException when no provider with this
                // authority covers the file's path.
                Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                uris.add(uri);
            }

            Log.i("","uris size : " +uris.size());

            // setFlags replaces any existing flags; the grant lets the receiving app read the
            // content Uris.
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        try {
            // The chooser lets the user pick a sending app; when none can be started, the
            // ActivityNotFoundException is caught and a toast is shown at the top instead.
            startActivity(Intent.createChooser(i, "Sending e-mail"));

        }catch (ActivityNotFoundException e) {
            Toast toast = Toast.makeText(this,  R.string.Report_not_ableto_send_email, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }
    }
}
