package models;

/**
 * One steps row of the report CSV: the entry's date text and its step count.
 */
public class StepsEntry {

    private final String date;
    private final int steps;

    public StepsEntry(String date, int steps) {
        this.date = date;
        this.steps = steps;
    }

    public String getDate() {
        return date;
    }

    public int getSteps() {
        return steps;
    }
}
