package com.pelletix.hemo.logging;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelletix.hemo.R;

/**
 * Tells a user with a paired activity tracker that the tracker link is removed; confirming it
 * hands on to the listener (the logging tab then shows its welcome message).
 */
public class BriratecRemovalDialogFragment extends DialogFragment {

    /** Told when the user has read and confirmed the removal notice. */
    public interface RemovalListener {
        void onRemovalRequested();
    }

    private RemovalListener listener;

    public static BriratecRemovalDialogFragment newInstance(RemovalListener listener) {
        BriratecRemovalDialogFragment fragment = new BriratecRemovalDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null && getActivity() instanceof RemovalListener) {
            // Recreated by the fragment manager: the host activity is the listener.
            listener = (RemovalListener) getActivity();
        }
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tracker_removal_title)
                .setMessage(R.string.tracker_removal_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().getSharedPreferences("prefs", 0).edit()
                                .putBoolean("isBriratecConnected", false).apply();
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onRemovalRequested();
                        }
                    }
                })
                .create();
    }
}
