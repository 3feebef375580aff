/*
 * Shows the entries of one date taken from the fragment arguments, falling back to today's date
 * for any missing key. Each refresh publishes that date into the static fields and to the host,
 * sets the title, keeps the chart hidden and lists the day's entries with their count.
 */
package com.pelletix.hemo.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelletix.hemo.R;

import java.util.Calendar;

import tools.MonthNames;

/**
 * The entries of one day: tap to edit, long press to delete. The day shown is kept in DAY_VALUE,
 * MONTH_VALUE (0-based) and YEAR_VALUE for the health-details view.
 */
public class ReportDayFragment extends ReportBaseFragment {

    /**
     * Rewritten as decimal strings on every refresh, so other code can read the day last shown
     * here.
     */
    public static String DAY_VALUE;
    public static String MONTH_VALUE;
    public static String YEAR_VALUE;

    private int day;
    private int month;
    private int year;

    @Override
    String tagName() {
        return "report_day_fragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A fragment created without arguments gets an empty bundle, so every getInt below returns
        // its default from the current date.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        Calendar now = Calendar.getInstance();
        day = args.getInt("day", now.get(Calendar.DAY_OF_MONTH));
        month = args.getInt("month", now.get(Calendar.MONTH));
        year = args.getInt("year", now.get(Calendar.YEAR));
        chart.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    void refresh() {
        if (getContext() == null) {
            return;
        }
        DAY_VALUE = String.valueOf(day);
        MONTH_VALUE = String.valueOf(month);
        YEAR_VALUE = String.valueOf(year);
        // Passed on so the host keeps the same month and year as the day shown.
        if (host() != null) {
            host().setMonth(month);
            host().setYear(year);
        }
        titleText.setText(getString(R.string.history_day_title, day, MonthNames.getName(month), year));
        chart.setVisibility(View.GONE);
        showEntries(HistoryData.loadEntries(getContext(), month, year, day));
        summaryText.setText(getString(R.string.history_entry_count, entries.size()));
    }
}
