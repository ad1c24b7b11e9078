/*
 * The factory methods put the string ids into the fragment's argument bundle and onCreateDialog
 * reads them back to build the alert, so the ids are kept when the fragment is recreated from its
 * arguments.
 */
package com.melvera.SmartGPS.Util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.melvera.SmartGPS.BaseDialogFragment;
import com.melvera.SmartGPS.R;

/**
 * A dialog with a message, a title unless its id is 0, and an OK button that closes it.
 */
public class SimpleDialog extends BaseDialogFragment {

    private static final String ARG_TITLE = "SimpleDialog.title";
    private static final String ARG_MESSAGE = "SimpleDialog.message";

    public static SimpleDialog newInstance(int messageId) {
        // A title id of 0 makes onCreateDialog leave the title out.
        return newInstance(0, messageId);
    }

    public static SimpleDialog newInstance(int titleId, int messageId) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleId);
        args.putInt(ARG_MESSAGE, messageId);
        SimpleDialog dialog = new SimpleDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With a null listener the OK button only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, null);
        // getInt gives 0 for a missing key too, so then no title is set.
        int titleId = getArguments().getInt(ARG_TITLE);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        return builder.create();
    }
}
