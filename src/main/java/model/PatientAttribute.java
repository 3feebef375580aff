package model;

import android.content.Context;

/** The report's name for an ActivitySession (a PatientAttribute row). */
public class PatientAttribute extends ActivitySession {

    public PatientAttribute(String patientId, String name, String dateTime, String notes, String status,
                            Context context) {
        super(patientId, name, dateTime, notes, status, context);
    }
}
