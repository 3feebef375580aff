/*
 * Shows one seven-day block of a month; the week number, month and year come from the arguments.
 * Each refresh works out the block's first and last day and loads the whole month's entries and
 * steps. From these it builds both the chart values and one row per day. The days list keeps the
 * day number behind each row, so a tap opens the right day report. The chart choice comes from the
 * arguments until onDefaultViewChanged replaces it.
 */
package com.pelletix.hemo.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.pelletix.hemo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One week of a month (days 1-7, 8-14, ...): a chart of the chosen data per day and one row per
 * day, each opening the day report.
 */
public class ReportWeekFragment extends ReportBaseFragment {

    private int week;
    private int month;
    private int year;
    private String reportType;
    /**
     * Runs parallel to the list rows: position i holds the day number of row i.
     */
    private final List<Integer> days = new ArrayList<>();

    @Override
    String tagName() {
        return "report_week_fragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        Calendar now = Calendar.getInstance();
        week = args.getInt("graph_week_int", 1);
        month = args.getInt("graphMonthInt", now.get(Calendar.MONTH));
        year = args.getInt("graphYearInt", now.get(Calendar.YEAR));
        reportType = args.getString("report_type_selected");
        actionButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDefaultViewChanged(String defaultView) {
        // Stored so that later refreshes use the new choice instead of the one passed in the
        // arguments.
        reportType = defaultView;
        super.onDefaultViewChanged(defaultView);
    }

    @Override
    void refresh() {
        if (getContext() == null) {
            return;
        }
        if (host() != null) {
            host().setMonth(month);
            host().setYear(year);
        }
        int daysInMonth = HistoryData.daysInMonth(month, year);
        // Week 5 of a 30-day month gives first 29 and last 30, because the last block is cut off
        // at the month's end.
        int first = (week - 1) * 7 + 1;
        int last = Math.min(week * 7, daysInMonth);
        titleText.setText(getString(R.string.history_week_title, week, month + 1, first, month + 1, last, year));
        ArrayList<HistoryItem> items = HistoryData.loadEntries(getContext(), month, year, 0);
        long[] steps = HistoryData.loadStepsPerDay(getContext(), month, year);
        // When neither the arguments nor a later change supplied a view, the shared default is
        // used.
        String view = reportType == null ? defaultView() : reportType;
        // Cleared before refilling, so that positions keep matching the rows built below.
        days.clear();
        List<String> rows = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // A week number past the month's end gives last less than first; the max keeps the array
        // length at 0 instead of negative.
        float[] values = new float[Math.max(0, last - first + 1)];
        for (int d = first; d <= last; d++) {
            List<HistoryItem> dayItems = new ArrayList<>();
            int infusions = 0;
            int bleeds = 0;
            long activity = 0;
            for (HistoryItem item : items) {
                if (HistoryData.dayOf(item.getDate()) != d) {
                    continue;
                }
                dayItems.add(item);
                if (item.getType() == HistoryItem.TYPE_INFUSION) {
                    infusions++;
                } else if (item.getType() == HistoryItem.TYPE_BLEED) {
                    bleeds++;
                } else if (item.getType() == HistoryItem.TYPE_ACTIVITY) {
                    activity += item.getValue();
                }
            }
            // values is indexed from the block's first day, while steps is indexed from day 1 of
            // the month.
            values[d - first] = chartValue(dayItems, view, false, steps[d - 1]);
            labels.add(String.valueOf(d));
            days.add(d);
            // The row's counts and summed activity come from the same pass that built dayItems.
            rows.add(getString(R.string.history_day_row, month + 1, d, infusions, bleeds,
                    HistoryData.formatDuration(activity)));
        }
        drawChart(values, labels, colorFor(view));
        summaryText.setText(chartCaption(view));
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemLongClickListener(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (host() != null) {
                    host().showDayReport(days.get(position), month, year);
                }
            }
        });
    }
}
