/*
 * Makes a DialogFragment register its dialog with the mySPIN SDK each time it starts, only logging
 * a MySpinException, and dismiss the dialog when the fragment stops.
 */
package com.melvera.SmartGPS;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

public class BaseDialogFragment  extends DialogFragment {
    @Override
    public void onStart() {
        try {
            MySpinServerSDK.sharedInstance().registerDialog(getDialog(), null, this);
        } catch (MySpinException ex) {
            ex.printStackTrace();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // getDialog() can be null here, so dismissal is guarded.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onStop();
    }
}
