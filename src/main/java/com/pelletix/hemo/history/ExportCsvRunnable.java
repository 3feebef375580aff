/*
 * Runs after the Send click when the spreadsheet option was chosen. It dismisses the progress
 * dialog, sends only the CSV report through PDFActivity, and resets exportFormat to 0 unless
 * sending throws.
 */
package com.pelletix.hemo.history;

import android.app.ProgressDialog;

class ExportCsvRunnable implements java.lang.Runnable {
    final ExportClickListener clickListener;
    final ProgressDialog progressDialog;

    ExportCsvRunnable(ExportClickListener clickListener, ProgressDialog progressDialog) {
        this.clickListener = clickListener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {

            if (progressDialog.isShowing())
                progressDialog.dismiss();
            PDFActivity.sendAttachments(clickListener.activity, new String[]{clickListener.reportCsvName});
            clickListener.activity.exportFormat = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
