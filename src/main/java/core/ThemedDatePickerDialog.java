package core;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Date picker in the given theme, any date allowed (reminder dates).
 */
public class ThemedDatePickerDialog extends DatePickerDialog
{
    public ThemedDatePickerDialog(Context context, int themeResId, OnDateSetListener listener, int year, int month,
                                  int dayOfMonth)
    {
        super(context, themeResId, listener, year, month, dayOfMonth);
    }
}
