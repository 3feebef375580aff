/*
 * Handles the Send button of the export dialog. With no connected network it shows a toast and
 * stops. Otherwise it shows a progress dialog and posts the runnable that matches
 * activity.exportFormat: 0 PDF, 1 CSV, 2 both. The runnables read the activity and file names
 * through this listener's fields.
 */
package com.pelletix.hemo.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

class ExportClickListener implements DialogInterface.OnClickListener {

    final PDFActivity activity;
    final String reportCsvName;
    final String reportPdfName;

    ExportClickListener(PDFActivity activity, String reportPdfName, String reportCsvName) {
        this.activity = activity;
        this.reportPdfName = reportPdfName;
        this.reportCsvName = reportCsvName;
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so null counts as
     * offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is exported offline. exportFormat is not reset here; the dialog sets it back to
        // PDF when it opens again.
        if (!isNetworkAvailable()) {
            Toast.makeText(activity.getApplicationContext(), "No internet connection available", Toast.LENGTH_LONG).show();
            return;
        }

        if (activity.exportFormat == 0) {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading...");
            progressDialog.show();

            // Handler() is bound to the calling thread's looper. The export therefore runs on a
            // later loop pass, after this click has returned and the progress dialog has been
            // shown.
            android.os.Handler handler = new android.os.Handler();
            handler.post(new ExportPdfRunnable(this, progressDialog));
        } else if (activity.exportFormat == 1) {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading...");
            progressDialog.show();

            android.os.Handler handler = new android.os.Handler();
            handler.post(new ExportCsvRunnable(this, progressDialog));
        } else if (activity.exportFormat == 2) {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading...");
            progressDialog.show();

            android.os.Handler handler = new android.os.Handler();
            handler.post(new ExportBothRunnable(this, progressDialog));
        }
    }
}
