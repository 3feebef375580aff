package com.pelletix.hemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Small steps that a user takes on the screens: follow a started screen, answer a dialog, type a code. */
public final class Ui
{
    private Ui()
    {
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * FileProvider keeps the folders of its first use in a static cache, while each test gets a
     * new data folder: a test that shares a file starts from an empty cache.
     */
    public static void forgetProviderPaths()
    {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Starts the screen that {@code from} started last, after checking it is {@code next}. */
    public static <T extends Activity> T follow(Activity from, Class<T> next)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(next, intent).setup().get();
        idle();
        return screen;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE / _NEGATIVE) of the dialog shown last. */
    public static void answer(int which)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
        {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        else
        {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Types a 4-digit code into the boxes editText1..4 one digit at a time. */
    public static void typeCode(Activity screen, String code)
    {
        int[] boxes = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4};
        for (int i = 0; i < 4; i++)
        {
            EditText box = screen.findViewById(boxes[i]);
            box.requestFocus();
            box.setText(code.substring(i, i + 1));
        }
        idle();
    }
}
