package core;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import common.BaseActivity;

/**
 * Base of the full-screen screens: an AppCompat activity whose action bar is the layout's Toolbar,
 * with the title shown by the toolbar's own txt_title view.
 */
public class BaseActivity2 extends BaseActivity
{
    /** Installs the toolbar as the action bar and blanks the default title (txt_title shows it). */
    public void setupToolbar(Toolbar toolbar)
    {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle("");
        }
    }

    public void setToolbar(Toolbar toolbar)
    {
        setupToolbar(toolbar);
    }

    public void setHeaderToolbar(Toolbar toolbar)
    {
        setupToolbar(toolbar);
    }

    /**
     * Opens the safety information or the terms for the two items of the default menu; false for
     * any other item.
     */
    protected boolean openInfoScreen(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menusafetyinfo:
                Intent intent = new Intent(this, SafetyInfo.class);
                intent.putExtra("showActionBar", true);
                startActivity(intent);
                return true;
            case R.id.menuterms:
                startActivity(new Intent(this, TermsAndConditions.class));
                return true;
            default:
                return false;
        }
    }
}
