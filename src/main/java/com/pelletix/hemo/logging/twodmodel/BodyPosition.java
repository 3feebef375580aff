package com.pelletix.hemo.logging.twodmodel;

/**
 * Side of the body a map shows; stored by name (bleed and infusion "bodyPosition").
 */
public enum BodyPosition {
    FRONT,
    LEFT_BACK,
    LEFT,
    RIGHT,
    RIGHT_BACK
}
