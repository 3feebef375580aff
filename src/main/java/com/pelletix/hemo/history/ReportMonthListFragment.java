/*
 * Lists every entry of one month, with the month and year taken from the arguments or the current
 * date. The action button sends the host back to the month report for the same month. Each refresh
 * sets the title, passes the month and year to the host, keeps the chart hidden and shows the
 * entries with their count.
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
 * Every entry logged in one month, oldest first: tap to edit, long press to delete. The button
 * goes back to the month report.
 */
public class ReportMonthListFragment extends ReportBaseFragment {

    private int month;
    private int year;

    @Override
    String tagName() {
        return "report_month_list_fragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        Calendar now = Calendar.getInstance();
        month = args.getInt("graphMonthInt", now.get(Calendar.MONTH));
        year = args.getInt("graphYearInt", now.get(Calendar.YEAR));
        // Only the list is used here; refresh hides the chart again as well.
        chart.setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.history_show_summary);
        actionButton.setOnClickListener(v -> {
            if (host() != null) {
                host().returnToMonthReport(month, year);
            }
        });
        return view;
    }

    @Override
    void refresh() {
        if (getContext() == null) {
            return;
        }
        titleText.setText(MonthNames.getName(month) + " " + year);
        if (host() != null) {
            host().setMonth(month);
            host().setYear(year);
        }
        chart.setVisibility(View.GONE);
        // Day 0 is the same argument the month report passes when it loads all of the month's
        // entries.
        showEntries(HistoryData.loadEntries(getContext(), month, year, 0));
        summaryText.setText(getString(R.string.history_entry_count, entries.size()));
    }
}
