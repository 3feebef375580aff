/*
 * Shows a month-and-year dialog built from two NumberPickers that are created once in the
 * constructor, so a choice survives between show() calls. Listeners read the choice through
 * getMonth() and getYear(). setButtonListeners must come before the first show(), because the
 * AlertDialog captures the listeners when it is built and later calls only re-show it.
 */
package common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.pelletix.hemo.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Month and year picker for a product's expiration date (this month up to 15 years ahead).
 */
public class ExpirationDatePicker
{
    private static final int YEARS_AHEAD = 15;

    private final Context context;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private AlertDialog dialog;

    public ExpirationDatePicker(Context context)
    {
        this.context = context;
        Calendar now = Calendar.getInstance();

        monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        // getShortMonths can return a 13th entry, and setDisplayedValues needs exactly max - min +
        // 1 = 12 labels, so the array is cut to 12.
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        monthPicker.setValue(now.get(Calendar.MONTH));

        yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(now.get(Calendar.YEAR));
        yearPicker.setMaxValue(now.get(Calendar.YEAR) + YEARS_AHEAD);
        yearPicker.setValue(now.get(Calendar.YEAR));
        // The minimum is this year, so past years cannot be picked, and without wrapping the wheel
        // stops at this year + 15.
        yearPicker.setWrapSelectorWheel(false);
    }

    /** Listeners of Done and Cancel; either may be null. */
    public void setButtonListeners(DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative)
    {
        positiveListener = positive;
        negativeListener = negative;
    }

    public int getYear()
    {
        return yearPicker.getValue();
    }

    /** 0 = January. */
    public int getMonth()
    {
        return monthPicker.getValue();
    }

    public void show()
    {
        // The dialog is reused, so the pickers keep the last values shown.
        if (dialog != null)
        {
            dialog.show();
            return;
        }
        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setGravity(Gravity.CENTER);
        pickers.addView(monthPicker);
        pickers.addView(yearPicker);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.expiration_date_title)
                .setView(pickers)
                .setPositiveButton(R.string.done, positiveListener)
                .setNegativeButton(R.string.cancel, negativeListener)
                .show();
    }
}
