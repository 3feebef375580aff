/*
 * Shows one day's heart-rate and per-minute step readings for the session patient as two line
 * charts plus a text summary. onCreateView works out the start of the day from the fragment
 * arguments. load fills the two lists from that day's database rows, draw turns each list into a
 * chart with hours on the x axis, and the summary is computed from the same lists. The lists are
 * fields that are cleared on every load, so re-creating the view does not duplicate points.
 */
package health;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelletix.hemo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import core.SessionManager;
import database.DatabaseHelper;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import model.PatientProfile;
import models.TimeValue;

/**
 * Health details of one day from the activity tracker: the heart rate and the steps of each
 * minute, drawn over the hours of the day, with the day's range and total.
 */
public class ReportHealthFragment extends Fragment {

    private final ArrayList<TimeValue> heartRates = new ArrayList<>();
    private final ArrayList<TimeValue> stepsPerMinute = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_health, container, false);
        // Missing arguments are treated like an empty bundle, so the day falls back to today.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        Calendar day = Calendar.getInstance();
        // The time of day is zeroed first; the later set of year, month and day leaves it at
        // midnight, giving the day-start millis used both for the query and for placing points.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        try {
            // The month is taken as Calendar's zero-based value, hence the +1 in the title. All
            // three strings are parsed before set runs, so a missing or non-numeric one throws
            // NumberFormatException and leaves today untouched.
            day.set(Integer.parseInt(args.getString("year")), Integer.parseInt(args.getString("month")),
                    Integer.parseInt(args.getString("day")));
        } catch (RuntimeException e) {
            // No day given: today.
        }
        ((TextView) view.findViewById(R.id.health_title)).setText(getString(R.string.health_title,
                day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.YEAR)));

        load(inflater.getContext(), day.getTimeInMillis());

        int heartColor = ContextCompat.getColor(inflater.getContext(), R.color.history_bleed);
        int stepsColor = ContextCompat.getColor(inflater.getContext(), R.color.history_activity);
        draw((LineChartView) view.findViewById(R.id.heart_rate_chart), heartRates, day.getTimeInMillis(), heartColor);
        draw((LineChartView) view.findViewById(R.id.steps_minute_chart), stepsPerMinute, day.getTimeInMillis(), stepsColor);

        TextView summary = view.findViewById(R.id.health_summary);
        // There are three summary cases: no data at all, steps only, or heart rate plus steps.
        if (heartRates.isEmpty() && stepsPerMinute.isEmpty()) {
            summary.setText(R.string.health_no_data);
        } else {
            // min starts at Double.MAX_VALUE and max at 0 so the first reading replaces both; e.g.
            // rates 60, 72 and 78 give min 60, max 78 and mean 210/3 = 70.
            double min = Double.MAX_VALUE;
            double max = 0;
            double sum = 0;
            for (TimeValue value : heartRates) {
                min = Math.min(min, value.getValue());
                max = Math.max(max, value.getValue());
                sum += value.getValue();
            }
            long steps = 0;
            for (TimeValue value : stepsPerMinute) {
                // Each minute's value is truncated to a whole count before adding, so 12.9 adds
                // 12.
                steps += (long) value.getValue();
            }
            // With no heart rates, the steps-only text avoids showing the MAX_VALUE minimum and
            // dividing by zero. The mean is rounded, while min and max are truncated to int.
            summary.setText(heartRates.isEmpty() ? getString(R.string.health_summary_steps, steps)
                    : getString(R.string.health_summary, (int) min, (int) Math.round(sum / heartRates.size()), (int) max, steps));
        }
        return view;
    }

    /** Reads the day's minute rows of both tracker tables. */
    private void load(Context context, long day) {
        heartRates.clear();
        stepsPerMinute.clear();
        PatientProfile patient = SessionManager.getInstance().getPatient();
        // With no session patient, both lists stay empty and the no-data text is shown.
        if (patient == null) {
            return;
        }
        // Both queries bind the patient id and the day-start millis. The cast makes SQLite compare
        // DateFormated as an integer, so only rows stored with exactly that midnight value match.
        String[] args = {patient.getPatientId(), String.valueOf(day)};
        DatabaseHelper database = new DatabaseHelper(context);
        database.open();
        try {
            // The join through PatientAttribute keeps only this patient's rows, and ordering by
            // ActivityDate keeps the line points in time order.
            Cursor c = database.getDatabase().rawQuery("select b.ActivityDate, b.HeartRates from PatientAttribute pa, heartRatesInMinutes b"
                    + " where pa._id=b.patientAttributeID and pa.patientID=? and b.DateFormated=cast(? as integer) order by b.ActivityDate", args);
            while (c.moveToNext()) {
                heartRates.add(new TimeValue(c.getLong(0), c.getDouble(1)));
            }
            c.close();
            c = database.getDatabase().rawQuery("select b.ActivityDate, b.StepsInMinutes from PatientAttribute pa, stepsInMinutes b"
                    + " where pa._id=b.patientAttributeID and pa.patientID=? and b.DateFormated=cast(? as integer) order by b.ActivityDate", args);
            while (c.moveToNext()) {
                stepsPerMinute.add(new TimeValue(c.getLong(0), c.getDouble(1)));
            }
            c.close();
        } finally {
            // Closing in finally releases the database even when a query throws.
            database.close();
        }
    }

    /** One line over the hours of the day (x = hour, 0..24). */
    private static void draw(LineChartView chart, List<TimeValue> values, long dayStart, int color) {
        List<PointValue> points = new ArrayList<>();
        for (TimeValue value : values) {
            // x is hours since midnight as a float; a reading 48,600,000 ms after dayStart (13:30)
            // gives 13.5.
            points.add(new PointValue((value.getTime() - dayStart) / 3600000f, (float) value.getValue()));
        }
        Line line = new Line(points).setColor(color).setHasPoints(false).setStrokeWidth(1);
        List<Line> lines = new ArrayList<>();
        lines.add(line);
        LineChartData data = new LineChartData(lines);
        data.setAxisXBottom(new Axis().setTextColor(0xFF444444));
        data.setAxisYLeft(new Axis().setHasLines(true).setTextColor(0xFF444444));
        // Zoom is off so the whole day stays in view.
        chart.setZoomEnabled(false);
        chart.setLineChartData(data);
    }
}
