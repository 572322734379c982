/*
 * Builds an alert dialog whose title and message are string resource ids kept in the fragment's
 * arguments Bundle, so the dialog can be rebuilt from them when the fragment is recreated.
 * onCreateDialog reads those arguments, which only newInstance sets.
 */
package com.torrito.walkway;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog with a title and a message, both string resources, and an OK button.
 */
public class AlertFragment extends DialogFragment {
    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";

    /**
     * The two resource ids are the only values put into the arguments.
     */
    public static AlertFragment newInstance(int titleRes, int messageRes, int num) {
        AlertFragment fragment = new AlertFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE_KEY, titleRes);
        args.putInt(MESSAGE_KEY, messageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(TITLE_KEY))
                .setMessage(getArguments().getInt(MESSAGE_KEY))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
