/*
 * Supplies the second quick tour page's picture and text to the shared page.
 */
package tourpages;

import com.pelletix.hemo.R;

/** Quick tour page 2. */
public class TourFragmentTwo extends TourPageFragment
{
    public TourFragmentTwo()
    {
        super(R.drawable.tour_page_2, R.string.tour_page_2);
    }
}
