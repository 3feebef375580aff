/*
 * Supplies the first quick tour page's picture and text to the shared page.
 */
package tourpages;

import com.pelletix.hemo.R;

/** Quick tour page 1. */
public class TourFragmentOne extends TourPageFragment
{
    public TourFragmentOne()
    {
        super(R.drawable.tour_page_1, R.string.tour_page_1);
    }
}
