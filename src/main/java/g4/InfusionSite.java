/*
 * An immutable, serializable value for one chosen infusion site: its type, the body side, the area
 * name and the tapped point stored as an "x,y" string. The short getters getType, getArea, getName
 * and getCode are aliases that return the same fields as the longer-named getters.
 */
package g4;

import com.pelletix.hemo.logging.twodmodel.BodyPosition;
import com.pelletix.hemo.logging.twodmodel.InfusionSiteType;

import java.io.Serializable;

/**
 * An infusion site: site type, side of the map, area name and the tapped point ("x,y").
 */
public class InfusionSite implements Serializable {

    /**
     * A fixed serial version lets instances written earlier still deserialize while the field set
     * stays the same.
     */
    private static final long serialVersionUID = 1L;

    private final InfusionSiteType infusionType;
    private final BodyPosition bodyPosition;
    private final String bodyPart;
    /**
     * The point is kept as the raw string and is never parsed here.
     */
    private final String origin;

    public InfusionSite(InfusionSiteType infusionType, BodyPosition bodyPosition, String bodyPart, String origin) {
        this.infusionType = infusionType;
        this.bodyPosition = bodyPosition;
        this.bodyPart = bodyPart;
        this.origin = origin;
    }

    public InfusionSiteType getInfusionType() {
        return infusionType;
    }

    public BodyPosition getBodyPosition() {
        return bodyPosition;
    }

    public String getBodyPart() {
        return bodyPart;
    }

    public String getOrigin() {
        return origin;
    }

    public InfusionSiteType getType() {
        return getInfusionType();
    }

    public BodyPosition getArea() {
        return getBodyPosition();
    }

    public String getName() {
        return getBodyPart();
    }

    public String getCode() {
        return getOrigin();
    }

    @Override
    public String toString() {
        // Fields print in constructor order, and a null field shows as "null".
        return "InfusionSite{" + infusionType + ", " + bodyPosition + ", " + bodyPart + ", " + origin + "}";
    }
}
