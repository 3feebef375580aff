/*
 * Hosts a four-tab screen where each tab runs its own embedded activity through a
 * LocalActivityManager, under a toolbar header showing the session patient's name and photo.
 * onCreate builds the tabs, picks the starting tab, loads a patient into the shared SessionManager
 * when none is set, and then wires the header and the tab-colour listener. onPause and onResume
 * pass on to the manager, so the embedded activities follow this activity's lifecycle. Permission
 * requests go through a PermissionRequester and come back to onPermissionGranted or
 * onPermissionDenied keyed by request code: storage is requested on every resume and reloads the
 * photo, while phone state is requested from the settings menu and opens the settings screen.
 */
package com.pelletix.hemo.profile;

import android.Manifest;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.pelletix.hemo.R;
import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.common.ReclickableTabHost;
import com.pelletix.hemo.history.HistoryActivityUpdated;
import com.pelletix.hemo.logging.LoggingHome;
import com.pelletix.hemo.reminder.RemainderActivity;
import com.pelletix.hemo.resources.PassCodeCheck;
import com.pelletix.hemo.resources.ResourceCustomActivity;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;
import com.pelletix.hemo.utility.PermissionType;
import com.pelletix.hemo.utility.PermissionRequester;
import com.pelletix.hemo.utility.PermissionUtils;

import java.util.Objects;

import database.DatabaseHelper;
import core.BaseActivity2;
import core.ImageUtils;
import core.PatientLoader;
import core.SessionManager;

public class NavigationActivity extends BaseActivity2 implements PermissionUtils.PermissionCallback
{
    /**
     * These two codes are how the permission callbacks tell the phone-state request made from the
     * settings menu apart from the storage request made on resume; callbacks with any other code
     * do nothing.
     */
    private static final int PERMISSION_PHONE_REQUEST_CODE = 121;
    private static final int PERMISSION_STORAGE_REQUEST_CODE = 173;
    private TextView patientNameView;
    private ImageView patientImageView;
    private Toolbar profileToolbar;
    private DatabaseHelper patientDatabase;
    private LocalActivityManager activityManager;
    private ReclickableTabHost tabHost;
    /**
     * A new requester replaces this on each request, and onRequestPermissionsResult forwards to
     * whichever one was created last.
     */
    private PermissionRequester permissionRequester = null;

