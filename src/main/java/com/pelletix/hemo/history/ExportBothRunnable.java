/*
 * Runs after the Send click: it dismisses the progress dialog, sends the PDF and CSV reports
 * together through PDFActivity, and resets the export choice to PDF.
 */
package com.pelletix.hemo.history;

import android.app.ProgressDialog;

class ExportBothRunnable implements java.lang.Runnable {
    final ExportClickListener clickListener;
    final ProgressDialog progressDialog;

    ExportBothRunnable(ExportClickListener clickListener, ProgressDialog progressDialog) {
        this.clickListener = clickListener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            PDFActivity.sendAttachments(clickListener.activity, new String[]{clickListener.reportPdfName, clickListener.reportCsvName});
            // Only reached when sending did not throw; otherwise the exception is printed and
            // exportFormat keeps its value.
            clickListener.activity.exportFormat = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
