/*
 * Same two-tab safety page as SafetyInfo, but built on BaseActivity so it can be shown inside a
 * NavigationActivity. It sets a light grey WebView background and has no options menu. Each tab
 * click restyles both buttons and loads that tab's HTML file.
 */
package com.pelletix.hemo.resources;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.NavigationActivity;

import common.BaseActivity;

public class SafetyInfoFromTab extends BaseActivity {

	private RadioButton xynthaButton;
	private RadioButton benefixButton;
	private WebView safetyWebView;

	/**
	 * Highlights the first button, whitens the second and loads the first file; clickB mirrors
	 * this for the second tab.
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
		// Painted before the first load so the page background is light grey rather than the
		// WebView default.
		safetyWebView.setBackgroundColor(Color.parseColor("#F9F9F9"));
		safetyWebView.loadUrl(getString(R.string.html_file_xyntha_isi));		
		xynthaButton.setChecked(true);

	}

	/**
	 * Collapses the parent's navigation menu on every resume. getParent() must be a
	 * NavigationActivity, or this throws.
	 */
	@Override
	public void onResume() {
		super.onResume();
		  ((NavigationActivity)getParent()).collapseMenu(Boolean.FALSE);
	}

}
