package tourpages;

import com.pelletix.hemo.R;

/** The indicator dot of each quick tour page, by page position. */
public class TourPageIndicators
{
    public static final int[] indicatorIds = {
            R.id.indicator_1, R.id.indicator_2, R.id.indicator_3, R.id.indicator_4,
            R.id.indicator_5, R.id.indicator_6, R.id.indicator_7 };
}
