/*
 * Splash screen ahead of the quick tour that offers to continue to QuickTourMain or exit to
 * NavigationActivity. If neither is tapped, a one-shot Timer task opens the tour after ten
 * seconds. Both tap handlers cancel that task first so the tour is not started a second time. The
 * tour is opened with caller id 24, so its back action leads to NavigationActivity.
 */
package com.pelletix.hemo.quicktour;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelletix.hemo.R;
import com.pelletix.hemo.profile.NavigationActivity;

import java.util.Timer;
import java.util.TimerTask;

public class QuickTourSplashActivity extends Activity {

    private Button continueButton;
    private TextView exitText;
    private TimerTask autoAdvanceTask;

    /**
     * Static entry points used by the click listeners and by the timer task to reach the private
     * navigation methods.
     */
    static void continueToQuickTour(QuickTourSplashActivity quickTourSplashActivity) {
        quickTourSplashActivity.goToQuickTour();
    }

    static void exitToNavigation(QuickTourSplashActivity quickTourSplashActivity) {
        quickTourSplashActivity.goToNavigation();
    }

    private void goToNavigation() {
        Intent intent = new Intent(this, NavigationActivity.class);
        // This activity finishes before NavigationActivity is started, so the splash is not left
        // behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        finish();
        startActivity(intent);
    }

    private void goToQuickTour() {
        Intent intent = new Intent(getApplicationContext(), QuickTourMain.class);
        // Caller id 24 makes QuickTourMain hide its back item and send back presses to
        // NavigationActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("quicktourcallerid", 24);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quick_tour_splash);

        continueButton = (Button) findViewById(R.id.continue_btn);
        exitText = (TextView) findViewById(R.id.exit_tv);

        // The task runs on the Timer's background thread, not the UI thread, and only starts the
        // tour activity and finishes this one.
        autoAdvanceTask = new TimerTask() {
            @Override
            public void run() {
                continueToQuickTour(QuickTourSplashActivity.this);
            }
        };

        Timer autoAdvanceTimer = new Timer();
        // A single run after 10000 ms, which is ten seconds; the task is not repeated.
        autoAdvanceTimer.schedule(autoAdvanceTask, 10000);
    }

    @Override
    public void onBackPressed() {
        // Cancelling keeps the timer from opening the tour after the user has left this screen.
        autoAdvanceTask.cancel();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps the timer from opening the tour from a screen that is gone.
        autoAdvanceTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners are attached in onStart, after onCreate has found both views and created
        // autoAdvanceTask.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancelling first stops the pending timer from opening the tour again after this
                // tap has done so.
                autoAdvanceTask.cancel();
                continueToQuickTour(QuickTourSplashActivity.this);
            }
        });

        exitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancelling keeps the timer from opening the tour after the user has chosen to
                // exit.
                autoAdvanceTask.cancel();
                exitToNavigation(QuickTourSplashActivity.this);
            }
        });
    }
}
