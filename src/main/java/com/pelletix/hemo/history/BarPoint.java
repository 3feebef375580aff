package com.pelletix.hemo.history;

/**
 * One day's bar of a report chart; bars are ordered by value.
 */
class BarPoint implements Comparable<BarPoint> {

    private final float value;

    /** An empty bar (value 0). */
    BarPoint() {
        this(0, 0, 0, 0, 0, 0f, "");
    }

    /**
     * @param id             id of the record the bar was taken from
     * @param day            day of the month
     * @param row            week row of the day in the month grid (days 1-7 are row 1)
     * @param firstDayOffset offset of the month's first day in the grid
     * @param cellHeight     height of a grid cell
     * @param value          the day's value
     * @param type           the series, e.g. infusions_selected
     */
    BarPoint(int id, int day, int row, int firstDayOffset, int cellHeight, float value, String type) {
        this.value = value;
    }

    float getValue() {
        return value;
    }

    @Override
    public int compareTo(BarPoint other) {
        return Float.compare(value, other.value);
    }
}
