/*
 * Full-screen ad screen that loads the url extra in a WebView and styles the background, banner
 * and skip button from AdResources. It returns to NavigationActivity after 30 seconds, or earlier
 * when skip is tapped. Both exits clear the session's current ad first. The page can stop the
 * countdown by navigating to a custom stopAdCounter link, which the WebView client intercepts.
 * initViews must run after setContentView because it looks up the views and starts the timer.
 */
package com.pelletix.hemo.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelletix.hemo.R;

import j4.AdResources;
import helpers.AppInitializer;
import j4.Logger;

import core.BaseActivity2;
import core.SessionManager;

public class AdActivity extends BaseActivity2 implements View.OnClickListener{

		private CountDownTimer adTimer;
		private WebView webView;
		private ImageView adBannerImage;
		private ImageButton skipButton;
		private LinearLayout adParentLayout;

		private void initViews(){
			getSupportActionBar().hide();
			webView = (WebView) findViewById(R.id.webView1);
			adBannerImage = (ImageView) findViewById(R.id.ad_banner_image);
			adParentLayout = (LinearLayout) findViewById(R.id.adParentLayoutChild);
			skipButton = (ImageButton) findViewById(R.id.ad_skip_image);

			// 30-second countdown with 1-second ticks; only onFinish does anything.
			adTimer = new CountDownTimer(30000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					Logger.i("Timer onFinish() called");
					SessionManager.getInstance().setCurrentAd(null);
					Intent navigationIntent = new Intent(AdActivity.this, NavigationActivity.class);
					AdActivity.this.finish();
					startActivity(navigationIntent);
				}
			};

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setSupportZoom(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			webView.setInitialScale(1);

			// The stopAdCounter link cancels the timer, so the screen stays open until the user
			// leaves it; returning true means the WebView does no default handling for any URL.
			webView.setWebViewClient(new WebViewClient(){
				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
 					Logger.i("shouldOverrideUrlLoading() url to load in webview: " + url);
					if("hemophiliatracker://stopAdCounter".equalsIgnoreCase(url)){
						adTimer.cancel();
						AppInitializer.onAdCounterStopped();
					}else{
						// Other URLs load in this same WebView rather than in an external app.
						view.loadUrl(url);
					}
		            return true;
		        }
			});
			skipButton.setOnClickListener(this);
			adTimer.start();
		}

		@Override
		public void onBackPressed(){
			// Back walks the WebView history first and leaves the screen only when there is no
			// page to go back to.
			if(webView.canGoBack()){
				webView.goBack();
			}else{
				super.onBackPressed();
			}
		}

	@Override
	public void onClick(View v) {
		if(v.equals(skipButton)){
			adTimer.cancel();
			SessionManager.getInstance().setCurrentAd(null);
			Intent navigationIntent = new Intent(AdActivity.this,NavigationActivity.class);
			startActivity(navigationIntent);
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		// A countdown left running would open the navigation screen from this closed screen.
		adTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.ad_webview);
			initViews();

		Bundle extras = getIntent().getExtras();
		// Without a url extra nothing is loaded, but the timer started in initViews still runs.
		if(extras != null && extras.containsKey("url")) {
			String url = extras.getString("url");

			// The background is chosen from the URL, while the banner and skip images are fixed
			// resources.
			adParentLayout.setBackgroundDrawable(getResources().getDrawable(AdResources.getBackground(url)));
			adBannerImage.setImageDrawable(getResources().getDrawable(AdResources.bannerImage));
			skipButton.setImageDrawable(getResources().getDrawable(AdResources.skipImage));

			webView.loadUrl(url);
			AppInitializer.onAdLoaded();
	}

	}

}
