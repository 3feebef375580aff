package com.pelletix.hemo.history;

/**
 * One raw value of a report series (one record or one day) before it is folded into the daily
 * bars. Type codes (last constructor argument): 1 bleed, 2 infusion, 3 steps, 4 intensity,
 * 5 duration.
 */
class DataPoint {

    private final int id;
    private final String date;
    private final int value;

    DataPoint(int id, String date, int value, int type) {
        this.id = id;
        this.date = date;
        this.value = value;
    }

    int getId() {
        return id;
    }

    /** Date text in the form MM/dd/yyyy hh:mm a. */
    String getDate() {
        return date;
    }

    int getValue() {
        return value;
    }
}
