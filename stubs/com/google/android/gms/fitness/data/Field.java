// Stand-in for Google Fit's com.google.android.gms.fitness.data.Field (play-services-fitness is not
// served here): a named, typed field of a data type.
package com.google.android.gms.fitness.data;

public final class Field {

    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;
    public static final int FORMAT_STRING = 3;

    /** Number of steps in a step-count data point. */
    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    /** Activity (a FitnessActivities name) of an activity segment. */
    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_STRING);

    private final String name;
    private final int format;

    private Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Field && ((Field) o).name.equals(name) && ((Field) o).format == format;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
