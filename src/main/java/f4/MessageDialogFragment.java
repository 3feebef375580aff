/*
 * Shows a two-button dialog offering the quick tour, with welcome wording for first use and update
 * wording otherwise. newInstance stores the flag in the fragment arguments so it survives
 * re-creation, and onCreateDialog reads it back. Either button records the user's choice as
 * "hasSkipped" in the "SkippedTour" preferences. Taking the tour also starts the tour screen as a
 * fresh task.
 */
package f4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.pelletix.hemo.R;
import com.pelletix.hemo.quicktour.QuickTourSplashActivity;

/**
 * The quick-tour offer of the Logging tab: after the first setup (welcome) or after an update.
 * The choice is kept as "hasSkipped" in the "SkippedTour" preferences; taking the tour opens it.
 */
public class MessageDialogFragment extends DialogFragment
{
    private static final String ARG_FIRST_TIME = "isFirstTimeUse";

    /**
     * Use this factory rather than the constructor, because onCreateDialog calls requireArguments,
     * which throws when no arguments were set.
     */
    public static MessageDialogFragment newInstance(boolean isFirstTimeUse)
    {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FIRST_TIME, isFirstTimeUse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        boolean firstTime = requireArguments().getBoolean(ARG_FIRST_TIME);
        final Activity activity = requireActivity();
        return new AlertDialog.Builder(activity)
                .setTitle(firstTime ? R.string.tour_offer_title_welcome : R.string.tour_offer_title_updated)
                .setMessage(firstTime ? R.string.tour_offer_message_welcome : R.string.tour_offer_message_updated)
                .setPositiveButton(R.string.tour_offer_take, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // commit writes synchronously before the tour activity replaces the task,
                        // while the skip path uses the asynchronous apply.
                        activity.getSharedPreferences("SkippedTour", Context.MODE_PRIVATE).edit()
                                .putBoolean("hasSkipped", false).commit();
                        Intent tour = new Intent(activity, QuickTourSplashActivity.class);
                        // NEW_TASK combined with CLEAR_TASK finishes every activity of the current
                        // task, so Back from the tour does not return here.
                        tour.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(tour);
                    }
                })
                .setNegativeButton(R.string.tour_offer_skip, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activity.getSharedPreferences("SkippedTour", Context.MODE_PRIVATE).edit()
                                .putBoolean("hasSkipped", true).apply();
                    }
                })
                .create();
    }
}
