package bodymap;

/**
 * Told by BodyMap after each pinch-zoom step.
 */
public interface BodyMapZoomListener {

    void onZoomChanged();
}