    /**
     * Builds the tab indicator from the tab_indicator layout, with the title at 11.8dip and a 10px
     * bottom margin and the icon set as a background. The title doubles as the tab tag, so titles
     * must be unique.
     */
    private void addTab(String title, int iconResId, Intent intent)
    {
        // The tab keeps its own copy, so later changes to the caller's intent do not reach the
        // tab.
        Intent tabIntent = new Intent(intent);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(title);

        View tabView = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);
        TextView tabTitle = tabView.findViewById(R.id.title);
        tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.8f);
        tabTitle.setText(title);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabTitle.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 10);
        tabTitle.setLayoutParams(layoutParams);
        ImageView tabIcon = tabView.findViewById(R.id.icon);
        tabIcon.setBackgroundDrawable(getResources().getDrawable(iconResId));
        tabIcon.setAdjustViewBounds(true);
        tabSpec.setIndicator(tabView);
        tabSpec.setContent(tabIntent);
        tabHost.addTab(tabSpec);
    }

    /**
     * The listener is installed last in onCreate, so the tab selected during onCreate is not
     * recoloured by it; only later tab changes are.
     */
    private void updateTabColors()
    {
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId)
            {
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
                {
                    TextView tabText = tabHost.getTabWidget().getChildAt(i).findViewById(R.id.title);
                    tabText.setTextColor(Color.parseColor("#6d6d72"));
                }
                // Greying every title first and then colouring the current one leaves exactly one
                // title highlighted, whichever tab was active before.
                TextView activeTabText = tabHost.getCurrentTabView().findViewById(R.id.title);
                activeTabText.setTextColor(Color.parseColor("#0093cf"));
            }
        });
    }

    private void requestStoragePermission()
    {
        permissionRequester = new PermissionRequester(this);
        permissionRequester.requestPermission(this, PermissionType.STORAGE, "STORAGE_FILE", PERMISSION_STORAGE_REQUEST_CODE, true, true, null, false, false);
    }

    /**
     * Reads the session patient, so it must run after onCreate has made sure a patient is loaded.
     */
    private void setupPatientHeader()
    {
        patientImageView = profileToolbar.findViewById(R.id.patient_header_image);
        loadPatientImage();
        patientNameView = profileToolbar.findViewById(R.id.patient_header_name);
        patientNameView.setText(String.format("%s %s", SessionManager.getInstance().getPatient().getFirstName(), SessionManager.getInstance().getPatient().getLastName()));
        patientNameView.setHorizontallyScrolling(true);
        // Tapping anywhere on the toolbar opens the editor: EditCaregiver when the session is a
        // caregiver session and the user role is also caregiver, otherwise EditProfileNew with the
        // patient id. The name is refreshed in onActivityResult when the editor returns.
        profileToolbar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                collapseMenu(false);
                Intent editIntent;
                if (SessionManager.getInstance().isCaregiverSession() && HemMobile.UserRole.CAREGIVER == HemMobile.getInstance().getUserRole())
                {
                    editIntent = new Intent(NavigationActivity.this, EditCaregiver.class);
                }
                else
                {
                    editIntent = new Intent(NavigationActivity.this, EditProfileNew.class);
                    editIntent.putExtra("_id", SessionManager.getInstance().getPatient().getId());
                }
                startActivityForResult(editIntent, 123);
            }
        });
    }

    private void loadPatientImage()
    {
        String patientId = SessionManager.getInstance().getPatient().getId();
        ImageUtils.loadImage(this, SessionManager.getInstance().getPatient().getFirstName(), SessionManager.getInstance().getPatient().getLastName(), patientId);
        byte[] imageData = SessionManager.getInstance().getPatient().getImage();
        // With no stored bytes the add_photo drawable is used, which the cast requires to be a
        // bitmap drawable. decodeByteArray returns null for bytes it cannot decode, and
        // setImageBitmap then shows no image.
        Bitmap patientImage = (imageData == null) ?
                ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.add_photo, null)).getBitmap() :
                BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        patientImageView.setImageBitmap(patientImage);
    }

    /**
     * Reapplies the action bar's current custom view to itself; each caller in this class invokes
     * it just before leaving for another screen or right after back.
     */
    public void collapseMenu(Boolean value)
    {
        View drawerView = getSupportActionBar().getCustomView();
        getSupportActionBar().setCustomView(drawerView);
    }

    public ReclickableTabHost getTabHost()
    {
        return tabHost;
    }

    @Override
    public void onPermissionDenied(int requestCode)
    {
        // A storage denial shows a dialog and also finishes this activity. A phone denial only
        // shows the dialog.
        if (requestCode != PERMISSION_PHONE_REQUEST_CODE)
        {
            // Codes other than the phone and storage codes fall through both branches and are
            // ignored.
            if (requestCode == PERMISSION_STORAGE_REQUEST_CODE)
            {
                PermissionUtils.showPermissionDeniedDialog(this, true, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                finish();
            }
        }
        else
        {
            PermissionUtils.showPermissionDeniedDialog(this, true, new String[]{Manifest.permission.READ_PHONE_STATE});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request codes 51, 52 or 53 returns to index 1, which is the Logging tab
        // given the order tabs are added in onCreate.
        if (requestCode == 51 && resultCode == Activity.RESULT_OK)
        {
            tabHost.setCurrentTab(1);
        }
        if (requestCode == 52 && resultCode == Activity.RESULT_OK)
        {
            tabHost.setCurrentTab(1);
        }
        if (requestCode == 53 && resultCode == Activity.RESULT_OK)
        {
            tabHost.setCurrentTab(1);
        }
        // The name is refreshed after every result, whatever the code, so edits from the profile
        // editor (code 123) show up; this assumes the session patient is still set.
        patientNameView.setText(String.format("%s %s", SessionManager.getInstance().getPatient().getFirstName(), SessionManager.getInstance().getPatient().getLastName()));
    }

    @Override
    public void onBackPressed()
    {
        // Back is handled by the superclass first, and the action bar view is reapplied
        // afterwards.
        super.onBackPressed();
        collapseMenu(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_navigation);
        profileToolbar = findViewById(R.id.profile_toolbar);
        setSupportActionBar(profileToolbar);
        // Fails at once with a NullPointerException if the layout gave no action bar, rather than
        // later on first use.
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setTitle("");
        tabHost = findViewById(R.id.my_tab_host);
        
        // Handle splash screen
        if (SplashScreen.splashShown)
        {
            // The flag is cleared before the passcode screen starts, so one splash leads to one
            // passcode check even if this activity is created again.
            SplashScreen.splashShown = false;
            Intent passcodeIntent = new Intent(this, PassCodeCheck.class);
            startActivity(passcodeIntent);
        }
        
        // In single mode the manager keeps only one embedded activity resumed at a time.
        // dispatchCreate must run before the tab host is set up with the manager.
        activityManager = new LocalActivityManager(this, true);
        activityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(activityManager);
        Intent loggingIntent = new Intent(this, LoggingHome.class);
        if (getIntent().getBooleanExtra("isAppUpdated", false))
        {
            // Only the Logging tab receives the app-updated flag.
            loggingIntent.putExtra("isAppUpdated", true);
        }
        Intent historyIntent = new Intent(this, HistoryActivityUpdated.class);
        Intent reminderIntent = new Intent(this, RemainderActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent resourcesIntent = new Intent(this, ResourceCustomActivity.class);
        // The call order fixes the indices used elsewhere in this class: 0 Reports, 1 Logging, 2
        // Reminders, 3 Resources.
        addTab("Reports", R.drawable.tabstatelist_history, historyIntent);
        addTab("Logging", R.drawable.tabstatelist_logging, loggingIntent);
        addTab("Reminders", R.drawable.tabstatelist_reminder, reminderIntent);
        addTab("Resources", R.drawable.tabstatelist_resources, resourcesIntent);
        tabHost.setCurrentTab(1);
        
        // Runs right after selecting index 1, so the context checked is the Logging tab's
        // activity. Because this happens before the switch to Reminders, a reclick listener
        // registered here still comes from Logging even when the screen opens on Reminders, and an
        // existing listener is never replaced.
        Context currentTabContext = tabHost.getCurrentView().getContext();
        if ((currentTabContext instanceof ReclickableTabHost.OnReClickListener) 
            && tabHost.getListener() == null)
        {
            tabHost.setOnReClickListener((ReclickableTabHost.OnReClickListener) currentTabContext);
        }
        
        Bundle passedData = getIntent().getExtras();
        // A bundle without "Callfrom" gives null, and "reminders".equals(null) is false, so the
        // screen stays on Logging.
        String callFrom = (passedData != null) ? passedData.getString("Callfrom") : "";
        if ("reminders".equals(callFrom))
        {
            tabHost.setCurrentTab(2);
        }
        
        // Fallback when no patient is in the session. Tables are created first, then a patient is
        // chosen: if the user id is "-1", patient "1" is loaded; otherwise the stored "patientid"
        // is used, defaulting to "1" when none is saved. For example, user "7" with "patientid"
        // set to "3" loads patient "3".
        if (SessionManager.getInstance().getPatient() == null)
        {
            patientDatabase = new DatabaseHelper(this.getApplicationContext());
            patientDatabase.open();
            patientDatabase.createTables();
            patientDatabase.close();
            String activePatientId = SessionManager.getInstance().getUser().getId();
            if (!Objects.equals(activePatientId, "-1"))
            {
                // Mode 0 is Context.MODE_PRIVATE.
                SharedPreferences config = getSharedPreferences("hemoConfig", 0);
                String patientId = config.getString("patientid", "1");
                SessionManager.getInstance().setPatient(PatientLoader.loadPatient(patientId, this.getApplicationContext()));
            }
            else
            {
                SessionManager.getInstance().setPatient(PatientLoader.loadPatient("1", this.getApplicationContext()));
            }
        }
        
        // Must follow the loading above, because the header reads the patient's name, id and
        // image.
        setupPatientHeader();
        updateTabColors();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Same fallback as in onCreate except that a user id of "-1" loads patient "-1" rather
        // than "1"; it only runs if the patient is still null when the menu is built.
        if (SessionManager.getInstance().getPatient() == null)
        {
            patientDatabase = new DatabaseHelper(this.getApplicationContext());
            patientDatabase.open();
            patientDatabase.createTables();
            patientDatabase.close();
            String activePatientId = SessionManager.getInstance().getUser().getId();
            if (!Objects.equals(activePatientId, "-1"))
            {
                SharedPreferences config = getSharedPreferences("hemoConfig", 0);
                String patientId = config.getString("patientid", "1");
                SessionManager.getInstance().setPatient(PatientLoader.loadPatient(patientId, this.getApplicationContext()));
            }
            else
            {
                SessionManager.getInstance().setPatient(PatientLoader.loadPatient("-1", this.getApplicationContext()));
            }
        }
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.settingsmenu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent infoIntent;
        switch (item.getItemId())
        {
            // The settings screen does not open here; it opens from onPermissionGranted once
            // phone-state access is granted.
            case R.id.app_settings_icon:
                permissionRequester = new PermissionRequester(this);
                permissionRequester.requestPermission(this, PermissionType.CALL, "READ_PHONE_STATE", 
                    PERMISSION_PHONE_REQUEST_CODE, false, true, null, false, false);
                break;
            case R.id.menusafetyinfo:
                collapseMenu(false);
                infoIntent = new Intent(this, SafetyInfo.class);
                infoIntent.putExtra("showActionBar", true);
                startActivity(infoIntent);
                break;
            case R.id.menuterms:
                collapseMenu(false);
                infoIntent = new Intent(this, TermsAndConditions.class);
                startActivity(infoIntent);
                break;
        }
        // Every item, handled or not, is also passed to the superclass, and its return value is
        // used.
        return super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        try
        {
            // Passes on whether this activity is finishing so the embedded tab activities are
            // paused to match. Exceptions are printed and swallowed so super.onPause still runs.
            activityManager.dispatchPause(isFinishing());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Relies on onResume having created a requester before any permission result arrives.
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume()
    {
        super.onResume();
        try
        {
            // Storage is requested on every resume. Because both calls share one try block, an
            // exception from the request also skips resuming the embedded activities.
            requestStoragePermission();
            activityManager.dispatchResume();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPermissionGranted(int requestCode)
    {
        // A storage grant reloads the header photo. A phone grant opens OptionalSettings with the
        // welcome flag set and the shared error count set to 1 before the screen starts.
        if (requestCode != PERMISSION_PHONE_REQUEST_CODE)
        {
            if (requestCode == PERMISSION_STORAGE_REQUEST_CODE)
            {
                loadPatientImage();
            }
        }
        else
        {
            collapseMenu(false);
            Intent settingsIntent = new Intent(this, OptionalSettings.class);
            settingsIntent.putExtra("welcome_screen_flag", true);
            HemMobile.errorCount = 1;
            startActivity(settingsIntent);
        }
    }
}
