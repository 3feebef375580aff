package tools;

import java.text.DateFormatSymbols;

/**
 * Month names for report titles.
 */
public final class MonthNames {

    private MonthNames() {
    }

    /** Full month name of a 0-based month (0 = January), in the default locale. */
    public static String getName(int month0) {
        String[] names = DateFormatSymbols.getInstance().getMonths();
        return names[((month0 % 12) + 12) % 12];
    }
}
