/*
 * Reads the reminder row whose _id arrives in the "AlarmID" extra, deletes that row, and shows a
 * non-cancelable alert with the reminder's type and time. The OK button finishes the activity. The
 * three string fields carry the values from onCreate into onCreateDialog, and through
 * onSaveInstanceState across recreation, because the row no longer exists by then.
 */
package com.pelletix.hemo.reminder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import com.pelletix.hemo.R;

import database.DatabaseHelper;

import util.FileUtils;

import common.BaseActivity;

public class Alarmpopup extends BaseActivity
{
    /**
     * Stay null if no row matches the id; string concatenation in onCreateDialog then shows the
     * text "null" in their place.
     */
    private String reminderType = null;
    private String hour = null;
    private String minutes = null;
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            try
            {
            // Recreated, e.g. when the device is turned: the row is gone, so the values saved in
            // onSaveInstanceState are used, and the activity restores the dialog itself.
            if (savedInstanceState != null)
            {
                this.reminderType = savedInstanceState.getString("remind_type");
                this.hour = savedInstanceState.getString("hour");
                this.minutes = savedInstanceState.getString("minutes");
                return;
            }
            Bundle extras = getIntent().getExtras();
            // -1 is used when there are no extras or no "AlarmID" key; the query and delete still
            // run with that id.
            int alarmId = -1;
            if(extras != null)
              alarmId = extras.getInt("AlarmID", -1);
            DatabaseHelper db = new DatabaseHelper(this);
            db.open();
            Cursor cursor = db.rawQuery("select remind_type,hour,minutes from Reminder where _id=" + alarmId + ";");
            if (cursor.moveToFirst())
            {
                // Each row overwrites the fields, so if several rows came back, the last one's
                // values would be shown.
                do
                {
                    this.reminderType = cursor.getString(0);
                    // Hour and minutes are read as integers and turned into text, so stored 9 and
                    // 5 become "9" and "5" with no padding.
                    this.hour = cursor.getInt(1) + "";
                    this.minutes = cursor.getInt(2) + "";
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            // The row is deleted after it is read, so a second launch with the same id finds
            // nothing.
            db.execute("Delete from Reminder" + " where _id=" + alarmId + ";");
            db.close();
            // showDialog(0) leads to onCreateDialog, which reads the fields set above, so this
            // call must come after the query.
            this.showDialog(0);
           }
           catch(Exception e){
                // Any failure with the database or cursor is logged here, and no dialog is shown.
                FileUtils.logException(e, Alarmpopup.class.getSimpleName());
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("remind_type", reminderType);
            outState.putString("hour", hour);
            outState.putString("minutes", minutes);
        }

        @Override
        protected Dialog onCreateDialog(int id) {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.reminder);
            builder.setMessage(getString(R.string.remember_your)+" "+reminderType+" "+getString(R.string.appointment_at)+" "+hour+":"+minutes);
            // With cancel disabled, Back does not dismiss the dialog; only OK closes it, and OK
            // also finishes the activity.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            return builder.create();
        }
}
