package com.pelletix.hemo.logging.twodmodel;

/**
 * Kind of infusion site; stored by name, shown by display name.
 */
public enum InfusionSiteType {
    PORT("Port"),
    LEFT_FOREARM("Left Forearm"),
    RIGHT_FOREARM("Right Forearm"),
    LEFT_HAND("Left Hand"),
    RIGHT_HAND("Right Hand"),
    OTHER("Other");

    private final String displayName;

    InfusionSiteType(String displayName) {
        this.displayName = displayName;
    }

    public static String getDisplayName(InfusionSiteType type) {
        return (type == null) ? OTHER.displayName : type.displayName;
    }

    /** Reverse of getDisplayName; a name of no site type (a body-map area name) gives OTHER. */
    public static InfusionSiteType fromName(String name) {
        if (name != null) {
            for (InfusionSiteType type : values()) {
                if (type.displayName.equalsIgnoreCase(name.trim()) || type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return OTHER;
    }
}
