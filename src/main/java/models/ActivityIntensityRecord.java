package models;

import android.content.Context;

import database.DatabaseHelper;

/**
 * An activity-intensity entry of one day (or one month). Constructing it stores the row in
 * DayActivityIntensity ("day") or MonthActivityIntensity ("month"), linked to its
 * PatientAttribute row; the report reads these rows back by ActivityDate.
 */
public class ActivityIntensityRecord {

    public ActivityIntensityRecord(String attributeId, long activityDate, long startTime, long endTime,
                                   String duration, String activityName, String note, String intensity,
                                   Context context, String userType, String period) {
        DatabaseHelper database = new DatabaseHelper(context);
        database.open();
        database.insertActivityIntensity(attributeId, activityDate, startTime, endTime,
                duration, activityName, note, intensity, userType, period);
        database.close();
    }
}
