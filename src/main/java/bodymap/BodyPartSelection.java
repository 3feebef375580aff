/*
 * Holds one immutable body-map selection that can be serialized. The getTitle, getPrimarySite,
 * getPrimaryDetailedSite and getSecondarySite methods are second names for the four stored fields,
 * so callers using either set of names see the same values.
 */
package bodymap;

import com.pelletix.hemo.logging.twodmodel.BodyMapType;
import com.pelletix.hemo.logging.twodmodel.BodyPosition;

import java.io.Serializable;

/**
 * A bleed site picked on the body map: layer, side, area name and the tapped point ("x,y").
 */
public class BodyPartSelection implements Serializable {

    /**
     * A fixed version id keeps serialized selections readable as long as the field layout stays
     * the same.
     */
    private static final long serialVersionUID = 1L;

    private final BodyMapType mapType;
    private final BodyPosition position;
    private final String areaName;
    private final String coordinates;

    /** A selection known only by its area name (the shown location). */
    public BodyPartSelection(String areaName) {
        // Map type, position and coordinates are left null, so anything reading them from a
        // name-only selection must handle null.
        this(null, null, areaName, null);
    }

    public BodyPartSelection(BodyMapType mapType, BodyPosition position, String areaName, String coordinates) {
        this.mapType = mapType;
        this.position = position;
        this.areaName = areaName;
        this.coordinates = coordinates;
    }

    public BodyMapType getMapType() {
        return mapType;
    }

    public BodyPosition getPosition() {
        return position;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public String getTitle() {
        return getAreaName();
    }

    public BodyMapType getPrimarySite() {
        return getMapType();
    }

    public BodyPosition getPrimaryDetailedSite() {
        return getPosition();
    }

    /**
     * The secondary site is the raw "x,y" coordinate text, not a second area name.
     */
    public String getSecondarySite() {
        return getCoordinates();
    }

    @Override
    public String toString() {
        // Null fields print as "null". For example, a name-only "Knee" selection gives
        // BodyPartSelection{null, null, Knee, null}.
        return "BodyPartSelection{" + mapType + ", " + position + ", " + areaName + ", " + coordinates + "}";
    }
}
