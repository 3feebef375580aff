// Stand-in for Google Fit's com.google.android.gms.fitness.data.Value (play-services-fitness is not
// served here): the value of one field of a data point.
package com.google.android.gms.fitness.data;

public final class Value {

    private final int format;
    private Object value;

    Value(int format) {
        this.format = format;
    }

    public boolean isSet() {
        return value != null;
    }

    void set(Object v) {
        value = v;
    }

    Object get() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "unset" : String.valueOf(value);
    }
}
