/*
 * Shows safety information as a two-tab page. Two radio buttons choose which HTML file, named by a
 * string resource, loads into a single WebView; the chosen button gets the selected-tab drawable
 * and the other a white background. The page opens on the first tab, and its options menu replaces
 * this screen with TermsAndConditions.
 */
package com.pelletix.hemo.resources;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.pelletix.hemo.R;

import core.BaseActivity2;

public class SafetyInfo extends BaseActivity2 {




	private RadioButton xynthaButton;
	private RadioButton benefixButton;
	private WebView safetyWebView;

	/**
	 * Takes a View so it fits a click-handler signature. It restyles both buttons, since neither
	 * restyles itself, and then loads the first file.
	 */
	public void clickA(View view){

		xynthaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected_focused_hemmobile));
		benefixButton.setBackgroundColor(getResources().getColor(R.color.white));
		safetyWebView.loadUrl(getString(R.string.html_file_xyntha_isi));		
	}

	public void clickB(View view){

		xynthaButton.setBackgroundColor(getResources().getColor(R.color.white));
		benefixButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected_focused_hemmobile));
		safetyWebView.loadUrl(getString(R.string.html_file_benefix_isi));		

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.safety_info);


		xynthaButton = (RadioButton) findViewById(R.id.safety_info_button_a);
		benefixButton = (RadioButton) findViewById(R.id.safety_info_button_b);
		safetyWebView = (WebView) findViewById(R.id.safety_info_text);
		safetyWebView.setScrollbarFadingEnabled(false);
		// The page starts on the first file with the first button checked. The selected drawable
		// is not applied here, so the first button's initial look comes from the layout.
		safetyWebView.loadUrl(getString(R.string.html_file_xyntha_isi));
		xynthaButton.setChecked(true);



	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {

		case R.id.menuterms:

			Intent intent = new Intent(this, TermsAndConditions.class);
			// Calling finish() before startActivity takes this screen off the back stack, so
			// backing out of the terms screen does not return here.
			this.finish();
			startActivity(intent);

			break;


		}
		// Returns the superclass result even after the terms item has been handled.
		return super.onOptionsItemSelected(menuItem);
	}


	@Override
	public void onResume() {
		super.onResume();

	}

}
