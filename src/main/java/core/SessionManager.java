package core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelletix.hemo.common.HemMobile;
import com.pelletix.hemo.logging.PainLevel;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import database.DatabaseHelper;
import model.CaregiverProfile;
import model.DoseRecord;
import model.PatientProfile;

/**
 * The process-wide session: the current patient and caregiver, and the values handed over between screens
 * (pain level, dose being edited, scanned product, chosen infusion site, pending ad).
 */
public class SessionManager {

    /** A registered member of the patient community; id "-1" = not registered. */
    public static class VillageMember {

        private String id;
        private String firstName;
        private String lastName;
        private String email;

        public VillageMember(String id, String firstName, String lastName, String email) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
        }

        public String getId() {
            return id;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getEmail() {
            return email;
        }
    }

    /** Activity labels shown in the app and the Google Fit activity names they are stored under. */
    private static final Map<String, String> FIT_ACTIVITIES = new LinkedHashMap<>();

    static {
        FIT_ACTIVITIES.put("Walking", "walking");
        FIT_ACTIVITIES.put("Running", "running");
        FIT_ACTIVITIES.put("Biking", "biking");
        FIT_ACTIVITIES.put("Cycling", "biking");
        FIT_ACTIVITIES.put("Swimming", "swimming");
        FIT_ACTIVITIES.put("Hiking", "hiking");
        FIT_ACTIVITIES.put("Dancing", "dancing");
        FIT_ACTIVITIES.put("Yoga", "yoga");
        FIT_ACTIVITIES.put("Aerobics", "aerobics");
        FIT_ACTIVITIES.put("Weight Lifting", "weightlifting");
        FIT_ACTIVITIES.put("Strength Training", "strength_training");
        FIT_ACTIVITIES.put("Basketball", "basketball");
        FIT_ACTIVITIES.put("Baseball", "baseball");
        FIT_ACTIVITIES.put("Soccer", "football.soccer");
        FIT_ACTIVITIES.put("Football", "football.american");
        FIT_ACTIVITIES.put("Tennis", "tennis");
        FIT_ACTIVITIES.put("Golf", "golf");
        FIT_ACTIVITIES.put("Volleyball", "volleyball");
        FIT_ACTIVITIES.put("Skating", "skating");
        FIT_ACTIVITIES.put("Skiing", "skiing");
        FIT_ACTIVITIES.put("Steps", "steps");
        FIT_ACTIVITIES.put("Other", "other");
    }

    private static SessionManager instance;

    private PatientProfile patient;
    private CaregiverProfile caregiver;
    private boolean caregiverMode;
    private VillageMember villageMember = new VillageMember("-1", "", "", "");
    private PainLevel painLevel;
    private DoseRecord doseRecord;
    private String scannedLotNumber;
    private String scannedExpiryDate;
    private String scannedUnits;
    private String selectedLocation;
    private String currentAd;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    // current patient (one field, read under several names)

    /** The current patient, or null before one is loaded. */
    public PatientProfile getPatient() {
        return patient;
    }

    public PatientProfile getCurrentPatient() {
        return getPatient();
    }

    public PatientProfile getCurrentProfile() {
        return getPatient();
    }

    public PatientProfile getPatientProfile() {
        return getPatient();
    }

    public PatientProfile getProfile() {
        return getPatient();
    }

    public PatientProfile getUser() {
        return getPatient();
    }

    public PatientProfile getUserProfile() {
        return getPatient();
    }

    public PatientProfile getCurrentUser() {
        return getPatient();
    }

    public PatientProfile getSession() {
        return getPatient();
    }

    public PatientProfile getPatientAttribute() {
        return getPatient();
    }

    /** The product whose factor type a new dose defaults to: the current patient's. */
    public PatientProfile getSelectedProduct() {
        return getPatient();
    }

    public void setPatient(PatientProfile patient) {
        this.patient = patient;
    }

