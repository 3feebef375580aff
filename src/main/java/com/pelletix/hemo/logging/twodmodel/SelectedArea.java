package com.pelletix.hemo.logging.twodmodel;

import android.graphics.Canvas;

import java.util.HashMap;

/**
 * A hit area of a body map (read from the map XML) or a label/pin drawn on it.
 */
public abstract class SelectedArea {

    private final int id;
    private final String name;
    private final HashMap<String, String> attributes = new HashMap<String, String>();
    boolean selected = false;

    public SelectedArea(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Keeps one attribute of the area's XML tag. */
    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, String value) {
        putAttribute(key, value);
    }

    public String getString(String key) {
        return attributes.get(key);
    }

    /** Hit test in image coordinates (BodyMap areas override it). */
    boolean containsPoint(float x, float y) {
        return false;
    }

    /** Hit test in image coordinates (InfusionView areas override it). */
    boolean hitTest(float x, float y) {
        return containsPoint(x, y);
    }

    /** Point a label points at, in image coordinates (BodyMap areas override it). */
    float getAnchorX() {
        return 0f;
    }

    float getAnchorY() {
        return 0f;
    }

    public float getX() {
        return getAnchorX();
    }

    public float getY() {
        return getAnchorY();
    }

    /** Areas draw nothing unless a subclass paints its selection. */
    public void draw(Canvas canvas) {
    }
}
