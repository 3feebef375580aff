/*
 * Supplies the seventh quick tour page's picture and text to the shared page.
 */
package tourpages;

import com.pelletix.hemo.R;

/** Quick tour page 7. */
public class TourFragmentSeven extends TourPageFragment
{
    public TourFragmentSeven()
    {
        super(R.drawable.tour_page_7, R.string.tour_page_7);
    }
}
