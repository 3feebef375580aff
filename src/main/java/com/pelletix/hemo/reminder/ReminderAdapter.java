/*
 * Adapter over the list it is handed, which it keeps rather than copies, so the rows follow that
 * list. getView fills each reused or newly inflated row from one reminder.
 */
package com.pelletix.hemo.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelletix.hemo.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import model.Reminder;

/**
 * Rows of the not-yet-saved reminders: day name, date, 12-hour "hh:mm" time and AM/PM, made from
 * the reminder's date and 24-hour hour and minutes.
 */
public class ReminderAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<Reminder> reminders;
    /**
     * Reminder dates must match this pattern for the day name to be found; dayFormat prints the
     * short day name in the default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE");

    public ReminderAdapter(Context context, ArrayList<Reminder> reminders) {
        this.inflater = LayoutInflater.from(context);
        this.reminders = reminders;
    }

    @Override
    public int getCount() {
        // A null list shows as empty rather than failing.
        return reminders == null ? 0 : reminders.size();
    }

    @Override
    public Reminder getItem(int position) {
        return reminders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : inflater.inflate(R.layout.reminder_list_item, parent, false);
        Reminder reminder = reminders.get(position);
        // If the date does not parse, the day name stays empty and the row still shows.
        String day = "";
        try {
            day = dayFormat.format(dateFormat.parse(reminder.getDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Hour and minutes are numeric strings; trim drops surrounding spaces before parsing.
        int hour = Integer.parseInt(reminder.getHour().trim());
        int minutes = Integer.parseInt(reminder.getMinutes().trim());
        // Hour 0 gives 12 AM, hour 12 gives 12 PM and hour 13 gives 1 PM; minutes of 5 print as
        // "05".
        int hour12 = hour % 12 == 0 ? 12 : hour % 12;
        ((TextView) row.findViewById(R.id.tv_day)).setText(day);
        ((TextView) row.findViewById(R.id.tv_date)).setText(reminder.getDate());
        ((TextView) row.findViewById(R.id.tv_time)).setText(String.format("%02d:%02d", hour12, minutes));
        ((TextView) row.findViewById(R.id.tv_time_AMPM)).setText(hour < 12 ? "AM" : "PM");
        return row;
    }
}
