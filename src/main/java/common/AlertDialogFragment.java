/*
 * Shows a one-button alert whose title, message and button text travel in the fragment's
 * arguments, so they survive the system re-creating the fragment. The callback sits in a plain
 * field that re-creation leaves empty, so onCreateDialog falls back to the host activity when it
 * implements DialogCallback.
 */
package common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A titled message with one button; the button's text is reported to the DialogCallback.
 */
public class AlertDialogFragment extends DialogFragment
{
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_BUTTON = "button";

    public interface DialogCallback
    {
        void onDialogResult(String action);
    }

    /**
     * Not saved with the fragment's state, so it is null after re-creation or when newInstance was
     * given null.
     */
    private DialogCallback callback;

    public static AlertDialogFragment newInstance(DialogCallback callback, String title, String message, String buttonText)
    {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_BUTTON, buttonText);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Throws when the fragment was built without newInstance, since then no arguments are set.
        Bundle args = requireArguments();
        final String buttonText = args.getString(ARG_BUTTON);
        if (callback == null && getActivity() instanceof DialogCallback)
        {
            // re-created with the activity: the activity is the callback
            callback = (DialogCallback) getActivity();
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Still null when neither newInstance nor the activity supplied one; the
                        // click then only closes the dialog.
                        if (callback != null)
                        {
                            callback.onDialogResult(buttonText);
                        }
                    }
                })
                .create();
    }
}
