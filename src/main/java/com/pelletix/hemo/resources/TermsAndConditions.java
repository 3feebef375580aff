package com.pelletix.hemo.resources;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;

import core.BaseActivity2;

/**
 * Read-only Terms of Use page, opened from the options menu of most screens.
 */
public class TermsAndConditions extends BaseActivity2 {

    protected WebView pageWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.termsandconditions);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.txt_title)).setText(getString(pageTitle()));
        setToolbar(toolbar);

        pageWebView = (WebView) findViewById(R.id.terms_webview);
        pageWebView.setScrollbarFadingEnabled(false);
        pageWebView.loadUrl(getString(pageUrl()));
    }

    /** String resource of the title shown in the toolbar. */
    protected int pageTitle() {
        return R.string.title_terms_of_use;
    }

    /** String resource holding the address of the page shown. */
    protected int pageUrl() {
        return R.string.html_file_menuterms;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This screen is the terms page itself.
        menu.findItem(R.id.menuterms).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menusafetyinfo) {
            Intent intent = new Intent(this, SafetyInfo.class);
            intent.putExtra("showActionBar", true);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
