/*
 * Shows the terms and privacy pages in a WebView and lets the user agree or disagree, each through
 * a confirmation dialog. The "agevalidation" extra picks the layout. When that extra is
 * "showchkbox", Agree stays disabled until a checkbox is ticked while a network is available.
 * Confirming agreement records first-launch values in the "prefs" preferences when they are
 * missing. It then routes to GoogleFitInfoScreen, NavigationActivity, a result for the caller or
 * ProfileStartUp, depending on the intent extras and the stored caregiver flag. Links tapped
 * inside the pages are handed by TermsWebViewClient to dialer, browser or mail apps instead of
 * loading in place.
 */
package com.pelletix.hemo.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.pelletix.hemo.R;

import j4.Logger;

import common.AlertDialogFragment;
import core.SessionManager;
import core.BaseActivity2;

/**
 * Accept or Reject the Terms and conditions.
 */
public class TermsandConditions extends BaseActivity2 implements  AlertDialogFragment.DialogCallback{
    /**
     * The WebView that shows the terms or privacy page; the tab click handlers swap its URL.
     */
    private WebView webView;
    private RadioButton termsTab, privacyTab;
	
	/**
	 * When true, agreeing or disagreeing is reported back to the caller through setResult instead
	 * of opening another screen.
	 */
	private boolean switchUserFlow = false;
	private Button agreeButton;
	private Button disagreeButton;
	/**
	 * Starts empty so the equals checks in onCreate work when the extra is absent; an empty value
	 * matches neither "showagree" nor "showchkbox".
	 */
	private String ageValidation = "";
	
	/**
	 * Callback for the AlertDialogFragment alerts shown here; their OK result needs no action.
	 */
	@Override
	public void onDialogResult(String action) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if(extras.getString("agevalidation") != null){
		ageValidation = extras.getString("agevalidation");
		}
		// A missing extra yields false, which is also getBooleanExtra's default.
		switchUserFlow = getIntent().hasExtra("switch_user_flow") ?  getIntent().getBooleanExtra("switch_user_flow", false) : false;
			// Only "showagree" selects the layout without a checkbox; every other value, including
			// the empty default, inflates the layout with the checkbox.
			if(ageValidation.equals("showagree")){
				setContentView(R.layout.termsconditions_wo_chkbox);
			}else{
				setContentView(R.layout.termsconditions);
				 }
				//sets the title and uses the toolbar as the action bar
	        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	        TextView tvTitle = (TextView) toolbar.findViewById(R.id.txt_title);
	        tvTitle.setText(getString(R.string.title_terms_and_condition));
	        setSupportActionBar(toolbar);


        WebView myWebView = (WebView) findViewById(R.id.wv_terms_text);
        myWebView.setWebViewClient(new TermsWebViewClient());

        termsTab = (RadioButton) findViewById(R.id.rb_terms_logging);
        privacyTab = (RadioButton) findViewById(R.id.rb_privacy_logging);

        webView = (WebView) findViewById(R.id.wv_terms_text);
        // Script is enabled for the loaded pages; the custom client below decides which link URLs
        // leave the WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new TermsWebViewClient());
        webView.loadUrl(getString(R.string.html_file_menuterms));

        // The terms tab starts checked to match the terms page loaded just above.
        termsTab.setChecked(true);
      
        agreeButton = (Button) findViewById(R.id.btn_agree);
		// Only in "showchkbox" mode does Agree start disabled, and then only the checkbox listener
		// can enable it; in every other mode it is usable at once.
		if(ageValidation.equals("showchkbox")){
			agreeButton.setEnabled(false);
		}
		disagreeButton = (Button) findViewById(R.id.btn_disagree);
		final CheckBox checkBox = (CheckBox) findViewById(R.id.chkbox_termsandconditions);
		

		disagreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleDisagreeClick(TermsandConditions.this);
			}
		});
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleAgreeClick(TermsandConditions.this);
			}
		});


		// findViewById gives null when the inflated layout has no checkbox, so the listener is
		// attached only when one exists.
		if(checkBox != null){
			 checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if (isChecked) {
							// Ticking without a network unticks the box again; that re-enters this
							// listener with isChecked false, so the else branch disables and greys
							// Agree before the alert shows.
							if (!isNetworkAvailable(TermsandConditions.this))
							{
								checkBox.setChecked(false);
								FragmentManager fm = getSupportFragmentManager();
								AlertDialogFragment.newInstance(TermsandConditions.this, getString(R.string.application_title),
										getString(R.string.network_unavailable),
										getString(R.string.ok)).show(fm, "NoInterNetAlert");
							} else {
								agreeButton.setEnabled(true);
								agreeButton.setClickable(true);
								agreeButton.setBackgroundColor(getResources().getColor(R.color.pfzier_blue));
								disagreeButton.setEnabled(true);
							}
				} else{
					// Unticking disables and greys Agree, while Disagree stays enabled and
					// coloured.
					agreeButton.setEnabled(false);
					agreeButton.setClickable(false);
					agreeButton.setBackgroundColor(getResources().getColor(R.color.disabled_grey));
					disagreeButton.setEnabled(true);
					disagreeButton.setBackgroundColor(getResources().getColor(R.color.pfzier_blue));
				}
			}
			});
			}
	}

	/**
	 * Checks if the network is connected or connecting.
	 */
	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null, which counts as unavailable; a connecting network counts
		// as available.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}

    public void clickPrivacy(View view) {
		// The privacy page loads only when a network is present; otherwise the alert shows and the
		// tab highlight and page stay unchanged.
		if(!isNetworkAvailable(this)) {
			FragmentManager fm = getSupportFragmentManager();
			AlertDialogFragment.newInstance(this, getString(R.string.application_title),
					getString(R.string.network_unavailable),
					getString(R.string.ok)).show(fm, "NoInterNetAlert");
		}else{
			privacyTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected_focused_hemmobile));
			termsTab.setBackgroundColor(getResources().getColor(R.color.white));
			webView.loadUrl(getString(R.string.html_file_menuprivacy));
		}
    }

    /**
     * Unlike clickPrivacy there is no network check here; a failed load surfaces through
     * TermsWebViewClient.onReceivedError instead.
     */
    public void clickTerms(View view) {
		termsTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_selected_focused_hemmobile));
		privacyTab.setBackgroundColor(getResources().getColor(R.color.white));
		webView.loadUrl(getString(R.string.html_file_menuterms));
    }

	/**
	 * Static entry points that let the anonymous click listeners reach the private dialog methods.
	 */
	static void handleAgreeClick(TermsandConditions termsandConditions){
		termsandConditions.showAgreeDialog();
	}
	static void handleDisagreeClick(TermsandConditions termsandConditions){
		termsandConditions.showDisagreeDialog();
	}

	private void showAgreeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TermsandConditions.this);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// On OK the route is chosen in this order: updated and not caregiver goes to
		// GoogleFitInfoScreen; updated and caregiver goes to NavigationActivity; not updated with
		// switchUserFlow returns a result; otherwise ProfileStartUp. For example, isAppUpdated
		// true with isCaregiver true takes the NavigationActivity branch.
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				boolean isAppUpdated = getIntent().getBooleanExtra("isAppUpdated", false);
				boolean checkForFitIntegration = false;
				SharedPreferences preferences = getSharedPreferences("prefs", 0);
				SharedPreferences.Editor editor;
				String firstLaunched = preferences.getString("isFirstLaunch", null);
				boolean isCaregiver = preferences.getBoolean("isCaregiver", false);
				// Both branches leave checkForFitIntegration equal to the stored caregiver flag.
				if(isCaregiver == false){
					checkForFitIntegration = false;
				}else{
					checkForFitIntegration = isCaregiver;
				}
				if(isAppUpdated && !checkForFitIntegration){
					// First-launch values are written only while "isFirstLaunch" is absent. That
					// sets "Done", the start timestamp and a session_count of 100, and marks
					// OptionalSettings.launchNavigation true; any later acceptance sets it false.
					if (firstLaunched == null) {
						long appStartTimeStamp = SessionManager.now();
						Logger.info("App Start time and date : "+appStartTimeStamp);
						editor = preferences.edit();
						editor.putString("isFirstLaunch", "Done");
						editor.putLong("appStartDateTime", appStartTimeStamp);
						editor.putInt("session_count",100);
						editor.apply();
						OptionalSettings.launchNavigation = true;
					} else {
						OptionalSettings.launchNavigation = false;
					}
					Intent intent = new Intent(TermsandConditions.this,GoogleFitInfoScreen.class);
					intent.putExtra("isAppUpdated", true);
					startActivity(intent);
				}else if(isAppUpdated){
					if (firstLaunched == null) {
						long appStartTimeStamp = SessionManager.now();
						Logger.info("App Start time and date : "+appStartTimeStamp);
						editor = preferences.edit();
						editor.putString("isFirstLaunch", "Done");
						editor.putLong("appStartDateTime", appStartTimeStamp);
						editor.putInt("session_count",100);
						editor.apply();
						OptionalSettings.launchNavigation = true;
					} else {
						OptionalSettings.launchNavigation = false;
					}
					Intent intent = new Intent(TermsandConditions.this,NavigationActivity.class);
					intent.putExtra("isAppUpdated", true);
					intent.putExtra("Callfrom","");
					startActivity(intent);
				}else if (switchUserFlow) {
					// In the switch-user flow no screen is started; the caller receives
					// EULA_aggreed true with RESULT_OK.
					Intent intent = new Intent();
					intent.putExtra("EULA_aggreed", true);
					setResult(RESULT_OK, intent);
				} else {
					Intent launchIntent = new Intent(TermsandConditions.this,
							ProfileStartUp.class);
					startActivity(launchIntent);
				}
				// Runs after every branch, so the terms screen always closes once agreement is
				// confirmed.
				finish();

			}
		});
		builder.setMessage(R.string.termsandconditionsubdialogmessage).setTitle( R.string.termsandconditionsubdialogtitle);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showDisagreeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TermsandConditions.this);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Outside the switch-user flow, disagreeing only dismisses the dialog and leaves
				// the user on this screen; inside it, the caller gets EULA_aggreed false.
				if (switchUserFlow) {
					Intent intent = new Intent();
					intent.putExtra("EULA_aggreed", false);
					setResult(RESULT_OK, intent);
					finish();
				}

			}
		});
		builder.setMessage(R.string.termsandconditiondialogmessage).setTitle(R.string.termsandconditiondialog_title);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

    private class TermsWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request,
                                    WebResourceError error) {
            // Any failed load reported by the WebView raises the same network-unavailable alert,
            // tagged "URLError".
            super.onReceivedError(view, request, error);
			FragmentManager fm = getSupportFragmentManager();
			AlertDialogFragment.newInstance(TermsandConditions.this, getString(R.string.application_title),
					getString(R.string.network_unavailable),
					getString(R.string.ok)).show(fm, "URLError");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The four characters "tel:" are stripped and keypad letters become digits, so
            // "tel:1-800-FLOWERS" dials "1-800-3569377". The dialer opens without placing the
            // call.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + PhoneNumberUtils.convertKeypadLettersToDigits(url.substring(4, url.length()))));

                startActivity(intent);
                return true;
            } else if (url.contains("www.")) {
                url = url.replace("file:///android_asset", "http:/");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent i = new Intent(Intent.ACTION_SEND);
                // The seven characters "mailto:" are stripped to leave the recipient; the subject
                // and body are fixed placeholder text.
                String emailAddr = url.substring(7, url.length());
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddr});
                i.putExtra(Intent.EXTRA_SUBJECT, "subject");
                i.putExtra(Intent.EXTRA_TEXT, "message");
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, "Sending e-mail"));
                return true;
            } else if (url.startsWith("https")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }else {
                return false;
            }
        }
    }

}
