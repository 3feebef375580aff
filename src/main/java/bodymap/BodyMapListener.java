package bodymap;

import android.widget.ImageView;

/**
 * Told by the body-map views (BodyMap, InfusionView) when an area is tapped or the selection is cleared.
 */
public interface BodyMapListener {

    void onAreaSelected(ImageView view, int areaId);

    void onSelectionCleared(ImageView view);
}