    public void setCurrentPatient(PatientProfile patient) {
        setPatient(patient);
    }

    /** True when more than one patient is stored (a caregiver looking after several). */
    public boolean hasMultiplePatients() {
        HemMobile app = HemMobile.getInstance();
        if (app == null) {
            return false;
        }
        DatabaseHelper db = new DatabaseHelper(app);
        db.open();
        int count = db.getPatientCount();
        db.close();
        return count > 1;
    }

    // caregiver

    public CaregiverProfile getCaregiver() {
        return caregiver;
    }

    public void setCaregiver(CaregiverProfile caregiver) {
        this.caregiver = caregiver;
    }

    /** Whether the app runs in caregiver mode. */
    public void setCaregiver(boolean caregiverMode) {
        this.caregiverMode = caregiverMode;
    }

    public boolean isCaregiver() {
        return caregiverMode;
    }

    public boolean isCaregiverLoggedIn() {
        return isCaregiver();
    }

    public boolean isCaregiverMode() {
        return isCaregiver();
    }

    public boolean isCaregiverSession() {
        return isCaregiver();
    }

    public boolean isCaregiving() {
        return isCaregiver();
    }

    public boolean hasCaregiver() {
        return isCaregiver();
    }

    /** True when a caregiver profile is known (its id is not "-1"). */
    public boolean hasCaregiverProfile() {
        return caregiver != null && caregiver.getId() != null && !"-1".equals(caregiver.getId());
    }

    public VillageMember getVillageMember() {
        return villageMember;
    }

    public void setVillageMember(VillageMember villageMember) {
        this.villageMember = villageMember;
    }

    // hand-over values

    public PainLevel getPainLevel() {
        return painLevel;
    }

    public void setPainLevel(PainLevel painLevel) {
        this.painLevel = painLevel;
    }

    /** The dose being added or edited (AddDose writes it, the infusion screens read it back). */
    public DoseRecord getDoseRecord() {
        return doseRecord;
    }

    public DoseRecord getCurrentDose() {
        return getDoseRecord();
    }

    public void setDoseRecord(DoseRecord doseRecord) {
        this.doseRecord = doseRecord;
    }

    public void setCurrentDose(DoseRecord doseRecord) {
        setDoseRecord(doseRecord);
    }

    public String getScannedLotNumber() {
        return scannedLotNumber;
    }

    public String getScannedExpiryDate() {
        return scannedExpiryDate;
    }

    public String getScannedUnits() {
        return scannedUnits;
    }

    /** Values read from a product label by the scanner. */
    public void setScannedProduct(String lotNumber, String expiryDate, String units) {
        this.scannedLotNumber = lotNumber;
        this.scannedExpiryDate = expiryDate;
        this.scannedUnits = units;
    }

    /** Label of the infusion site chosen on the site screen. */
    public String getSelectedLocation() {
        return selectedLocation;
    }

    public void setSelectedLocation(String selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    /** Address of the ad waiting to be shown, or null. */
    public String getCurrentAd() {
        return currentAd;
    }

    public void setCurrentAd(String currentAd) {
        this.currentAd = currentAd;
    }

    // static helpers

    /** True when a network connection is up or coming up. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** The Google Fit activity name for a displayed activity label ("other" when it has none). */
    public static String getFitnessActivity(String label, Context context) {
        if (label != null) {
            for (Map.Entry<String, String> entry : FIT_ACTIVITIES.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(label.trim())) {
                    return entry.getValue();
                }
            }
        }
        return "other";
    }

    /** The label to show for a stored activity name (a Fit activity name or a label entered by hand). */
    public static String getActivityDisplayName(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        for (Map.Entry<String, String> entry : FIT_ACTIVITIES.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name) || entry.getKey().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        String text = name.replace('_', ' ').replace('.', ' ');
        return text.substring(0, 1).toUpperCase(Locale.US) + text.substring(1);
    }
}
