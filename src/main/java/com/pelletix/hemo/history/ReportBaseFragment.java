/*
 * Base class for the report fragments on the history screen. It inflates the shared report layout,
 * owns the entry list and its adapter, draws the column chart and reloads when the host signals a
 * change. On each resume it stores its tag in HistoryActivityUpdated.currentReportFragment,
 * registers as the host's delete, view-type, default-view and activity-type listener, then calls
 * refresh. The same refresh runs after an edit returns and after each host callback while the
 * fragment is attached. Subclasses supply tagName and refresh, and use chartValue, drawChart and
 * showEntries to fill the views. View type, default view and activity type come from static fields
 * in ConnectionState.
 */
package com.pelletix.hemo.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelletix.hemo.R;

import java.util.ArrayList;
import java.util.List;

import common.ConnectionState;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * Common part of the report fragments hosted by HistoryActivityUpdated: the shared layout, the
 * entry list (tap to edit, long press to delete), the column chart and the drawer settings.
 */
abstract class ReportBaseFragment extends Fragment implements HistoryActivityUpdated.RecordDeleteListener,
        HistoryActivityUpdated.ViewTypeListener, HistoryActivityUpdated.DefaultViewListener,
        HistoryActivityUpdated.ActivityTypeListener {

    /**
     * Request code for editor launches; onActivityResult refreshes only for this code.
     */
    static final int REQUEST_EDIT = 21;

    protected TextView titleText;
    protected View prevButton;
    protected View nextButton;
    protected ColumnChartView chart;
    protected TextView summaryText;
    protected TextView actionButton;
    protected ListView listView;
    protected TextView emptyText;
    protected View progressLayout;
    /**
     * The adapter uses this same list, so showEntries changes it in place and never replaces it.
     */
    protected final ArrayList<HistoryItem> entries = new ArrayList<>();
    private EntryAdapter adapter;

    /** Tag of this fragment, stored in HistoryActivityUpdated.currentReportFragment while shown. */
    abstract String tagName();

    /** Reloads the data and refreshes the views. */
    abstract void refresh();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        titleText = view.findViewById(R.id.report_title);
        prevButton = view.findViewById(R.id.report_prev);
        nextButton = view.findViewById(R.id.report_next);
        chart = view.findViewById(R.id.report_chart);
        summaryText = view.findViewById(R.id.report_summary);
        actionButton = view.findViewById(R.id.report_action);
        listView = view.findViewById(R.id.report_list);
        emptyText = view.findViewById(R.id.report_empty);
        progressLayout = view.findViewById(R.id.report_progress);
        // With zoom and scroll off, the chart stays a fixed overview.
        chart.setZoomEnabled(false);
        chart.setScrollEnabled(false);
        adapter = new EntryAdapter(inflater.getContext(), entries);
        listView.setAdapter(adapter);
        // The empty view is shown in place of the list while entries is empty.
        listView.setEmptyView(emptyText);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are registered on every resume, before refresh, and only when the hosting
        // activity is a HistoryActivityUpdated.
        HistoryActivityUpdated.currentReportFragment = tagName();
        HistoryActivityUpdated host = host();
        if (host != null) {
            host.setRecordDeleteListener(this);
            host.setViewTypeListener(this);
            host.setDefaultViewListener(this);
            host.setActivityTypeListener(this);
        }
        refresh();
    }

    protected HistoryActivityUpdated host() {
        return getActivity() instanceof HistoryActivityUpdated ? (HistoryActivityUpdated) getActivity() : null;
    }

    protected String userMode() {
        Bundle args = getArguments();
        // If the arguments or the key are missing, the mode defaults to "Patient".
        return args == null ? "Patient" : args.getString("User_Mode", "Patient");
    }

    protected boolean isGraphView() {
        // Any value other than "view_type_list", including null, means graph view.
        return !"view_type_list".equals(ConnectionState.viewType);
    }

    /** The data the charts show: infusions_selected, bleeds_selected or activity_selected. */
    protected String defaultView() {
        return ConnectionState.defaultView == null ? "infusions_selected" : ConnectionState.defaultView;
    }

    protected int colorFor(String view) {
        int color;
        if ("bleeds_selected".equals(view)) {
            color = R.color.history_bleed;
        } else if ("activity_selected".equals(view)) {
            color = R.color.history_activity;
        } else {
            color = R.color.history_infusion;
        }
        // Uses requireContext, so this must only run while the fragment is attached.
        return ContextCompat.getColor(requireContext(), color);
    }

    /** Title of the chart's data for the chosen view and activity measure. */
    protected String chartCaption(String view) {
        if ("bleeds_selected".equals(view)) {
            return getString(R.string.history_chart_bleeds);
        } else if ("activity_selected".equals(view)) {
            // An activityType of 2 selects steps; any other value shows active hours.
            return ConnectionState.activityType == 2 ? getString(R.string.history_chart_steps)
                    : getString(R.string.history_chart_active_hours);
        }
        return getString(R.string.history_chart_infusions);
    }

    /**
     * Chart value of a group of entries: the number of infusions, the highest bleed severity
     * (or the number of bleeds when countBleeds), or the active hours; steps are passed in.
     */
    protected float chartValue(List<HistoryItem> items, String view, boolean countBleeds, long steps) {
        // Only entries whose type matches the view are counted, so an unknown view gives 0.
        float value = 0;
        for (HistoryItem item : items) {
            if ("bleeds_selected".equals(view) && item.getType() == HistoryItem.TYPE_BLEED) {
                // Severity levels run from 0 to 3, so max mode gives the worst bleed of the group.
                // For example, levels 1 and 3 give 3 in max mode and 2 in count mode.
                value = countBleeds ? value + 1 : Math.max(value, item.getValue());
            } else if ("activity_selected".equals(view) && item.getType() == HistoryItem.TYPE_ACTIVITY) {
                // Converts milliseconds to hours, so 5,400,000 ms adds 1.5.
                value += item.getValue() / 3600000f;
            } else if ("infusions_selected".equals(view) && item.getType() == HistoryItem.TYPE_INFUSION) {
                value++;
            }
        }
        // In steps mode, the step total passed in replaces whatever the loop added up.
        if ("activity_selected".equals(view) && ConnectionState.activityType == 2) {
            return steps;
        }
        return value;
    }

    /** One column per value, labelled below; the chart is hidden in list view. */
    protected void drawChart(float[] values, List<String> labels, int color) {
        // The chart data is still built while the chart is hidden in list view.
        chart.setVisibility(isGraphView() ? View.VISIBLE : View.GONE);
        List<Column> columns = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<>();
        // labels must hold at least values.length items, or get(i) throws.
        for (int i = 0; i < values.length; i++) {
            List<SubcolumnValue> sub = new ArrayList<>();
            sub.add(new SubcolumnValue(values[i], color));
            columns.add(new Column(sub));
            axisValues.add(new AxisValue(i).setLabel(labels.get(i)));
        }
        ColumnChartData data = new ColumnChartData(columns);
        // 0xFF444444 is opaque dark grey. Label width is capped at 3 characters on the X axis and
        // 5 on the Y axis.
        data.setAxisXBottom(new Axis(axisValues).setTextColor(0xFF444444).setMaxLabelChars(3));
        data.setAxisYLeft(new Axis().setHasLines(true).setTextColor(0xFF444444).setMaxLabelChars(5));
        chart.setColumnChartData(data);
    }

    protected void showEntries(List<HistoryItem> items) {
        // Cleared and refilled in place because the adapter holds this same list.
        entries.clear();
        entries.addAll(items);
        adapter.notifyDataSetChanged();
        // Both listeners are set again on each call, and each setter replaces the previous
        // listener.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEditor(entries.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryActivityUpdated host = host();
                if (host == null) {
                    return false;
                }
                Bundle params = new Bundle();
                params.putInt("Position", position);
                // Passes a copy of the list with the position, so the bundle holds a snapshot that
                // later showEntries calls do not change.
                params.putParcelableArrayList("LIST", new ArrayList<>(entries));
                host.onDialogAction(1, params);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
    }

    /** Infusions open in the infusion editor, activities in the activity screen; bleeds are shown only. */
    private void openEditor(HistoryItem item) {
        Intent intent = new Intent();
        if (item.getType() == HistoryItem.TYPE_INFUSION) {
            intent.setClassName(requireContext(), "com.pelletix.hemo.logging.EditInfusion");
        } else if (item.getType() == HistoryItem.TYPE_ACTIVITY) {
            intent.setClassName(requireContext(), "com.pelletix.hemo.logging.NewActivity");
            intent.putExtra("isEditable", true);
        } else {
            // Bleeds, and any other type, start nothing.
            return;
        }
        // The id is sent as text with flag "history". The request code is REQUEST_EDIT, so a
        // refresh follows whatever result code comes back.
        intent.putExtra("_id", String.valueOf(item.getId()));
        intent.putExtra("flag", "history");
        startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // isAdded stops a refresh after the fragment is detached, when requireContext inside
        // refresh would throw.
        if (requestCode == REQUEST_EDIT && isAdded()) {
            refresh();
        }
    }

    @Override
    public void onRecordDeleted(int index, int id, int type) {
        // The index, id and type of the deleted record are not used; a full reload rebuilds the
        // list.
        if (isAdded()) {
            refresh();
        }
    }

    @Override
    public void onViewTypeChanged(String viewType) {
        if (isAdded()) {
            refresh();
        }
    }

    @Override
    public void onDefaultViewChanged(String defaultView) {
        if (isAdded()) {
            refresh();
        }
    }

    @Override
    public void onActivityTypeChanged(int activityType) {
        if (isAdded()) {
            refresh();
        }
    }

    /** Two-line rows: the entry's title, then its time and details. */
    private static class EntryAdapter extends ArrayAdapter<HistoryItem> {

        EntryAdapter(Context context, List<HistoryItem> items) {
            // simple_list_item_2 has text1 and text2. text1 is the field ArrayAdapter fills
            // itself, but getView overwrites both fields.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Calling super.getView keeps the recycling of convertView.
            View view = super.getView(position, convertView, parent);
            HistoryItem item = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
            String detail = item.getDate() == null ? "" : item.getDate();
            if (item.getDetail() != null && !item.getDetail().isEmpty()) {
                // The detail is added after a spaced middle dot only when it is non-empty, e.g.
                // the date text followed by "  ·  Mild, Joint".
                detail = detail + "  ·  " + item.getDetail();
            }
            ((TextView) view.findViewById(android.R.id.text2)).setText(detail);
            return view;
        }
    }
}
