/*
 * Lets the user pick a reminder type and then moves on to the calendar screen carrying that type.
 * The type starts as "Doctor Appointment". Tapping the type label opens a three-item dialog. The
 * first two items set the label and selectedType directly. "Other" opens Reminderslist for a
 * result, and the "t1" extra of that result becomes the type in onActivityResult. The choose-dates
 * button hands selectedType to CalendarActivity under "k10" and closes this screen.
 */
package com.pelletix.hemo.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import util.FileUtils;

import core.BaseActivity2;

public class ReminderChooseTypeAndDatesActivity extends BaseActivity2 {


    private TextView type_ref;
    /**
     * Value passed forward under "k10"; every choice updates it together with the text in
     * type_ref.
     */
    private String selectedType = "Doctor Appointment";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Any exception here, including one from reading the reply's extras, is logged and
        // swallowed so that the super call below still runs.
        try {
        if (resultCode == Activity.RESULT_OK) {

            // Only a RESULT_OK reply carrying "t1" changes the type; a cancelled or extra-less
            // reply keeps the previous choice.
            if (data.hasExtra("t1")) {
                type_ref.setText(data.getStringExtra("t1"));
                selectedType = data.getStringExtra("t1");
            }
        }
        }
        catch (Exception ex){
            FileUtils.logException(ex, Newreminder.class.getSimpleName());

        }


        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminder_types);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.txt_title);
        title.setText("Reminder");
        setSupportActionBar(toolbar);
        // Reset on every creation, so a recreated screen starts again from the default type.
        selectedType = "Doctor Appointment";

        RelativeLayout btn_choose_date = (RelativeLayout) findViewById(R.id.btn_choose_dates);
        type_ref = (TextView) findViewById(R.id.tv_remtype);
        type_ref.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final CharSequence[] types = {"Doctor Appointment","Reorder Factor", "Other"};

                AlertDialog.Builder builder = new AlertDialog.Builder(ReminderChooseTypeAndDatesActivity.this);
                builder.setTitle("Select Reminder Type");
                builder.setItems(types, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Positions 0 and 1 share one branch that uses the item text as the type.
                        // Position 2 ("Other") defers to Reminderslist with request code 1, and
                        // its answer arrives in onActivityResult.
                        switch (which) {
                            case 0:
                            case 1:type_ref.setText(types[which].toString());
                                selectedType = types[which].toString();
                                break;
                            case 2:
                                Intent typeListIntent = new Intent(getApplicationContext(),
                                        Reminderslist.class);
                                startActivityForResult(typeListIntent, 1);
                                break;

                        }

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        btn_choose_date.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Calling finish() after starting the calendar takes this screen off the back
                // stack, so Back from the calendar does not return here.
                Intent cal = new Intent(getApplicationContext(),CalendarActivity.class);
                cal.putExtra("k10",selectedType);
                startActivity(cal);
                finish();

            }
        });






    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);

        // Hides the first item of the shared main menu on this screen; the order in mainmenu
        // decides which item that is.
        MenuItem menusettings = menu.getItem(0);
        menusettings.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.menusafetyinfo:
                intent = new Intent(this,SafetyInfo.class);
                intent.putExtra("showActionBar", true);
                startActivity(intent);
                break;


            case R.id.menuterms:
                intent = new Intent(this,TermsAndConditions.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        // Every selection, handled or not, is still passed on to the base class.
        return super.onOptionsItemSelected(menuItem);
    }


}
