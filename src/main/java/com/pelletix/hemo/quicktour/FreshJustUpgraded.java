/*
 * Shows a quick-tour prompt dialog whose content depends on the "isFirstInstall" extra, and closes
 * this activity whenever the dialog is dismissed. skipTourHandle handles the skip and take-tour
 * buttons and records the choice as "hasSkipped" in the "SkippedTour" preferences. Skipping just
 * finishes. Taking the tour commits false and starts QuickTourSplashActivity as the root of a
 * fresh task.
 */
package com.pelletix.hemo.quicktour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.pelletix.hemo.R;

public class FreshJustUpgraded extends Activity implements DialogInterface.OnShowListener {


	@Override
	public void onBackPressed() {
		// Back closes the activity directly, with the dialog attached to it.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quicktour_overlay_dialog);
		int resourceLayoutId;

		// A missing extra counts as an upgrade and selects the upgrade layout.
		final boolean isFirstInstall = getIntent().getBooleanExtra("isFirstInstall", false);

		if (isFirstInstall) {
			resourceLayoutId = R.layout.quick_tour_dialogboxlayout_profile;
		} else {
			resourceLayoutId = R.layout.quicktour_dialogboxlayout_upgrade;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(LayoutInflater.from(this).inflate(resourceLayoutId, null));
		final AlertDialog dialog = builder.create();

		// Dismissing the dialog finishes the activity so the bare overlay layout is not left on
		// screen.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				FreshJustUpgraded.this.finish();
			}
		});

		dialog.setOnShowListener(this);
		dialog.show();
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		final AlertDialog dialog = (AlertDialog) dialogInterface;
		// The dialog is also made non-cancelable here.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.pfzier_blue));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.pfizer_background_grey));
		dialog.setCancelable(false);
	}

	public void skipTourHandle(View view) {
		SharedPreferences.Editor sharedPref;
		switch (view.getId()) {
		case R.id.skiptour_btn:


			// apply writes asynchronously, which is enough because this path only finishes the
			// activity.
			sharedPref = getSharedPreferences("SkippedTour", Activity.MODE_PRIVATE).edit();
			sharedPref.putBoolean("hasSkipped", true);
			sharedPref.apply();
			finish();
			break;

		case R.id.taketour_btn:
			Intent intent = new Intent(this, QuickTourSplashActivity.class);

			sharedPref = getSharedPreferences("SkippedTour", Activity.MODE_PRIVATE).edit();
			sharedPref.putBoolean("hasSkipped", false);
			// commit writes synchronously, so the value is stored before the cleared task below
			// replaces this activity.
			sharedPref.commit();

			// CLEAR_TASK removes this activity along with the rest of the task, so no finish call
			// is needed on this path.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);

			break;
		}

	}

}
