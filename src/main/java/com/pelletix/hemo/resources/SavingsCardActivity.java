/*
 * Shows a savings-card screen: a toolbar title, an HTML-formatted line of text, terms loaded from
 * an HTML file into a WebView, and a button that asks for confirmation before leaving the app for
 * an external web page. If any step of building the screen throws, the error is logged, a short
 * toast appears and the activity finishes. The options menu opens the terms or safety-info screens
 * on top of this one.
 */
package com.pelletix.hemo.resources;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;

import core.BaseActivity2;
import androidx.core.text.HtmlCompat;
import util.CrashLogger;

public class SavingsCardActivity extends BaseActivity2 {
	TextView secondLineText;
	WebView termsWebView;
	Button continueButton;

	/**
	 * Static entry point that only forwards to the private dialog method of the given instance.
	 */
	static void showLeavingDialogFor(SavingsCardActivity activity) {
		activity.showLeavingDialog();
	}


	private void showLeavingDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.On_leaving_app_toast);
		// The button with the cancel label is the positive button and only dismisses the dialog;
		// the continue label is on the negative button, which is the one that leaves the app.
		builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setNegativeButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Sets the shared static HemMobile.errorCount to 1 before handing off to the
				// browser.
				HemMobile.errorCount = 1;
				Uri weburi = Uri.parse("https://www.patient-portal.example/financial-support");
				Intent myIntent = new Intent(Intent.ACTION_VIEW, weburi);
				startActivity(myIntent);
			}
		});
		builder.create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



		// Everything from inflating the layout to wiring the listener sits inside the try. A null
		// view from findViewById or a failed resource lookup therefore ends in the catch instead
		// of crashing.
		try {
			setContentView(R.layout.savings_card);
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			TextView textView = (TextView) toolbar.findViewById(R.id.txt_title);
			textView.setText(getString(R.string.title_savings_card));
			setToolbar(toolbar);
			secondLineText = (TextView) findViewById(R.id.savings_card_textview);
			termsWebView = (WebView) findViewById(R.id.pfizer_trial_textview_terms_and_conditions);

			secondLineText.setText(HtmlCompat
					.fromHtml(getString(R.string.savingcard_secondline),0));
			termsWebView.setScrollbarFadingEnabled(false);
			termsWebView.loadUrl(getString(R.string.html_file_factor_saving_offer_terms));

			continueButton = (Button) findViewById(R.id.button1);
			continueButton.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					showLeavingDialogFor(SavingsCardActivity.this);
				}

			});
		} catch (Exception e) {
			CrashLogger.logException(e, SavingsCardActivity.class.getSimpleName());
			Toast.makeText(getApplicationContext(), R.string.PrescriptionProgActivity_toast,
					Toast.LENGTH_SHORT).show();
			// Closes the half-built screen so the user returns to the previous one.
			finish();
		}
	}

	/*
	 * Defines options menu when it loads for first
	 * time(non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {
			case R.id.menuterms:
				intent = new Intent(this, TermsAndConditions.class);
				// Unlike SafetyInfo's menu, this one leaves the current screen on the back stack.
				startActivity(intent);
				break;
			case R.id.menusafetyinfo:
				intent = new Intent(this, SafetyInfo.class);
				intent.putExtra("showActionBar", true);

				startActivity(intent);

				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onDestroy() {
		// System.gc() is only a request to the runtime, and collection is not guaranteed.
		System.gc();
		super.onDestroy();
	}
}
