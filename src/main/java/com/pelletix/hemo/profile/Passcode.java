/*
 * Collects a four-digit code in four single-character boxes. Focus moves forward as each box
 * fills, and back when delete is pressed in an empty box. Three boolean extras from the starting
 * intent decide what happens once the fourth digit arrives. Set and change modes forward the code
 * to ConfirmPasscode. Reset mode checks the code against the stored passcode and, on a match,
 * turns the passcode off. The flags are tested in the order set, reset, change, so only the first
 * true one acts; with none true, a full entry does nothing further.
 */
package com.pelletix.hemo.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.pelletix.hemo.R;

import database.DatabaseHelper;
import core.BaseActivity2;

/**
 * Four-digit passcode entry, used to set, change or disable the passcode.
 */
public class Passcode extends BaseActivity2 implements TextWatcher {

    // Edit Text widgets
    private EditText firstDigit, secondDigit, thirdDigit, fourthDigit;

    //passcode default settings
    private boolean setPasscode, resetPasscode, changePasscode;

    /*
    Entry point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.passcodesetting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView header = toolbar.findViewById(R.id.txt_title);
        header.setText(getString(R.string.title_passcode));
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // An absent extra reads as false. All three flags are read here, before any digit can be
        // typed.
        this.setPasscode = intent.getBooleanExtra("setpasscode", false);
        this.resetPasscode = intent.getBooleanExtra("resetpasscode", false);
        this.changePasscode = intent.getBooleanExtra("changepasscode", false);

        // Digit boxes
        this.firstDigit = findViewById(R.id.editText1);
        // Only the first box gets the focus listener and no key listener: there is no earlier box
        // to step back to, and focusing it forces the keyboard up.
        this.firstDigit.addTextChangedListener(this);
        this.firstDigit.setOnFocusChangeListener(focusListener);

        this.secondDigit = findViewById(R.id.editText2);
        this.secondDigit.addTextChangedListener(this);
        this.secondDigit.setOnKeyListener(keyListener);

        this.thirdDigit = findViewById(R.id.editText3);
        this.thirdDigit.addTextChangedListener(this);
        this.thirdDigit.setOnKeyListener(keyListener);

        this.fourthDigit = findViewById(R.id.editText4);
        this.fourthDigit.addTextChangedListener(this);
        this.fourthDigit.setOnKeyListener(keyListener);

        // Header text
        TextView headerText = findViewById(R.id.textviewpasscodeheader);
        // In reset mode the header keeps the text and colour from the layout; every other mode
        // shows the set-your-passcode prompt in black.
        if(!this.resetPasscode)
        {
            headerText.setText(R.string.set_your_passcode);
            headerText.setTextColor(getApplicationContext().getColor(R.color.black));
        }

    }

    @Override
    protected void onPause()
    {
        // The keyboard is hidden while paused and forced visible again in onResume, so it shows
        // whenever this screen is in front.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    /**
     * One watcher serves all four boxes, so the edited box is found by checking which one has
     * focus and holds one character, not from s. Example: typing 7 into the second box leaves it
     * focused with length 1, so focus moves to the third. The chain ends at the fourth box, whose
     * branch builds the code.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        EditText nextEditText;
        if (this.firstDigit.getText().length() == 1 && this.firstDigit.hasFocus())
        {
            nextEditText = this.secondDigit;
            nextEditText.requestFocus();
        }
        else if (this.secondDigit.getText().length() == 1 && this.secondDigit.hasFocus())
        {
            nextEditText = this.thirdDigit;
            nextEditText.requestFocus();
        }
        else if (this.thirdDigit.getText().length() == 1 && this.thirdDigit.hasFocus())
        {
            nextEditText = this.fourthDigit;
            nextEditText.requestFocus();
        }
        else
        {
            if (this.fourthDigit.getText().length() == 1 && this.fourthDigit.hasFocus())
            {
                // Once focus leaves the last box, later text changes there no longer pass the
                // hasFocus test, so a completed code is acted on once.
                this.fourthDigit.clearFocus();
                // Digits are joined in box order, so entering 1, 2, 3, 4 gives "1234".
                String code = this.firstDigit.getText().toString() + this.secondDigit.getText().toString() + this.thirdDigit.getText().toString() + this.fourthDigit.getText().toString();
                Intent i;
                if (this.setPasscode) {
                    i = new Intent (getApplicationContext(), ConfirmPasscode.class);
                    i.putExtra("passcode", code);
                    i.putExtra("setpasscode", true);
                    i.putExtra("changepasscode", false);
                    startActivity(i);
                    // Finishing removes this entry screen, so going back from ConfirmPasscode does
                    // not return here.
                    finish();
                } else if (this.resetPasscode) {

                    //Fetch passcode from DB
                    DatabaseHelper database = new DatabaseHelper(getApplicationContext());
                    database.open();
                    Cursor cursor = database.getPasscodeCursor();
                    // If the cursor has no row, passcodeDB stays null and code.equals(null) is
                    // false, so the entry counts as incorrect.
                    String passcodeDB = null;
                    if(cursor.moveToFirst())
                        passcodeDB = cursor.getString(cursor.getColumnIndex("passcodedb"));
                    cursor.close();
                    database.close();

                    // Check if new digits match passcode in DB
                    if(code.equals(passcodeDB)){
                        //Disable Passcode
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // SplashScreen treats the passcode as set only when this value is exactly
                        // "true".
                        editor.putString("passcode", "false");
                        editor.apply();

                        // A fresh helper is opened because the first one was closed after reading;
                        // the stored passcode row is then deleted.
                        database = new DatabaseHelper(getApplicationContext());
                        database.open();
                        database.deletePasscode();
                        database.close();

                        finish();
                    } else {
                        Toast.makeText(this, R.string.passcode_incorrect, Toast.LENGTH_SHORT).show();
                        // All four boxes are emptied and focus returns to the first, so the user
                        // retries from the start.
                        this.fourthDigit.setText("");
                        this.thirdDigit.setText("");
                        this.secondDigit.setText("");
                        this.firstDigit.setText("");

                        nextEditText = this.firstDigit;
                        nextEditText.requestFocus();
                    }
                } else if (this.changePasscode){
                    // Change mode forwards the code just as set mode does, but with the two flags
                    // reversed.
                    i = new Intent (getApplicationContext(), ConfirmPasscode.class);
                    i.putExtra("passcode", code);
                    i.putExtra("setpasscode", false);
                    i.putExtra("changepasscode", true);
                    startActivity(i);
                    finish();
                }


            }
        }
    }

    /*
    Will move the focus to the previous number/ digit box so they can navigate via the keypad
     */
    private EditText.OnKeyListener keyListener = new EditText.OnKeyListener() {
        // Used by boxes two to four. Delete in an empty box clears the box before it, moves focus
        // there and returns true to consume the key. In a non-empty box it returns false, so the
        // box deletes its own digit. Example: with the third box empty and focused, delete empties
        // the second box and focuses it.
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Key-up events are passed on, so the step back happens on key-down, before the box's
            // own delete has emptied it.
            if(event.getAction() != KeyEvent.ACTION_DOWN)
                return false;

            if(keyCode == KeyEvent.KEYCODE_DEL){

                if(secondDigit.hasFocus() && secondDigit.getText().length() == 0){
                    firstDigit.setText("");
                    firstDigit.requestFocus();
                    return true;
                } else if(thirdDigit.hasFocus() && thirdDigit.getText().length() == 0){
                    secondDigit.setText("");
                    secondDigit.requestFocus();
                    return true;
                } else if(fourthDigit.hasFocus() && fourthDigit.getText().length() == 0){
                    thirdDigit.setText("");
                    thirdDigit.requestFocus();
                    return true;
                }

            }
            return false;
        }
    };

    /*
    Shows the soft keyboard when the first digit box gains focus.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Only gaining focus matters; losing focus leaves the input mode as it is.
            if(hasFocus){
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    };
}
