/*
 * Builds a yearly view from every entry of the shown year, grouped by month. Per-month counts and
 * totals go into fixed 12-slot arrays, which the chart, the rows and openMonth all read. The
 * arrows move the year back freely but forward only up to the current year, and each move is
 * followed by a full refresh. Tapping a row opens that month: in graph view as a report scaled by
 * the year's highest monthly totals, otherwise as its entry list.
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

import common.ConnectionState;
import tools.MonthNames;

/**
 * Yearly overview (the default history screen): a chart of the chosen data per month and one row
 * per month with its infusion, bleed and activity totals. A month opens its month report (graph
 * view) or its entry list (list view).
 */
public class ReportYearFragment extends ReportBaseFragment {

    private int year = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Indexed by 0-based month and kept as fields, because openMonth reads them after refresh has
     * filled them.
     */
    private final int[] infusions = new int[12];
    private final int[] bleeds = new int[12];
    private final float[] activeHours = new float[12];
    private final long[] steps = new long[12];

    @Override
    String tagName() {
        return "report_year_fragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        prevButton.setOnClickListener(v -> {
            year--;
            refresh();
        });
        nextButton.setOnClickListener(v -> {
            if (year < Calendar.getInstance().get(Calendar.YEAR)) {
                year++;
                refresh();
            }
        });
        actionButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    void refresh() {
        if (getContext() == null) {
            return;
        }
        titleText.setText(String.valueOf(year));
        // Disabled in the current year; the click handler checks the same bound, so the year can
        // never pass it.
        nextButton.setEnabled(year < Calendar.getInstance().get(Calendar.YEAR));
        if (host() != null) {
            host().setYear(year);
        }
        // Month -1 is passed here to load the whole year; the items are split by month below.
        ArrayList<HistoryItem> items = HistoryData.loadEntries(getContext(), -1, year, 0);
        List<List<HistoryItem>> byMonth = new ArrayList<>();
        // The arrays are fields reused across refreshes, so every slot is reset before counting
        // starts.
        for (int m = 0; m < 12; m++) {
            byMonth.add(new ArrayList<>());
            infusions[m] = 0;
            bleeds[m] = 0;
            activeHours[m] = 0;
            steps[m] = 0;
        }
        for (HistoryItem item : items) {
            int m = HistoryData.monthOf(item.getDate());
            // Items whose month falls outside 0 to 11 are skipped rather than used as an index
            // past the arrays.
            if (m < 0 || m > 11) {
                continue;
            }
            byMonth.get(m).add(item);
            if (item.getType() == HistoryItem.TYPE_INFUSION) {
                infusions[m]++;
            } else if (item.getType() == HistoryItem.TYPE_BLEED) {
                bleeds[m]++;
            } else if (item.getType() == HistoryItem.TYPE_ACTIVITY) {
                activeHours[m] += item.getValue() / 3600000f;
            }
        }
        // Steps are loaded month by month only when activityType is 2; otherwise every steps slot
        // stays 0 and the rows show hours instead.
        boolean wantSteps = ConnectionState.activityType == 2;
        for (int m = 0; m < 12 && wantSteps; m++) {
            for (long s : HistoryData.loadStepsPerDay(getContext(), m, year)) {
                steps[m] += s;
            }
        }

        String view = defaultView();
        float[] values = new float[12];
        List<String> labels = new ArrayList<>();
        for (int m = 0; m < 12; m++) {
            values[m] = chartValue(byMonth.get(m), view, true, steps[m]);
            // Each label is the first three letters of a month name, so every name must have at
            // least three characters.
            labels.add(MonthNames.getName(m).substring(0, 3));
        }
        drawChart(values, labels, colorFor(view));
        summaryText.setText(chartCaption(view));

        List<String> rows = new ArrayList<>();
        for (int m = 0; m < 12; m++) {
            // The activity column uses the same activityType 2 test as the step loading above.
            rows.add(getString(R.string.history_year_row, MonthNames.getName(m), infusions[m], bleeds[m],
                    wantSteps ? getString(R.string.history_steps_value, steps[m])
                            : getString(R.string.history_hours_value, activeHours[m])));
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemLongClickListener(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openMonth(position);
            }
        });
    }

    /** Opens a month: its report with the year's highest totals as scale, or its list in list view. */
    private void openMonth(int month) {
        HistoryActivityUpdated host = host();
        if (host == null) {
            return;
        }
        if (!isGraphView()) {
            host.returnToMonthList(month, year);
            return;
        }
        // Starting at 1 keeps every scale at least 1, even for a year with no entries.
        float maxInfusions = 1;
        float maxBleeds = 1;
        float maxHours = 1;
        float maxSteps = 1;
        for (int m = 0; m < 12; m++) {
            maxInfusions = Math.max(maxInfusions, infusions[m]);
            maxBleeds = Math.max(maxBleeds, bleeds[m]);
            maxHours = Math.max(maxHours, activeHours[m]);
            maxSteps = Math.max(maxSteps, steps[m]);
        }
        String monthIntensity = HistoryData.loadMonthIntensity(getContext(), month, year);
        // Passes the month's own totals beside the year's maxima; both come from the arrays filled
        // by the last refresh.
        host.showMonthReport(steps[month], maxSteps, bleeds[month], maxBleeds, infusions[month], maxInfusions,
                monthIntensity, activeHours[month], maxHours, month, year);
    }
}
