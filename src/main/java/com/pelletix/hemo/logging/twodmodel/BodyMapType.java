package com.pelletix.hemo.logging.twodmodel;

/**
 * Layer of the bleed body map; stored by name.
 */
public enum BodyMapType {
    SURFACE,
    MUSCULAR,
    SKELETAL
}
