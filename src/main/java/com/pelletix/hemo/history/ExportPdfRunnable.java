/*
 * Runs after the Send click when the PDF option was chosen. It dismisses the progress dialog,
 * sends only the PDF report through PDFActivity, and resets exportFormat to 0; an exception is
 * printed and leaves it unchanged.
 */
package com.pelletix.hemo.history;

import android.app.ProgressDialog;

class ExportPdfRunnable implements java.lang.Runnable {
    final ExportClickListener clickListener;
    final ProgressDialog progressDialog;

    ExportPdfRunnable(ExportClickListener clickListener, ProgressDialog progressDialog) {
        this.clickListener = clickListener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            PDFActivity.sendAttachments(clickListener.activity, new String[]{clickListener.reportPdfName});
            clickListener.activity.exportFormat = 0;

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
