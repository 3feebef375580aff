package caldroid;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelletix.hemo.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Month calendar for an androidx FragmentManager: a 7-column grid of date cells (weeks start on
 * Sunday) with previous/next arrows and, when "enableSwipe" is set, horizontal swipes to change the
 * month. Arguments: "month" (1-based), "year", "enableSwipe", "fitAllMonths" (always six week rows).
 * Selected dates are drawn with the selected cell background and tagged "1"; other cells have a
 * null tag, as the hosting screen expects when it restyles a tapped cell itself.
 */
public class CaldroidFragment extends Fragment {

    public static final String MONTH = "month";
    public static final String YEAR = "year";
    public static final String ENABLE_SWIPE = "enableSwipe";
    public static final String FIT_ALL_MONTHS = "fitAllMonths";
    public static final String SELECTED_DATES = "selectedDates";

    private int month = -1;
    private int year = -1;
    private boolean enableSwipe = true;
    private boolean fitAllMonths = false;
    private final ArrayList<Date> selectedDates = new ArrayList<>();
    private CaldroidListener caldroidListener;
    private TextView monthTitleView;
    private LinearLayout weeksLayout;

    public void setCaldroidListener(CaldroidListener caldroidListener) {
        this.caldroidListener = caldroidListener;
    }

    /** The month shown, 1-based. */
    public int getMonth() {
        return month;
    }

    public void setSelectedDate(Date date) {
        Date day = dayOf(date);
        if (!selectedDates.contains(day)) {
            selectedDates.add(day);
        }
    }

    public void clearSelectedDate(Date date) {
        selectedDates.remove(dayOf(date));
    }

    public void clearSelectedDates() {
        selectedDates.clear();
        refreshView();
    }

    /** Writes month, year, options and selected dates under key, for restoreStatesFromKey. */
    public void saveStatesToKey(Bundle outState, String key) {
        Bundle state = new Bundle();
        state.putInt(MONTH, month);
        state.putInt(YEAR, year);
        state.putBoolean(ENABLE_SWIPE, enableSwipe);
        state.putBoolean(FIT_ALL_MONTHS, fitAllMonths);
        long[] dates = new long[selectedDates.size()];
        for (int i = 0; i < dates.length; i++) {
            dates[i] = selectedDates.get(i).getTime();
        }
        state.putLongArray(SELECTED_DATES, dates);
        outState.putBundle(key, state);
    }

    public void restoreStatesFromKey(Bundle savedInstanceState, String key) {
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            setArguments(savedInstanceState.getBundle(key));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Calendar now = Calendar.getInstance();
        Bundle args = getArguments();
        if (args != null) {
            month = args.getInt(MONTH, -1);
            year = args.getInt(YEAR, -1);
            enableSwipe = args.getBoolean(ENABLE_SWIPE, true);
            fitAllMonths = args.getBoolean(FIT_ALL_MONTHS, false);
            long[] dates = args.getLongArray(SELECTED_DATES);
            if (dates != null) {
                for (long date : dates) {
                    setSelectedDate(new Date(date));
                }
            }
        }
        if (month < 1 || month > 12 || year < 0) {
            month = now.get(Calendar.MONTH) + 1;
            year = now.get(Calendar.YEAR);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.caldroid_view, container, false);
        SwipeLayout swipeLayout = new SwipeLayout(getContext());
        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        swipeLayout.addView(root);
        monthTitleView = root.findViewById(R.id.caldroid_month_title);
        weeksLayout = root.findViewById(R.id.caldroid_weeks);
        root.findViewById(R.id.caldroid_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(-1);
            }
        });
        root.findViewById(R.id.caldroid_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMonth(1);
            }
        });
        LinearLayout weekdays = root.findViewById(R.id.caldroid_weekdays);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            TextView label = new TextView(getContext());
            label.setText(names[day].toUpperCase(Locale.getDefault()));
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.WHITE);
            weekdays.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        refreshView();
        return swipeLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        monthTitleView = null;
        weeksLayout = null;
    }

    private void moveMonth(int delta) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        cal.add(Calendar.MONTH, delta);
        month = cal.get(Calendar.MONTH) + 1;
        year = cal.get(Calendar.YEAR);
        refreshView();
        if (caldroidListener != null) {
            caldroidListener.onChangeMonth(month, year);
        }
    }

    /** Redraws the title and the week rows of the month shown. */
    public void refreshView() {
        if (weeksLayout == null) {
            return;
        }
        Context context = requireContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, 1);
        monthTitleView.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(cal.getTime()));
        int leadingDays = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int weeks = fitAllMonths ? 6 : (leadingDays + cal.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        cal.add(Calendar.DATE, -leadingDays);
        Date today = dayOf(new Date());
        weeksLayout.removeAllViews();
        for (int week = 0; week < weeks; week++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int column = 0; column < 7; column++) {
                final int position = week * 7 + column;
                final Date date = cal.getTime();
                TextView cell = (TextView) inflater.inflate(R.layout.caldroid_date_cell, row, false);
                cell.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                boolean firstColumn = column == 0;
                if (selectedDates.contains(date)) {
                    cell.setBackgroundResource(firstColumn ? R.drawable.cal_date_selected_no_line_bg
                            : R.drawable.cal_date_selected_bg);
                    cell.setTextColor(ContextCompat.getColor(context, R.color.caldroid_blue_selected_date));
                    cell.setTag("1");
                } else if (date.equals(today)) {
                    cell.setBackgroundResource(R.drawable.current_date_bg);
                    cell.setTextColor(Color.BLACK);
                    cell.setTag(null);
                } else {
                    cell.setBackgroundResource(firstColumn ? R.drawable.cal_date_cell_no_line_bg
                            : R.drawable.cal_date_cell_bg);
                    cell.setTextColor(cal.get(Calendar.MONTH) == month - 1 ? Color.WHITE
                            : ContextCompat.getColor(context, R.color.caldroid_darker_gray));
                    cell.setTag(null);
                }
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (caldroidListener != null) {
                            caldroidListener.onSelectDate(date, v, position);
                        }
                    }
                });
                row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                cal.add(Calendar.DATE, 1);
            }
            weeksLayout.addView(row);
        }
    }

    private static Date dayOf(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** Takes horizontal drags from the date cells and turns them into a month change. */
    private final class SwipeLayout extends LinearLayout {
        private final int swipeDistance;
        private float downX;
        private float downY;

        SwipeLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            swipeDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (!enableSwipe) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                return false;
            }
            float dx = Math.abs(event.getX() - downX);
            return event.getActionMasked() == MotionEvent.ACTION_MOVE && dx > swipeDistance
                    && dx > Math.abs(event.getY() - downY);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!enableSwipe) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float dx = event.getX() - downX;
                if (Math.abs(dx) > swipeDistance && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    moveMonth(dx < 0 ? 1 : -1);
                }
            }
            return true;
        }
    }
}
