/*
 * Shows a set of swipeable feature pages and then sends the user home. onCreate reads a
 * PasscodeSession.SavedFeatureState from the intent, stored under that class's simple name.
 * buildFeatureList adds six pages only when its featureLevel is above 1. Each page becomes a
 * ViewFlipper child and gets a radio button whose id equals its index. onTouchEvent turns
 * horizontal swipes into page moves and radio checks. It shows the done menu item through
 * doneVisible and onPrepareOptionsMenu. The skip button and the done item both save the
 * "new_features_viewed" flag and navigate home.
 */
package com.pelletix.hemo.resources;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.pelletix.hemo.R;

import util.FileUtils;
import helpers.PasscodeSession;

import java.util.ArrayList;

import core.BaseActivity2;

public class NewFeaturesActivity extends BaseActivity2 {



    private ViewFlipper viewFlipper;
    /**
     * Records the X position at ACTION_DOWN so it can be compared with the X position at
     * ACTION_UP.
     */
    private float touchDownX;
    private RadioGroup radioGroup;
    /**
     * Kept so that onTouchEvent can call onPrepareOptionsMenu directly.
     */
    private Menu menu;
    ArrayList<FeatureItem> features = new ArrayList<FeatureItem>();
    /**
     * Read by onPrepareOptionsMenu to show or hide the done item.
     */
    private boolean doneVisible = false;
    private PasscodeSession.SavedFeatureState session;

