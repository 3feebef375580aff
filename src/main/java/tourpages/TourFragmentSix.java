/*
 * Supplies the sixth quick tour page's picture and text to the shared page.
 */
package tourpages;

import com.pelletix.hemo.R;

/** Quick tour page 6. */
public class TourFragmentSix extends TourPageFragment
{
    public TourFragmentSix()
    {
        super(R.drawable.tour_page_6, R.string.tour_page_6);
    }
}
