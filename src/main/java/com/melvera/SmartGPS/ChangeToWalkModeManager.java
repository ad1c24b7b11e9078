/*
 * Remembers, across a mySPIN disconnect, that the user was navigating, and later offers a dialog
 * asking to switch to pedestrian mode. disconnected() sets the shared flag from the current
 * activity or the guidance state, showDialog() shows the confirmation only while the flag is set,
 * and connected() clears the flag and closes any open dialog. Answering the dialog either way
 * clears the flag, and Yes also calls the listener that showDialog() stored. The flag and listener
 * are static, so every instance shares them and they outlive the dialog.
 */
package com.melvera.SmartGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.melvera.SmartGPS.PlaceInfo.GoActivity;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

public class ChangeToWalkModeManager {
    private static ChangeToWalkModeManager mChangeToWalkModeManager;
    private final static String TAG_DIALOG = "Tag_ChangeToWalkModeDialog";
    private static boolean mShouldChangeToWalkMode;
    private static ChangeToWalkModeManagerListener mListener;

    /**
     * Public and static so the fragment manager can recreate it; it reads the manager's static
     * flag and listener rather than fragment arguments.
     */
    public static class ChangeToWalkModeDialog  extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.ID_NAVIGATION_CHANGE_TO_PEDESTRIAN_MODE_CONFIRMED_MESSAGE);
            builder.setNegativeButton(R.string.ID_COMMON_NO_BUTTON, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mShouldChangeToWalkMode = false;
                }
            });
            builder.setPositiveButton(R.string.ID_COMMON_YES_BUTTON, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // mListener may still come from an earlier showDialog() call, since it is
                    // never cleared.
                    if (mListener != null) {
                        mListener.onChangeToWalkMode();
                    }
                    mShouldChangeToWalkMode = false;
                }
            });

            return builder.create();
        }
    }

    public interface ChangeToWalkModeManagerListener {
        void onChangeToWalkMode();
    }

    private ChangeToWalkModeManager() {
        mShouldChangeToWalkMode = false;
    }

    public static ChangeToWalkModeManager getInstance() {
        if (mChangeToWalkModeManager == null) {
            mChangeToWalkModeManager = new ChangeToWalkModeManager();
        }
        return mChangeToWalkModeManager;
    }

    public void disconnected(Activity activity) {
        if (activity != null) {
            // Compares exact classes, so subclasses of these activities do not match and fall
            // through to the guidance check.
            Class<?> cls = activity.getClass();
            if (cls == NavigationActivity.class || cls == GoActivity.class) {
                mShouldChangeToWalkMode = true;
            } else if (((MainApplication)activity.getApplication()) != null && ((MainApplication)activity.getApplication()).getEngine() != null && ((MainApplication)activity.getApplication()).getEngine().getActiveGuidanceManager() != null) {
                if (((MainApplication)activity.getApplication()).getEngine().getActiveGuidanceManager().getState() != ActiveGuidanceManager.State.STATE_INACTIVE) {
                    mShouldChangeToWalkMode = true;
                } else {
                    mShouldChangeToWalkMode = false;
                }
            }
        }
    }

    public void connected(FragmentManager fragmentManager) {
        mShouldChangeToWalkMode = false;
        // Any dialog still open under TAG_DIALOG is closed, since the flag has just been cleared.
        Fragment fragment = fragmentManager.findFragmentByTag(TAG_DIALOG);
        if (fragment != null) {
            ChangeToWalkModeDialog dialog = (ChangeToWalkModeDialog) fragment;
            dialog.dismiss();
        }
    }

    public void showDialog(FragmentManager fragmentManager, ChangeToWalkModeManagerListener l) {
        if (fragmentManager != null && mShouldChangeToWalkMode) {
            // An existing dialog is closed first so only one confirmation is shown under
            // TAG_DIALOG.
            Fragment fragment = fragmentManager.findFragmentByTag(TAG_DIALOG);
            if (fragment != null) {
                ChangeToWalkModeDialog dialog = (ChangeToWalkModeDialog) fragment;
                dialog.dismiss();
            }
            mListener = l;
            ChangeToWalkModeDialog changeToWalkModeDialog = new ChangeToWalkModeDialog();
            changeToWalkModeDialog.show(fragmentManager, TAG_DIALOG);
        }
    }
}
