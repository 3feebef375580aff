/*
 * Lets the user toggle days on a Caldroid month calendar and passes them on as Reminder objects.
 * onSelectDate stamps the tapped day with the current time of day and rejects past days.
 * updateDateCell then toggles the cell through its view tag, keeping selectedDates, selectedCount
 * and the Done menu item in step. Done calls openReminderList, which parses each stored timestamp
 * into a Reminder and starts ReminderListActivity with the whole list. onResume empties that list
 * so the next batch starts fresh.
 */
package com.pelletix.hemo.reminder;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import model.Reminder;

import com.pelletix.hemo.R;
import com.pelletix.hemo.resources.SafetyInfo;
import com.pelletix.hemo.resources.TermsAndConditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import androidx.core.text.HtmlCompat;

import core.SessionManager;
import core.BaseActivity3;

public class CalendarActivity extends BaseActivity3 {

    // Calendar instance
    private CaldroidFragment caldroidFragment;

    private TextView selectedCountView;
    private MenuItem doneMenuItem;
    private ImageView datesSelectedIcon;

    /**
     * Keyed by the day in dateFormat ("M/d/yyyy"), so a day appears only once; the value is the
     * full dateTimeFormat timestamp that openReminderList parses.
     */
    private HashMap<String, String> selectedDates = new HashMap<String, String>();
    /**
     * Filled by openReminderList and emptied in onResume.
     */
    private final ArrayList<Reminder> reminders = new ArrayList<>();

    /**
     * Replaced in onCreate by the "k10" extra; used in the header text and as each Reminder's
     * event type.
     */
    private String eventType = "Infusion";
    /**
     * Number of cells currently tagged as selected; onPrepareOptionsMenu uses it to enable or
     * disable Done.
     */
    private int selectedCount = 0;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateTimeFormat;

