/*
 * Builds a month summary from the month's entries and per-day step counts: three progress bars, a
 * per-day chart of the chosen data and one row per seven-day block. The month and year start from
 * the arguments or the current date and change through the arrow buttons. After each change,
 * refresh reads them again and redraws everything. The bars are scaled by maxima passed in the
 * arguments, and the action button and the week rows hand navigation to the host.
 */
package com.pelletix.hemo.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelletix.hemo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import common.ConnectionState;
import tools.MonthNames;

/**
 * Month summary: infusion, bleed and activity totals against the year's highest month, a daily
 * chart of the chosen data and the month's weeks, each opening its week report.
 */
public class ReportMonthFragment extends ReportBaseFragment {

    private int month;
    private int year;

    @Override
    String tagName() {
        return "report_month_fragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        Calendar now = Calendar.getInstance();
        month = args.getInt("graphMonthInt", now.get(Calendar.MONTH));
        year = args.getInt("graphYearInt", now.get(Calendar.YEAR));
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        prevButton.setOnClickListener(v -> moveMonth(-1));
        nextButton.setOnClickListener(v -> moveMonth(1));
        progressLayout.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.history_show_entries);
        actionButton.setOnClickListener(v -> {
            if (host() != null) {
                host().returnToMonthList(month, year);
            }
        });
        return view;
    }

    /**
     * Steps from the first day of the shown month so that Calendar rolls the year over: month 11
     * with delta 1 becomes month 0 of the next year. A target month whose first day is still ahead
     * of the current moment is refused, so the current month can be reached but never a later one.
     */
    private void moveMonth(int delta) {
        Calendar cal = Calendar.getInstance();
        // Clearing zeroes the time fields as well, so the comparison below uses midnight on the
        // first of the month.
        cal.clear();
        cal.set(year, month, 1);
        cal.add(Calendar.MONTH, delta);
        if (cal.after(Calendar.getInstance())) {
            return;
        }
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        refresh();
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
        // The arguments are read on each refresh; a missing maximum is 0, which lets setProgress
        // scale that bar by its own value.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        ArrayList<HistoryItem> items = HistoryData.loadEntries(getContext(), month, year, 0);
        long[] stepsPerDay = HistoryData.loadStepsPerDay(getContext(), month, year);
        int infusionCount = 0;
        int bleedCount = 0;
        float hours = 0;
        long steps = 0;
        for (HistoryItem item : items) {
            if (item.getType() == HistoryItem.TYPE_INFUSION) {
                infusionCount++;
            } else if (item.getType() == HistoryItem.TYPE_BLEED) {
                bleedCount++;
            } else if (item.getType() == HistoryItem.TYPE_ACTIVITY) {
                // getValue is divided by 3,600,000, which reads it as milliseconds: a value of
                // 5,400,000 adds 1.5 hours.
                hours += item.getValue() / 3600000f;
            }
        }
        for (long s : stepsPerDay) {
            steps += s;
        }

        View root = getView();
        setProgress(root, R.id.progress_infusion, R.id.label_infusion, infusionCount,
                args.getFloat("graphInfusionMaxValue", 0),
                getString(R.string.history_month_infusions, infusionCount));
        setProgress(root, R.id.progress_bleed, R.id.label_bleed, bleedCount,
                args.getFloat("graphBleedMaxValue", 0),
                getString(R.string.history_month_bleeds, bleedCount));
        // activityType picks what the third bar shows: 2 shows the summed steps, 1 shows the
        // month's intensity on a 0 to 3 scale, and any other value shows the summed hours.
        if (ConnectionState.activityType == 2) {
            setProgress(root, R.id.progress_activity, R.id.label_activity, steps,
                    args.getFloat("graphStepsMaxValue", 0),
                    getString(R.string.history_month_steps, steps));
        } else if (ConnectionState.activityType == 1) {
            String intensity = HistoryData.loadMonthIntensity(getContext(), month, year);
            setProgress(root, R.id.progress_activity, R.id.label_activity, intensityLevel(intensity), 3,
                    getString(R.string.history_month_intensity, intensity));
        } else {
            setProgress(root, R.id.progress_activity, R.id.label_activity, hours,
                    args.getFloat("graphDurationMaxValue", 0),
                    getString(R.string.history_month_hours, hours));
        }

        String view = defaultView();
        int days = HistoryData.daysInMonth(month, year);
        float[] values = new float[days];
        List<String> labels = new ArrayList<>();
        // Each day collects its own items by scanning the whole month list. stepsPerDay is indexed
        // by d - 1, so it must hold at least one value per day of the month.
        for (int d = 1; d <= days; d++) {
            List<HistoryItem> dayItems = new ArrayList<>();
            for (HistoryItem item : items) {
                if (HistoryData.dayOf(item.getDate()) == d) {
                    dayItems.add(item);
                }
            }
            values[d - 1] = chartValue(dayItems, view, false, stepsPerDay[d - 1]);
            labels.add(String.valueOf(d));
        }
        drawChart(values, labels, colorFor(view));
        summaryText.setText(chartCaption(view));

        List<String> weeks = new ArrayList<>();
        // Rounds up to whole seven-day blocks: 31 days give 5 weeks, with the last covering days
        // 29 to 31, and 28 days give exactly 4.
        int weekCount = (days + 6) / 7;
        for (int w = 1; w <= weekCount; w++) {
            int first = (w - 1) * 7 + 1;
            int last = Math.min(w * 7, days);
            int count = 0;
            for (HistoryItem item : items) {
                int d = HistoryData.dayOf(item.getDate());
                if (d >= first && d <= last) {
                    count++;
                }
            }
            // month is 0-based, so one is added for display.
            weeks.add(getString(R.string.history_week_row, w, month + 1, first, month + 1, last, count));
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, weeks));
        listView.setOnItemLongClickListener(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (host() != null) {
                    // Row positions start at 0 while week numbers start at 1; the current
                    // defaultView() goes along so the week report uses the same chart choice.
                    host().showWeekReport(position + 1, month, year, defaultView());
                }
            }
        });
    }

    /**
     * Maps the stored intensity name onto the bar scale of 3 used in refresh; any name other than
     * the three listed gives 0.
     */
    private static int intensityLevel(String intensity) {
        switch (intensity) {
            case "High":
                return 3;
            case "Medium":
                return 2;
            case "Low":
                return 1;
            default:
                return 0;
        }
    }

    /** Fills one bar; its scale is the given maximum, or the value itself when that is larger. */
    private static void setProgress(View root, int barId, int labelId, float value, float max, String label) {
        ProgressBar bar = root.findViewById(barId);
        // The scale is the largest of max, value and 1. Value 3 with max 12 fills 250 of 1000, a
        // value above max fills the whole bar, and value 0 with max 0 divides by 1 and shows 0.
        float scale = Math.max(Math.max(max, value), 1);
        // A range of 1000 lets fractional values such as hours show as part of a step rather than
        // being rounded to whole units.
        bar.setMax(1000);
        bar.setProgress(Math.round(value / scale * 1000));
        ((TextView) root.findViewById(labelId)).setText(label);
    }
}
