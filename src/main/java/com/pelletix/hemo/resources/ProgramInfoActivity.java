package com.pelletix.hemo.resources;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;

import core.BaseActivity2;
import androidx.core.text.HtmlCompat;

/**
 * An information screen of the Resources list: title, HTML text, optional terms page and one
 * button that leaves the app for the program's web site (after the leaving-app notice).
 */
abstract class ProgramInfoActivity extends BaseActivity2 {

    /** Toolbar title. */
    protected abstract int titleRes();

    /** The screen's text (HTML). */
    protected abstract int textRes();

    /** The terms page's address, or 0 for none. */
    protected abstract int termsUrlRes();

    /** The button's label. */
    protected abstract int buttonRes();

    /** The web site the button opens. */
    protected abstract int linkUrlRes();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.txt_title)).setText(getString(titleRes()));
        setToolbar(toolbar);

        ((TextView) findViewById(R.id.program_text)).setText(HtmlCompat.fromHtml(getString(textRes()), 0));
        WebView terms = (WebView) findViewById(R.id.program_terms);
        if (termsUrlRes() != 0) {
            terms.setScrollbarFadingEnabled(false);
            terms.loadUrl(getString(termsUrlRes()));
        } else {
            terms.setVisibility(View.GONE);
        }
        Button button = (Button) findViewById(R.id.program_button);
        button.setText(buttonRes());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeavingDialog();
            }
        });
    }

    private void showLeavingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.On_leaving_app_toast);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Same hand-off flag as the savings card screen sets before opening the browser.
                HemMobile.errorCount = 1;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(linkUrlRes()))));
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return openInfoScreen(menuItem) || super.onOptionsItemSelected(menuItem);
    }
}
