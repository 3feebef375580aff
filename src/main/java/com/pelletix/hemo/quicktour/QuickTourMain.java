/*
 * Presents a seven-page swipeable tour in a ViewPager with seven indicator images kept in step
 * with the selected page. Each page change maps its position through
 * TourPageIndicators.indicatorIds to a view id, and updateIndicators lights that indicator and
 * dims its neighbours. The "quicktourcallerid" extra decides which menu item is hidden and what
 * back does. A value of 23 just finishes, while 24 replaces the tour with NavigationActivity.
 */
package com.pelletix.hemo.quicktour;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.NavigationActivity;

import common.BaseActivity;

import tourpages.TourFragmentFive;
import tourpages.TourFragmentFour;
import tourpages.TourFragmentOne;
import tourpages.TourFragmentSeven;
import tourpages.TourFragmentSix;
import tourpages.TourFragmentThree;
import tourpages.TourFragmentTwo;
import tourpages.TourPageIndicators;

import j4.Logger;

public class QuickTourMain extends BaseActivity {

    /**
     * Read from "quicktourcallerid", defaulting to -1. Any value other than 23 or 24 leaves both
     * menu items visible and makes back presses do nothing.
     */
    private int callerId;
    private ImageView indicator1, indicator2, indicator3, indicator4, indicator5, indicator6, indicator7;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_quick_tour_menu, menu);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_tour_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        tvTitle.setText(getString(R.string.title_quick_tour));
        toolbar.findViewById(R.id.hemmobile_icon).setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);

        ViewPager screensPager = (ViewPager) findViewById(R.id.quick_tour_pager);
        // With this behaviour only the page on screen is resumed; neighbouring pages the pager
        // keeps are not.
        screensPager.setAdapter(new TourPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT));

        RelativeLayout pageIndicators = (RelativeLayout) findViewById(R.id.pageIndicators_layout);

        screensPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // Relies on indicatorIds having an entry for each of the seven positions the
                // adapter reports.
                final int viewId = TourPageIndicators.indicatorIds[position];
                updateIndicators(viewId);

            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
        // Must run before the next line, which uses indicator1. The first page is not reported
        // through onPageSelected at start-up, so its indicator is lit by hand.
        initIndicators();
        indicator1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_on));
        callerId = getIntent().getIntExtra("quicktourcallerid", -1);
    }

    private void initIndicators() {
        indicator1 = (ImageView) findViewById(R.id.indicator_1);
        indicator2 = (ImageView) findViewById(R.id.indicator_2);
        indicator3 = (ImageView) findViewById(R.id.indicator_3);
        indicator4 = (ImageView) findViewById(R.id.indicator_4);
        indicator5 = (ImageView) findViewById(R.id.indicator_5);
        indicator6 = (ImageView) findViewById(R.id.indicator_6);
        indicator7 = (ImageView) findViewById(R.id.indicator_7);
    }

    /**
     * Lights the selected indicator and turns off only its immediate neighbours, since swiping
     * moves one page at a time. For example, reaching page 4 lights indicator_4 and dims
     * indicator_3 and indicator_5. An id outside the seven cases changes nothing.
     */
    public void updateIndicators(int id) {
        switch (id) {
            case R.id.indicator_1:
                indicator1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_on));
                indicator2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                break;

            case R.id.indicator_2:
                indicator2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_on));
                indicator1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                indicator3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                break;

            case R.id.indicator_3:
                indicator3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_on));
                indicator2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                indicator4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                break;

            case R.id.indicator_4:
                indicator4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_on));
                indicator3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                indicator5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                break;

            case R.id.indicator_5:
                indicator5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_on));
                indicator4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                indicator6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                break;

            case R.id.indicator_6:
                indicator6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_on));
                indicator5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                indicator7.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                break;

            case R.id.indicator_7:
                indicator7.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_on));
                indicator6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icn_indicator_off));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items go through onBackPressed, so the caller id decides the outcome; the selection
        // is always reported as handled.
        switch (item.getItemId()) {

            case R.id.menu_quicktour_back:

                onBackPressed();
                break;

            case R.id.menu_quicktour_exit:
                onBackPressed();
                break;

        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // Caller 23 hides and disables the exit item, caller 24 hides and disables the back item,
        // and any other caller keeps both.
        if (callerId == 23) {
            item = menu.findItem(R.id.menu_quicktour_exit);
            item.setVisible(false);
            item.setEnabled(false);
        } else if (callerId == 24) {
            item = menu.findItem(R.id.menu_quicktour_back);
            item.setVisible(false);
            item.setEnabled(false);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Caller 23 simply returns to whatever screen opened the tour.
        if (callerId == 23) {

            finish();
        } else if (callerId == 24) { // opened from the quick tour splash screen

            // The tour finishes before NavigationActivity starts, so it does not remain beneath
            // it.
            Intent i = new Intent(this, NavigationActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            finish();
            startActivity(i);
        }

    }

    /**
     * Builds a new fragment for each position it is asked for; FragmentPagerAdapter asks only when
     * it holds no fragment for that position yet. A position outside 0 to 6 logs and returns null.
     */
    private static class TourPagerAdapter extends FragmentPagerAdapter {

        TourPagerAdapter(final FragmentManager fragmentManager, final int behavior) {
            super(fragmentManager, behavior);
        }

        @Override
        public Fragment getItem(final int position) {
            final Fragment fragment;

            switch (position) {
                case 0:
                    fragment = new TourFragmentOne();
                    break;
                case 1:
                    fragment = new TourFragmentTwo();
                    break;
                case 2:
                    fragment = new TourFragmentThree();
                    break;
                case 3:
                    fragment = new TourFragmentFour();
                    break;
                case 4:
                    fragment = new TourFragmentFive();
                    break;
                case 5:
                    fragment = new TourFragmentSix();
                    break;
                case 6:
                    fragment = new TourFragmentSeven();
                    break;
                default:
                    Logger.info("Invalid fragment!");
                    fragment = null;
                    break;
            }

            return fragment;
        }


        @Override
        public int getCount() {
            // Must agree with the seven switch cases above and the seven indicators; a larger
            // count would reach the null default.
            return 7;
        }

    }
}
