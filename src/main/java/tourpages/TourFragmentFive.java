/*
 * Supplies the fifth quick tour page's picture and text to the shared page.
 */
package tourpages;

import com.pelletix.hemo.R;

/** Quick tour page 5. */
public class TourFragmentFive extends TourPageFragment
{
    public TourFragmentFive()
    {
        super(R.drawable.tour_page_5, R.string.tour_page_5);
    }
}