    /**
     * Compares against the current time cut down to the minute, so a date later in the current
     * minute counts as future. For example, with now at 10:30:45, the reference is 10:30:00 and a
     * date at 10:30:45 gives a positive result. Any exception returns -1, which callers treat as
     * past.
     */
    private int compareToNow(Date comparisonDate) {
        try {
            Calendar nowTime = Calendar.getInstance();
            nowTime.setTime(new Date());
            nowTime.set(Calendar.SECOND, 0);
            nowTime.set(Calendar.MILLISECOND, 0);
            return comparisonDate.compareTo(nowTime.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * A null tag marks an unselected cell, and "1" marks a selected one; each call flips that
     * state. inputDate is the bare day from Caldroid, used for the fragment's selection, while
     * date also carries the time of day, used for the map value and the comparison.
     */
    private void updateDateCell(Date inputDate, Date date, View cell, int position) {
        Object tagObj = cell.getTag();
        // Column 0 takes the "no_line" background variant in both states.
        boolean isFirstCol = position % 7 == 0;
        if (tagObj == null) {
            cell.setBackgroundResource(isFirstCol ? R.drawable.cal_date_selected_no_line_bg
                    : R.drawable.cal_date_selected_bg);
            ((TextView) cell).setTextColor(getApplicationContext().getColor(R.color.caldroid_blue_selected_date));
            cell.setTag("1");
            String dateString = dateTimeFormat.format(date);
            caldroidFragment.setSelectedDate(inputDate);
            // A count of 0 before the increment means this is the first selection, so the
            // selected-dates panel is shown.
            if (selectedCount == 0) {
                findViewById(R.id.rel_selected_dates).setVisibility(View.VISIBLE);
            }
            invalidateOptionsMenu();
            selectedCount++;
            String dateKey = dateFormat.format(date);
            selectedDates.put(dateKey, dateString);

        } else {
            cell.setBackgroundResource(isFirstCol ? R.drawable.cal_date_cell_no_line_bg
                    : R.drawable.cal_date_cell_bg);
            ((TextView) cell).setTextColor(Color.WHITE);
            cell.setTag(null);
            String dateKey = dateFormat.format(date);
            selectedDates.remove(dateKey);
            caldroidFragment.clearSelectedDate(inputDate);

            // The today style is restored only when date equals the current time truncated to the
            // minute.
            int dateDiff = compareToNow(date);
            if (dateDiff == 0) {
                cell.setBackgroundResource(R.drawable.current_date_bg);
                ((TextView) cell).setTextColor(Color.BLACK);
            }
            Calendar inputCal = Calendar.getInstance();
            inputCal.setTime(inputDate);
            // Calendar.MONTH is zero-based; adding 1 matches the 1–12 numbering given to the
            // fragment in onCreate.
            int inputMonth = inputCal.get(Calendar.MONTH) + 1;

            int displayingMonth = caldroidFragment.getMonth();
            if (inputMonth != displayingMonth) {
                ((TextView) cell).setTextColor(getApplicationContext().getColor(R.color.caldroid_darker_gray));
            }

            // Keeps the count from going below zero.
            if (selectedCount > 0) {
                selectedCount = selectedCount - 1;
                invalidateOptionsMenu();
            } else {
                selectedCount = 0;
            }

        }

        // Both branches refresh the icon and the bold count; Done is enabled only while at least
        // one day is selected. doneMenuItem must already exist, which means onCreateOptionsMenu
        // has run.
        if (selectedCount <= 0) {
            doneMenuItem.setEnabled(false);
            invalidateOptionsMenu();
            datesSelectedIcon.setImageResource(R.drawable.icn_reminders_off);
            selectedCountView.setText(HtmlCompat.fromHtml("<b>" + selectedCount + "</b>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            datesSelectedIcon.setImageResource(R.drawable.icn_reminders_on);
            doneMenuItem.setEnabled(true);
            selectedCountView.setText(HtmlCompat.fromHtml("<b>" + selectedCount + "</b>", Html.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Called at the end of onCreate, while selectedCount is still 0, so the "off" icon branch is
     * taken there.
     */
    private void resetSelection() {
        selectedDates = new HashMap<>();
        caldroidFragment.clearSelectedDates();
        if (selectedCount > 0) {
            if (datesSelectedIcon != null) {
                datesSelectedIcon.setImageResource(R.drawable.icn_reminders_on);
                invalidateOptionsMenu();
            }
        } else {
            invalidateOptionsMenu();
            if (datesSelectedIcon != null) {
                datesSelectedIcon.setImageResource(R.drawable.icn_reminders_off);
            }
        }
    }

    private void openReminderList() {
        Intent intent = new Intent(CalendarActivity.this, ReminderListActivity.class);

        // HashMap iteration order is unspecified, so the reminders are not in date order.
        for (Map.Entry<String, String> entry : selectedDates.entrySet()) {
            String date = entry.getValue();
            Reminder reminder = new Reminder();
            try {
                Date calDate = dateTimeFormat.parse(date);
                // Request code is taken from the trailing digits of the timestamp
                String requestCode = "" + calDate.getTime();
                // The request code keeps the last 7 digits when the millisecond value has more
                // than 7 digits, the last 4 when it has 5–7, and "0" when it has 4 or fewer. For
                // example, 12345678 gives "2345678", and 12345 gives "2345".
                int reqCodeIndex = requestCode.length();
                String reqCode;

                if (reqCodeIndex > 7) {
                    reqCodeIndex = requestCode.length() - 7;
                    reqCode = requestCode.substring(reqCodeIndex, requestCode.length());
                } else if (reqCodeIndex <= 4) {
                    reqCode = "0";
                } else {
                    reqCodeIndex = requestCode.length() - 4;
                    reqCode = requestCode.substring(reqCodeIndex, requestCode.length());
                }
                reminder.setRequestCode(reqCode);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A dateTimeFormat string splits on spaces into [day name, M/d/yyyy, hh:mm:ss, AM/PM],
            // and the time splits on colons into hours, minutes and seconds.
            String dates[] = date.split(" ");
            String time[] = dates[2].split(":");
            reminder.setDate(dates[1]);
            reminder.setDayName(dates[0]);
            if (dates[3] == null || TextUtils.isEmpty(dates[3])) {
            } else {
                // Convert the 12-hour clock to 24-hour
                int hour = Integer.parseInt(time[0]);
                if (hour < 12) {
                    if (dates[3].equalsIgnoreCase("pm")) hour = hour + 12;
                } else if (hour == 12 && dates[3].equalsIgnoreCase("am")) {
                    hour = hour - 12;
                }
                time[0] = hour + "";
            }
            // Minutes and seconds keep the two digits from "mm:ss"; only the hour is rewritten.
            reminder.setHour(time[0]);
            reminder.setMinutes(time[1]);
            reminder.setSeconds(time[2]);
            reminder.setAmPm(dates[3].toLowerCase());
            // Requires a user in the session.
            reminder.setUserId(SessionManager.getInstance().getUser().getId());
            reminder.setEventType(eventType);
            reminder.setReminderId("-1");
            reminder.setStatus("0");
            reminder.setNote("");
            reminders.add(reminder);
        }

        // ArrayList is Serializable, so this resolves to the putExtra overload for Serializable
        // values.
        intent.putExtra("dates_list", reminders);
        // If ReminderListActivity is already in the task, the activities above it are cleared and
        // it is brought to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.txt_title);
        toolbarTitle.setText(getString(R.string.reminder_txt));
        setupToolbar(toolbar);
        datesSelectedIcon = findViewById(R.id.iv_dates_selected);
        final Resources res = getResources();
        Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Intent calendarIntent = getIntent();
        if (calendarIntent != null)
            eventType = calendarIntent.getStringExtra("k10");
        TextView tvCalendarHeader = (TextView) findViewById(R.id.tv_calendar_header);
        tvCalendarHeader.setTypeface(robotoRegular);
        tvCalendarHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvCalendarHeader.setText(String.format(res.getString(R.string.cal_header_message), eventType));

        selectedCountView = (TextView) findViewById(R.id.tv_dates_selected);
        selectedCountView.setTypeface(robotoRegular);
        selectedCountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

       dateFormat = new SimpleDateFormat("M/d/yyyy");
       // Hours here are 12-hour ("hh") with a marker, which openReminderList converts to 24-hour.
       // US English keeps the day name and marker single words and the marker "AM"/"PM".
       dateTimeFormat = new SimpleDateFormat("EEE M/d/yyyy hh:mm:ss a", Locale.US);
        caldroidFragment = new CaldroidFragment();
        // After recreation, the fragment's month and selection come from the key written in
        // onSaveInstanceState. Otherwise the fragment opens on the current month, as a 1-based
        // month number, and the current year.
        if (savedInstanceState != null) {
            caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        } else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            args.putBoolean("fitAllMonths", false);
            caldroidFragment.setArguments(args);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ll_calendar_view, caldroidFragment);
        transaction.commit();

        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(final Date date, final View view) {
                // Caldroid's grid starts on Sunday: the column (position % 7) is the day of week.
                Calendar dayOfDate = Calendar.getInstance();
                dayOfDate.setTime(date);
                // Calendar.SUNDAY is 1, so Sunday gives 0 and Wednesday gives 4 − 1 = 3.
                int position = dayOfDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
                GregorianCalendar now = new GregorianCalendar();
                // HOUR is the 12-hour field (0–11), so it is copied together with AM_PM. At
                // 3:20:10 PM, for example, the tapped day gets HOUR 3 and AM_PM PM.
                int hours = now.get(Calendar.HOUR);
                int minutes = now.get(Calendar.MINUTE);
                int seconds = now.get(Calendar.SECOND);
                int amPm = now.get(Calendar.AM_PM);

                final Calendar inputDate = Calendar.getInstance();
                inputDate.setTime(date);
                inputDate.set(Calendar.HOUR, hours);
                inputDate.set(Calendar.MINUTE, minutes);
                inputDate.set(Calendar.SECOND, seconds);
                inputDate.set(Calendar.AM_PM, amPm);
                Date formattedDate = inputDate.getTime();
                // Because the comparison is against now truncated to the minute, today with the
                // current time is at least 0 and can be selected; earlier days show the toast
                // instead.
                if (compareToNow(formattedDate) >= 0) {
                    updateDateCell(date, formattedDate, view, position);

                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cal_select_future_dates_message), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onChangeMonth(int previousMonth, int newMonth) {
            }
        };
        caldroidFragment.setCaldroidListener(listener);
        resetSelection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dynamic_done_change, menu);
        // Keeps the first menu item, Done, which updateDateCell enables and disables.
        doneMenuItem = menu.getItem(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every case, including unmatched ids, also reaches super.onOptionsItemSelected.
        switch (id) {
            case R.id.menu_done:
                openReminderList();
                break;
            case R.id.menusafetyinfo:
                Intent intent = new Intent(CalendarActivity.this, SafetyInfo.class);
                intent.putExtra("showActionBar", true);
                startActivity(intent);
                break;
            case R.id.menuterms:
                intent = new Intent(CalendarActivity.this, TermsAndConditions.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        doneMenuItem = menu.getItem(0);
        Drawable drawable;
        // Done is gray and disabled with no selection and tinted blue otherwise. mutate() gives
        // this drawable its own state, so the color filter does not spread to other uses of the
        // same resource.
        if (selectedCount <= 0) {
            doneMenuItem.setEnabled(false);
            drawable = getApplicationContext().getDrawable(R.drawable.done);
            drawable = drawable.mutate();
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        } else {
            doneMenuItem.setEnabled(true);
            drawable = getApplicationContext().getDrawable(R.drawable.done);
            drawable = drawable.mutate();
            drawable.setColorFilter(getApplicationContext().getColor(R.color.pfzier_blue), PorterDuff.Mode.SRC_IN);
        }
        doneMenuItem.setIcon(drawable);
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, including the first start. It empties reminders so
        // the next Done builds a new list instead of adding to the previous one.
        for (Iterator<Reminder> iter = reminders.iterator(); iter.hasNext();) {
            iter.next();
            iter.remove();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (caldroidFragment != null) {
            // Only the Caldroid state is saved, under the key that onCreate restores from.
            caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
    }
}
