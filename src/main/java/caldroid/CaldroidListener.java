package caldroid;

import android.view.View;

import java.util.Date;

/**
 * Callbacks of {@link CaldroidFragment}.
 */
public abstract class CaldroidListener {

    /**
     * A date cell was tapped; date is that day at 00:00, view the cell and position its index in
     * the 7-column grid (0 = first cell of the first week row).
     */
    public abstract void onSelectDate(Date date, View view, int position);

    /** The calendar now shows another month; month is 1-based. */
    public void onChangeMonth(int month, int year) {
    }
}
