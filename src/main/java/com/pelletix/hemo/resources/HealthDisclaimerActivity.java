/*
 * A screen that shows the health disclaimer under a toolbar titled from a string resource. Its
 * options menu jumps to the safety-info or terms screen. Before starting the new screen it
 * finishes itself, so the disclaimer is not kept behind the target screen.
 */
package com.pelletix.hemo.resources;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;

import core.BaseActivity2;

public class HealthDisclaimerActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_disclaimer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The title goes into a TextView inside the toolbar layout, not into the action bar title.
        TextView navTitle = (TextView) toolbar.findViewById(R.id.txt_title);
        navTitle.setText(getString(R.string.health_desclaimer));

        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        Intent intent;
        // Both handled items pass showActionBar=true to their target screen.
        switch (menuItem.getItemId()) {
        case R.id.menusafetyinfo:
            intent = new Intent(this, SafetyInfo.class);
            intent.putExtra("showActionBar", true);
            // finish() only marks this activity for removal, so the startActivity call that
            // follows still runs from it.
            finish();
            startActivity(intent);

            break;
        case R.id.menuterms:
            intent = new Intent(this, TermsAndConditions.class);
            intent.putExtra("showActionBar", true);
            finish();
            startActivity(intent);
            break;
        }
        // Handled items also fall through to the base implementation, whose return value is what
        // the framework receives.
        return super.onOptionsItemSelected(menuItem);
    }
}
