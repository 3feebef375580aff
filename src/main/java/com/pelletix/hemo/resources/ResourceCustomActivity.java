/*
 * Shows a resources menu whose rows are made visible according to a string-array resource, and
 * wires each row to open a screen, a web page or a call dialog. onCreate looks up every row view
 * first, then binds all click handlers, then walks the array and reveals the matching rows, so the
 * views must exist before either later step. The click handlers share the activity's intent field,
 * and each logs an event before navigating, except the health disclaimer row. The activity expects
 * to be hosted inside a NavigationActivity, whose menu it collapses every time it resumes.
 */
package com.pelletix.hemo.resources;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.NavigationActivity;
import com.pelletix.hemo.quicktour.QuickTourMain;
import com.pelletix.hemo.utility.PermissionUtils;

import common.BaseActivity;
import androidx.core.text.HtmlCompat;
import util.FileUtils;

public class ResourceCustomActivity extends BaseActivity {

	RelativeLayout termsLayout;
	RelativeLayout privacyLayout;
	RelativeLayout trialLayout;
	RelativeLayout savingsLayout;
	RelativeLayout rxPathwaysLayout;
	RelativeLayout hemophiliaHotlineLayout;
	RelativeLayout pfizerConnectLayout;
	RelativeLayout quickTourLayout;
	RelativeLayout joinVillageLayout;
	RelativeLayout htcLocatorLayout;
	RelativeLayout healthDisclaimerLayout;
	RelativeLayout webSupportLayout;
	TextView footerText;
	RelativeLayout medicalContactsLayout;
	/**
	 * Shared by the navigation handlers; each click overwrites it before starting the target, so
	 * it only ever holds the most recently built intent.
	 */
	Intent intent;
	private boolean callRequested;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_item_row_new);
		// HtmlCompat.fromHtml with flag 0 (legacy mode) parses the sup and small tags, so the
		// dagger is drawn as a small superscript before the footer text.
		footerText = (TextView) findViewById(R.id.txtTitleFooter_factor_saving);
		footerText.setText(HtmlCompat
				.fromHtml("<sup><small>\u2020</small></sup>Terms and Conditions apply.",0));
		quickTourLayout = (RelativeLayout) findViewById(R.id.rl_res_quick_tour);
		medicalContactsLayout = (RelativeLayout) findViewById(R.id.rl_res_medical_contacts);
		joinVillageLayout = (RelativeLayout) findViewById(R.id.rl_res_join_village);
		htcLocatorLayout = (RelativeLayout) findViewById(R.id.rl_res_htc);
		trialLayout = (RelativeLayout) findViewById(R.id.rl_res_trial);
		savingsLayout = (RelativeLayout) findViewById(R.id.rl_res_saving);
		rxPathwaysLayout = (RelativeLayout) findViewById(R.id.rl_res_rx_pathways);
		pfizerConnectLayout = (RelativeLayout) findViewById(R.id.rl_res_pfizer_connect);
		hemophiliaHotlineLayout = (RelativeLayout) findViewById(R.id.rl_res_hemo_hotline);
		termsLayout = (RelativeLayout) findViewById(R.id.rl_res_terms);
		privacyLayout = (RelativeLayout) findViewById(R.id.rl_res_privacy);
		healthDisclaimerLayout = (RelativeLayout) findViewById(R.id.rl_res_health);
		webSupportLayout = (RelativeLayout) findViewById(R.id.rl_res_web_support);

		// Must run after every findViewById above, because any row still null at this point would
		// throw when its listener is set.
		bindClickListeners();
		
		// The array decides which rows are shown, so rows can be added or removed by editing the
		// resource without touching this code.
		String[] resources = getResources().getStringArray(R.array.resources_array);
		for(String resource : resources){
			RelativeLayout layout = null;
			// Entries are lowercased before matching, so the array may use any capitalisation but
			// these labels must stay lowercase; for example "Quick Tour" becomes "quick tour" and
			// reveals the quick tour row. Apart from case the text must match exactly, including
			// the trailing asterisk on the trial entry.
			switch(resource.toLowerCase()){
			case "quick tour":
				 layout = quickTourLayout;
				 break;
			case "medical contacts":
				 layout = medicalContactsLayout;
				 break;
			case "join hemophilia village":
				 layout = joinVillageLayout;
				 break;
			case "htc/local chapter locator":
				 layout = htcLocatorLayout;
				 break;
			case "trial prescription program*":
				 layout = trialLayout;
				 break;
			case "pfizer factor savings card":
				 layout = savingsLayout;
				 break;
			case "pfizer rxpathways":
				 // this entry is hidden even when listed
				 rxPathwaysLayout.setVisibility(View.GONE);
				 // continue skips the VISIBLE step below, which would otherwise undo the GONE just
				 // set.
				 continue;
			case "pfizer hemophilia hotline":
				 // this entry is hidden even when listed
				 hemophiliaHotlineLayout.setVisibility(View.GONE);
				 continue;
			case "pfizer connect":
				 layout = pfizerConnectLayout;
				 break;
			case "terms of use":
				 layout = termsLayout;
				 break;
			case "privacy":
				 layout = privacyLayout;
				 break;
			case "user web support":
				 layout = webSupportLayout;
				 break;
			case "health information disclaimer":
				 layout = healthDisclaimerLayout;
				 break;
			}
			
			// An entry that matches no case leaves layout null and is ignored. A row never named
			// keeps the visibility given by the layout file, and a duplicate entry just sets
			// VISIBLE again.
			if(layout!=null)
				layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Attaches one click handler per row. Each call replaces any earlier listener on that row, so
	 * calling the method again does not stack handlers.
	 */
	public void bindClickListeners() {
		quickTourLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View quickTour) {

				FileUtils.logEvent("User's Guide");

				intent = new Intent(ResourceCustomActivity.this,	QuickTourMain.class);
				intent.putExtra("quicktourcallerid", 23);
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target forward,
				// clearing the activities above it, rather than stacking another copy; every
				// handler here uses the same flag.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		medicalContactsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View medicalContacts) {

				FileUtils.logEvent("Medical Contacts");

				intent = new Intent(ResourceCustomActivity.this,
						MedicalContacts.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		joinVillageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View join) {

				FileUtils.logEvent("Join Hemophilia Village");

				// Reads the opt-in status from the private hemoConfig preferences. Only the value
				// 1 opens Visithaemovillage; any other value, including the default 0 when the key
				// is missing, opens JoinHemophiliaVillage.
				if (getSharedPreferences("hemoConfig", MODE_PRIVATE)
						.getInt("optinpagestatus", 0) == 1) {
					intent = new Intent(ResourceCustomActivity.this,
							Visithaemovillage.class);
				} else {
					intent = new Intent(ResourceCustomActivity.this,
							JoinHemophiliaVillage.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		htcLocatorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View htcLocator) {

				FileUtils.logEvent("HTC/Local Chapter Locator");

				intent = new Intent(ResourceCustomActivity.this,
						HTCLocationActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		trialLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View trial) {

				FileUtils.logEvent("Trial Prescription Program");

				intent = new Intent(ResourceCustomActivity.this,
						PrescriptionProgActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		savingsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View savings) {

				FileUtils.logEvent("Acme Factor Savings Card");

				intent = new Intent(ResourceCustomActivity.this,
						SavingsCardActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		rxPathwaysLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View rxPathways) {

				FileUtils.logEvent("Acme RSVP Program");

				intent = new Intent(ResourceCustomActivity.this,
						RSVPProgram.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		hemophiliaHotlineLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View hemophilia) {

				FileUtils.logEvent("Acme's Hemophilia Hotline");

				// A confirmation dialog sits between the tap and the call, because ACTION_CALL
				// dials at once without any system prompt.
				AlertDialog.Builder alert = new AlertDialog.Builder(
						ResourceCustomActivity.this);
				alert.setTitle(R.string.hemophilia_hotline);
				alert.setMessage(R.string.Hemophillia_hotline_text);
				alert.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// AlertDialog dismisses itself when a button is pressed, so cancel
								// only has to return.
								return;
							}
						});
				alert.setPositiveButton(R.string.call,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Before API 23 the permission is granted at install time, so only
								// newer devices need the runtime check.
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
									// Without CALL_PHONE the user only sees a settings
									// message and no call starts; nothing here requests the
									// permission.
									if (checkSelfPermission(Manifest.permission.CALL_PHONE)
											!= PackageManager.PERMISSION_GRANTED) {
										PermissionUtils
												.showMessageDialog(ResourceCustomActivity.this,HtmlCompat
														.fromHtml(getString(R.string.read_phone_setting_msg),0), null,
														false, false, true);
										return;
									} else {
										callRequested = true;
										Intent callIntent = new Intent(
												Intent.ACTION_CALL);
										// The number comes from a string resource with the tel:
										// scheme prefixed.
										callIntent.setData(Uri.parse("tel:"
												+ getString(R.string.phone_number_pfizer_connect)));
										startActivity(callIntent);
									}
								} else {
									callRequested = true;
									Intent callIntent = new Intent(
											Intent.ACTION_CALL);
									callIntent.setData(Uri.parse("tel:"
											+ getString(R.string.phone_number_pfizer_connect)));
									startActivity(callIntent);

								}
							}
						});
				alert.show();

			}
		});

		pfizerConnectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View pfizer) {

				FileUtils.logEvent("Acme Connect");

				// Same confirm-then-call flow as the hotline dialog, with its own title and
				// message.
				AlertDialog.Builder alert = new AlertDialog.Builder(
						ResourceCustomActivity.this);
				alert.setTitle(R.string.pfizer_connect_dialog_title);
				alert.setMessage(R.string.pfizer_connect_dialog_msg);
				alert.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								return;
							}
						});
				alert.setPositiveButton(R.string.call,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
									if (checkSelfPermission(Manifest.permission.CALL_PHONE)
											!= PackageManager.PERMISSION_GRANTED) {
										PermissionUtils
												.showMessageDialog(ResourceCustomActivity.this,
														HtmlCompat.fromHtml(getString(R.string.read_phone_setting_msg),0), null,
														false, false, true);
										return;
									} else {
										callRequested = true;
										Intent callIntent = new Intent(
												Intent.ACTION_CALL);
										callIntent.setData(Uri.parse("tel:"
												+ getString(R.string.phone_number_pfizer_connect)));
										startActivity(callIntent);
									}
								} else {
									callRequested = true;
									Intent callIntent = new Intent(
											Intent.ACTION_CALL);
									callIntent.setData(Uri.parse("tel:"
											+ getString(R.string.phone_number_pfizer_connect)));
									startActivity(callIntent);

								}

							}
						});
				alert.show();

			}
		});

		termsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View terms) {

				FileUtils.logEvent("Terms Of Use");

				intent = new Intent(ResourceCustomActivity.this,
						TermsPrivacyActivity.class);
				// The terms row and the privacy row open the same activity; this boolean extra is
				// the only difference, true for terms and false for privacy.
				intent.putExtra("DisplayTerms", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		privacyLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View privacy) {

				FileUtils.logEvent("Privacy");

				intent = new Intent(ResourceCustomActivity.this,
						TermsPrivacyActivity.class);
				intent.putExtra("DisplayTerms", false);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		webSupportLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View webSupport) {

				FileUtils.logEvent("User Support Web Page");

				// ACTION_VIEW hands the URL to whatever app handles it. If no app does,
				// startActivity throws ActivityNotFoundException, and nothing here catches it.
				Uri userSupport = Uri
						.parse("http://www.patient-portal.example/resources");
				Intent supportIntent = new Intent(Intent.ACTION_VIEW,
						userSupport);
				supportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(supportIntent);

			}
		});

		healthDisclaimerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View health) {

				// Unlike every other row, this one navigates without logging an event.
				intent = new Intent(ResourceCustomActivity.this,
						HealthDisclaimerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});
	}
	
	/**
	 * getParent() must be a NavigationActivity: when the activity is launched on its own it
	 * returns null, and any other parent fails the cast.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((NavigationActivity)getParent()).collapseMenu(Boolean.FALSE);
		
	}

}
