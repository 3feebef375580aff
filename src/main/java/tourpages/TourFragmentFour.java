/*
 * Supplies the fourth quick tour page's picture and text to the shared page.
 */
package tourpages;

import com.pelletix.hemo.R;

/** Quick tour page 4. */
public class TourFragmentFour extends TourPageFragment
{
    public TourFragmentFour()
    {
        super(R.drawable.tour_page_4, R.string.tour_page_4);
    }
}
