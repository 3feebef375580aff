/*
 * Supplies the third quick tour page's picture and text to the shared page.
 */
package tourpages;

import com.pelletix.hemo.R;

/** Quick tour page 3. */
public class TourFragmentThree extends TourPageFragment
{
    public TourFragmentThree()
    {
        super(R.drawable.tour_page_3, R.string.tour_page_3);
    }
}
