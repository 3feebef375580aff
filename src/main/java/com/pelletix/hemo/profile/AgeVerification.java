package com.pelletix.hemo.profile;

import java.util.Calendar;

/**
 * Age in years of the user being set up; SetupOptIn skips the community opt-in under 13.
 */
public class AgeVerification
{
    public static int age;

    /** Full years from a "M/d/yyyy" birth date to today, or 0 when the date cannot be read. */
    public static int fromBirthDate(String birthDate)
    {
        String[] mdy = birthDate == null ? new String[0] : birthDate.trim().split("/");
        if (mdy.length != 3)
        {
            return 0;
        }
        try
        {
            int month = Integer.parseInt(mdy[0]) - 1;
            int day = Integer.parseInt(mdy[1]);
            int year = Integer.parseInt(mdy[2]);
            Calendar now = Calendar.getInstance();
            int years = now.get(Calendar.YEAR) - year;
            if (now.get(Calendar.MONTH) < month
                    || (now.get(Calendar.MONTH) == month && now.get(Calendar.DAY_OF_MONTH) < day))
            {
                years--;
            }
            return Math.max(years, 0);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
