/*
 * Each subclass passes a drawable id and a string id through its no-argument constructor, which
 * Android needs to recreate the fragment. onCreateView then inflates the shared page layout and
 * puts that image and text into it. The ids are final, so a page shows the same content for its
 * whole life.
 */
package tourpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelletix.hemo.R;

/**
 * One page of the quick tour: a picture and a short text (layout quick_tour_page).
 */
public abstract class TourPageFragment extends Fragment
{
    private final int imageId;
    private final int textId;

    protected TourPageFragment(int imageId, int textId)
    {
        this.imageId = imageId;
        this.textId = textId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing false leaves attaching the view to the fragment manager; true would add the page
        // to the container a second time.
        View page = inflater.inflate(R.layout.quick_tour_page, container, false);
        ((ImageView) page.findViewById(R.id.tour_page_image)).setImageResource(imageId);
        ((TextView) page.findViewById(R.id.tour_page_text)).setText(textId);
        return page;
    }
}
