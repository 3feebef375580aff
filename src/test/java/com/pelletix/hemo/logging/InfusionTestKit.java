package com.pelletix.hemo.logging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelletix.hemo.common.HemMobile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import core.SessionManager;
import database.DatabaseHelper;
import model.PatientProfile;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the logging-screen tests: a set-up patient, taps on map images, results handed back. */
final class InfusionTestKit {
    private InfusionTestKit() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Patient 1 on factor "Advate" with the given supply left, signed in as the patient. */
    static PatientProfile patientWithSupply(long amountLeft) {
        PatientProfile patient = new PatientProfile();
        patient.setId("1");
        patient.setFirstName("Sam");
        patient.setLastName("Jones");
        patient.setHemoType("Hemophilia A");
        patient.setFactorType("Advate");
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        db.savePatient(patient);
        db.updateAmountLeft("1", amountLeft);
        db.close();
        SessionManager.getInstance().setPatient(patient);
        SessionManager.getInstance().setCaregiver(false);
        HemMobile.getInstance().setCurrentRole(HemMobile.UserRole.PATIENT);
        LoggingHome.hasInfusion = 0;
        return patient;
    }

    static long amountLeft() {
        DatabaseHelper db = new DatabaseHelper(app());
        db.open();
        Long left = db.getFactorSupply("1").getAsLong("amountLeft");
        db.close();
        return left;
    }

    /** A finger tap on the point (x, y) of the map's image, through the view's own touch handling. */
    static void tapImage(ImageView view, float x, float y) {
        float[] m = new float[9];
        view.getImageMatrix().getValues(m);
        float sx = m[Matrix.MTRANS_X] + x * m[Matrix.MSCALE_X];
        float sy = m[Matrix.MTRANS_Y] + y * m[Matrix.MSCALE_Y];
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, sx, sy, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that caller started last, as Android would. */
    static <T extends Activity> T startNext(Activity caller, Class<T> type) {
        Intent next = shadowOf(caller).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        T screen = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
