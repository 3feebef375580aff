package core;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker for entries that already happened (birth date, bleed or infusion date): no date
 * after today can be picked.
 */
public class DateDialog extends DatePickerDialog
{
    public DateDialog(Context context, int themeResId, OnDateSetListener listener, int year, int month, int dayOfMonth)
    {
        super(context, themeResId, listener, year, month, dayOfMonth);
        getDatePicker().setMaxDate(System.currentTimeMillis());
    }
}
