package core;

import android.content.Context;

import database.DatabaseHelper;
import model.PatientProfile;

/** Reads a stored patient into a PatientProfile. */
public class PatientLoader {

    /**
     * The stored patient of id. When no such row exists, the default patient "1" and the placeholder "-1"
     * still give an empty profile with that id (before the first profile is saved); any other id gives null.
     */
    public static PatientProfile load(String patientId, Context context) {
        if (patientId == null) {
            return null;
        }
        PatientProfile patient = new PatientProfile();
        patient.setContext(context);
        DatabaseHelper db = new DatabaseHelper(context);
        db.open();
        boolean found = db.readPatient(patientId, patient);
        db.close();
        if (found) {
            return patient;
        }
        if ("1".equals(patientId) || "-1".equals(patientId)) {
            patient.setId(patientId);
            return patient;
        }
        return null;
    }

    public static PatientProfile loadPatient(String patientId, Context context) {
        return load(patientId, context);
    }
}
