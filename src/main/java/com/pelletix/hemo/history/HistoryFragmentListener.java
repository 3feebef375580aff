package com.pelletix.hemo.history;

/**
 * Implemented by the history screen: the report fragments tell it the month (0-based) and year
 * they show, so "Share report" covers that month.
 */
public interface HistoryFragmentListener {

    void setMonth(int month);

    void setYear(int year);
}
