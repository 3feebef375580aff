package com.pelletix.hemo.logging;

import androidx.annotation.DrawableRes;

/**
 * One level of the pain scale: its name, its number (stored as the bleed's pain scale) and the
 * black and red smiley images shown for it.
 */
public class PainLevel {

    private final String name;
    private final int level;
    private final int blackImage;
    private final int redImage;

    public PainLevel(String name, int level, @DrawableRes int blackImage, @DrawableRes int redImage) {
        this.name = name;
        this.level = level;
        this.blackImage = blackImage;
        this.redImage = redImage;
    }

    public String getName() {
        return name;
    }

    /** Same as {@link #getName()}. */
    public String getLabel() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public int getBlackImage() {
        return blackImage;
    }

    public int getRedImage() {
        return redImage;
    }
}
