/*
 * Lets the user type a reminder type and sends it back to the calling activity. A click on the
 * save button is rejected with a toast when the text is blank or only whitespace; otherwise the
 * text is returned as "t1", with "t2" naming this screen as the source, under RESULT_OK, and the
 * activity finishes. Exceptions in either method are logged through FileUtils.e.
 */
package com.pelletix.hemo.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelletix.hemo.R;

import util.FileUtils;

import core.BaseActivity2;

public class Reminderslist extends BaseActivity2 implements View.OnClickListener
{

    EditText remindertype;
    Button save;


    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.remmain);
        try
        {
            remindertype = (EditText) findViewById(R.id.editText1);
            save = (Button) findViewById(R.id.button1);
            save.setOnClickListener(this);
        }
        catch (Exception e0)
        {
            FileUtils.e(e0, Reminderslist.class.getSimpleName());
        }


    }


    public void onClick(View v)
    {
        try
        {
            // Clicks from any view other than the save button are ignored.
            if (v.equals(save))
            {
                if (remindertype.getText().toString().trim().length() == 0)
                {
                    Toast.makeText(this, "Please enter valid reminder type", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent i = new Intent(Reminderslist.this, Newreminder.class);
                    // The text is sent untrimmed, even though the blank check used the trimmed
                    // text.
                    i.putExtra("t1", remindertype.getText().toString());
                    i.putExtra("t2", "remainderlist");
                    // The intent reaches the caller's onActivityResult as result data; its
                    // Newreminder component does not start that activity.
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }
        catch (Exception e0)
        {
            FileUtils.e(e0, Reminderslist.class.getSimpleName());
        }


    }


}
