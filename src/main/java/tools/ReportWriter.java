/*
 * Builds the CSV by walking each enabled section in a fixed order (infusions, then bleeds, then
 * activity), writing each as a title line, a header row, the data rows and a blank line. The
 * static ConnectionState flags are read when write runs, so they must be set before the call.
 * Every row goes through line, which quotes fields as CSV requires and ends each line with CRLF;
 * painText and duration turn stored values into readable text on the way.
 */
package tools;

import android.content.Context;

import com.pelletix.hemo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import common.ConnectionState;
import models.ActivityDuration;
import models.StepsEntry;

/**
 * Writes the spreadsheet (CSV) version of the report into the cache directory, next to the PDF,
 * with one section per selected data type (ConnectionState.*_ENABLED) and the activity rows that
 * ConnectionState.SELECTED_GRAPH picks (1 intensity, 2 steps, otherwise durations).
 */
public class ReportWriter {

    public void write(List<List<String[]>> bleedsByMonth, List<List<String[]>> infusionsByMonth,
                      List<List<String[]>> intensityDetailsByMonth, List<ActivityDuration> durations,
                      List<StepsEntry> steps, String csvFileName, Context context) throws IOException {
        // Any file of the same name in the cache directory is overwritten, since FileOutputStream
        // truncates it.
        File file = new File(context.getCacheDir(), csvFileName);
        // try-with-resources closes the writer even when a write throws; the IOException still
        // reaches the caller.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            if (ConnectionState.INFUSION_ENABLED) {
                line(out, context.getString(R.string.infusionStr));
                line(out, "Date", "Factor", "Total IU", "Individual doses", "Treatment type", "Notes");
                for (List<String[]> month : infusionsByMonth) {
                    for (String[] row : month) {
                        // Each row must hold at least six entries, or an
                        // ArrayIndexOutOfBoundsException ends the write.
                        line(out, row[0], row[1], row[2], row[3], row[4], row[5]);
                    }
                }
                line(out);
            }
            if (ConnectionState.BLEED_ENABLED) {
                line(out, context.getString(R.string.bleedStr));
                line(out, "Date", "Location", "Type", "Severity", "Pain level", "Notes");
                for (List<String[]> month : bleedsByMonth) {
                    for (String[] row : month) {
                        // The fifth column holds the pain scale code, which is turned into its
                        // label before writing.
                        line(out, row[0], row[1], row[2], row[3], painText(context, row[4]), row[5]);
                    }
                }
                line(out);
            }
            if (ConnectionState.ACTIVITY_ENABLED) {
                line(out, context.getString(R.string.activityStr));
                if (ConnectionState.SELECTED_GRAPH == 1) {
                    line(out, "Date", "Intensity");
                    for (List<String[]> month : intensityDetailsByMonth) {
                        for (String[] row : month) {
                            line(out, row[0], row[1]);
                        }
                    }
                } else if (ConnectionState.SELECTED_GRAPH == 2) {
                    line(out, "Date", "Steps");
                    for (StepsEntry entry : steps) {
                        line(out, entry.getDate(), String.valueOf(entry.getSteps()));
                    }
                } else {
                    line(out, "Date", "Activity", "Duration", "Notes");
                    for (ActivityDuration entry : durations) {
                        line(out, entry.getDate(), entry.getActivityName(), duration(entry.getDuration()), entry.getNotes());
                    }
                }
                line(out);
            }
        }
    }

    private static String painText(Context context, String scale) {
        if (scale == null) {
            return "";
        }
        // Codes 2 to 6 map to rising pain labels; any other non-null value, 1 included, falls to
        // the no-pain label.
        switch (scale) {
            case "2":
                return context.getString(R.string.little_pain);
            case "3":
                return context.getString(R.string.mild_pain);
            case "4":
                return context.getString(R.string.moderate_pain);
            case "5":
                return context.getString(R.string.severe_pain);
            case "6":
                return context.getString(R.string.worst_pain);
            default:
                return context.getString(R.string.no_pain);
        }
    }

    /** Milliseconds as "h hr m min"; text that is not a number is written as it is. */
    private static String duration(String millis) {
        try {
            long ms = Long.parseLong(millis);
            // Whole hours, then leftover minutes, with seconds dropped, so 5400000 ms gives "1 hr
            // 30 min".
            return (ms / 3600000) + " hr " + (ms / 60000 % 60) + " min";
        } catch (NumberFormatException e) {
            // Long.parseLong throws NumberFormatException on null as well, which is why null is
            // handled here.
            return millis == null ? "" : millis;
        }
    }

    private static void line(Writer out, String... fields) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            String f = fields[i] == null ? "" : fields[i];
            // A field with a comma, quote or line break is wrapped in quotes with inner quotes
            // doubled, so a"b becomes "a""b".
            if (f.contains(",") || f.contains("\"") || f.contains("\n") || f.contains("\r")) {
                f = "\"" + f.replace("\"", "\"\"") + "\"";
            }
            sb.append(f);
        }
        // With no fields, as in line(out), this writes just CRLF, the blank line between sections.
        sb.append("\r\n");
        out.write(sb.toString());
    }
}