    /**
     * With no session, or with featureLevel 1 or less, the list stays empty and no pages or radio
     * buttons are built.
     */
    private void buildFeatureList() {
        if (session!=null) {
            if (session.featureLevel > 1) {
                features.add(new FeatureItem(R.drawable.feature_2_0_bodymap, R.string.feature_2_0_bleed_views_text, R.string.userguide1_1));
                features.add(new FeatureItem(R.drawable.feature_2_0_factor_supply, R.string.feature_2_0_factor_supply_text, R.string.userguide2_1));
                features.add(new FeatureItem(R.drawable.feature_2_0_calendar, R.string.feature_2_0_calendar_view_text, R.string.userguide3_1));
                features.add(new FeatureItem(R.drawable.feature_2_0_infusion_site, R.string.feature_2_0_record_infusion_bleed_text, R.string.userguide4_1));
                features.add(new FeatureItem(R.drawable.feature_2_0_export_report, R.string.feature_2_0_export_logging_data_text, R.string.userguide5_1));
                features.add(new FeatureItem(R.drawable.feature_2_0_user_support_webpage, R.string.feature_2_0_user_support_webpage, R.string.userguide6_1));


            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.new_features_layout);
            if (getIntent()!=null) {
                if(getIntent().getSerializableExtra(PasscodeSession.SavedFeatureState.class.getSimpleName())!=null) {
                   session= (PasscodeSession.SavedFeatureState) getIntent().getSerializableExtra(PasscodeSession.SavedFeatureState.class.getSimpleName());

                }
            }

            buildFeatureList();

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
            float density = metrics.density;


            viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper_features);
            radioGroup = (RadioGroup) findViewById(R.id.rg_features);
            // Starts at -1 and is incremented before setId, so the first radio button gets id 0.
            // Each id then matches the page's flipper index, which onTouchEvent relies on when
            // checking id - 1 and id + 1.
            int i = -1;

            for (FeatureItem fi : features) {
                View v = LayoutInflater.from(this).inflate(R.layout.new_features_view, null);
                ((ImageView) v.findViewById(R.id.iv_new_features)).setImageDrawable(getApplicationContext().getDrawable(fi.iconRes));
                TextView tx=((TextView) v.findViewById(R.id.tv_new_features_title));
                // Screens 800 pixels tall or less get a smaller title. The one-argument
                // setTextSize is in sp, so a density of 2.0 gives 20.
                if(metrics.heightPixels<=800){
                    tx.setTextSize(10*density);
                }
                tx.setText(fi.titleText);
                (((TextView) v.findViewById(R.id.tv_new_features_desc))).setText(fi.descText);
                viewFlipper.addView(v);
                View radioButton = LayoutInflater.from(this).inflate(R.layout.new_featured_radio_button, null);
                i++;
                radioButton.setId(i);
                radioGroup.addView(radioButton);
            }
            // The first button is checked only when there are pages, so check(0) never targets a
            // missing id.
            if (features.size() > 0) {
                radioGroup.check(0);
            }
            findViewById(R.id.skip_features).setOnClickListener((v) -> {
                PasscodeSession.saveFlag("new_features_viewed", Boolean.TRUE);
                PasscodeSession.navigateHome(this);
            });
        } catch (Exception e) {
            FileUtils.logError(e, NewFeaturesActivity.class.getSimpleName());
            Toast.makeText(this, R.string.PrescriptionProgActivity_toast, Toast.LENGTH_LONG).show();
            finish();
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.features_menu, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public void onDestroy() {

        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent openPage;
        switch (item.getItemId()) {

            case R.id.menusafetyinfo:

                openPage = new Intent(this, SafetyInfo.class);
                openPage.putExtra("showActionBar", true);

                startActivity(openPage);
                break;
            case R.id.menuterms:
                openPage = new Intent(this, TermsAndConditions.class);
                startActivity(openPage);
                break;
            case R.id.menufeaturesdone:
                PasscodeSession.saveFlag("new_features_viewed", Boolean.TRUE);

                PasscodeSession.navigateHome(this);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Safety info and terms are always hidden here. The done item follows doneVisible.
        menu.findItem(R.id.menusafetyinfo).setVisible(false);
        menu.findItem(R.id.menuterms).setVisible(false);
        menu.findItem(R.id.menufeaturesdone).setVisible(doneVisible);
        this.menu = menu;
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {

        // This is read before the page changes, so it is the index of the page shown before the
        // swipe.
        int id = radioGroup.getCheckedRadioButtonId();
        try {
            switch (touchevent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = touchevent.getX();
                    break;

                case MotionEvent.ACTION_UP:
                    float currentX = touchevent.getX();
                    int currentScreen = viewFlipper.getDisplayedChild();


                    // A finger moving right goes back one page and hides the done item. On the
                    // first page it only hides the item.
                    if (touchDownX < currentX) {
                        doneVisible = false;
                        onPrepareOptionsMenu(menu);
                        if (currentScreen == 0)
                            break;
                        viewFlipper.setInAnimation(this, R.anim.in_from_left);
                        viewFlipper.setOutAnimation(this, R.anim.out_to_right);
                        viewFlipper.showPrevious();
                        radioGroup.check(id - 1);
                    }
                    if (touchDownX > currentX) {

                        // the "done" item appears when swiping onto the last page
                        if (currentScreen == viewFlipper.getChildCount() - 2) {
                            doneVisible = true;
                            onPrepareOptionsMenu(menu);

                        }
                        if (currentScreen == viewFlipper.getChildCount() - 1)
                            break;
                        viewFlipper.setInAnimation(this, R.anim.in_from_right);
                        viewFlipper.setOutAnimation(this, R.anim.out_to_left);
                        viewFlipper.showNext();
                        radioGroup.check(id + 1);

                    }
                    break;
            }
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.PrescriptionProgActivity_toast, Toast.LENGTH_LONG).show();
            finish();
        }


        // Returns false even when the event was handled.
        return false;
    }

    /**
     * An inner, non-static class, because its constructor resolves both string ids through the
     * activity's getResources() when the item is created.
     */
    class FeatureItem {
        private int iconRes;
        private String titleText;
        private  String descText;

        public FeatureItem(int drawable, int title, int desc) {
            iconRes=drawable;
            titleText=getResources().getString(title);
            descText=getResources().getString(desc);
        }
    }

}
