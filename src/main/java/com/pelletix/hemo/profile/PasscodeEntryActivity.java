/*
 * Base for screens that ask for a four-digit code. setupPasscodeScreen lays out and wires the
 * boxes. afterTextChanged moves focus forward as each box gets a digit and, when the last one
 * fills, joins the boxes and calls the subclass's onCodeEntered. Delete in an empty box steps back
 * to the box before it. Subclasses call setupPasscodeScreen before any other method here, since
 * the box array is made there; clearDigits restarts entry and readStoredPasscode gives the code to
 * compare against.
 */
package com.pelletix.hemo.profile;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;

import core.BaseActivity2;

/**
 * Four one-digit boxes (layout passcodesetting) that hand the joined code to onCodeEntered.
 */
public abstract class PasscodeEntryActivity extends BaseActivity2 implements TextWatcher
{
    private EditText[] digits;

    /** Called once the fourth digit is typed, with the four digits joined ("1234"). */
    protected abstract void onCodeEntered(String code);

    protected void setupPasscodeScreen(int titleId, int headerId)
    {
        setContentView(R.layout.passcodesetting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView title = toolbar.findViewById(R.id.txt_title);
        title.setText(titleId);
        setSupportActionBar(toolbar);

        TextView header = findViewById(R.id.textviewpasscodeheader);
        header.setText(headerId);

        // Array order is entry order: afterTextChanged and the Delete handler step through it by
        // index.
        digits = new EditText[] { findViewById(R.id.editText1), findViewById(R.id.editText2),
                findViewById(R.id.editText3), findViewById(R.id.editText4) };
        for (int i = 0; i < digits.length; i++)
        {
            digits[i].addTextChangedListener(this);
            // The first box gets no Delete handler, as there is no box before it.
            if (i > 0)
            {
                final int index = i;
                digits[i].setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        // Only the key-down of Delete in an already empty box is handled, so one
                        // press steps back once. Returning true consumes it, while other keys fall
                        // through.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL
                                && digits[index].getText().length() == 0)
                        {
                            digits[index - 1].setText("");
                            digits[index - 1].requestFocus();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
        digits[0].requestFocus();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The keyboard is forced up while the screen shows, and hidden again before it pauses.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onPause()
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onPause();
    }

    /** Empties the four boxes and puts the focus back on the first. */
    protected void clearDigits()
    {
        // Each setText fires afterTextChanged; the closing requestFocus puts entry back at the
        // first box whatever those callbacks did.
        for (int i = digits.length - 1; i >= 0; i--)
        {
            digits[i].setText("");
        }
        digits[0].requestFocus();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        for (int i = 0; i < digits.length - 1; i++)
        {
            // Only the focused box holding exactly one character advances, so a box emptied by
            // Delete or clearDigits moves nothing.
            if (digits[i].hasFocus() && digits[i].getText().length() == 1)
            {
                digits[i + 1].requestFocus();
                return;
            }
        }
        EditText last = digits[digits.length - 1];
        // The filled last box ends entry: the code is read from all four boxes in order, so boxes
        // holding 9, 0, 0, 5 give "9005".
        if (last.hasFocus() && last.getText().length() == 1)
        {
            last.clearFocus();
            StringBuilder code = new StringBuilder();
            for (EditText digit : digits)
            {
                code.append(digit.getText());
            }
            onCodeEntered(code.toString());
        }
    }

    /** The passcode stored in the database, or null when none is stored. */
    protected String readStoredPasscode()
    {
        database.DatabaseHelper db = new database.DatabaseHelper(getApplicationContext());
        db.open();
        android.database.Cursor cursor = db.getPasscodeCursor();
        String stored = null;
        if (cursor != null)
        {
            // Only the first row's passcodedb column is read. No cursor or no row gives null, and
            // the cursor and database are closed either way.
            if (cursor.moveToFirst())
            {
                stored = cursor.getString(cursor.getColumnIndex("passcodedb"));
            }
            cursor.close();
        }
        db.close();
        return stored;
    }
}
