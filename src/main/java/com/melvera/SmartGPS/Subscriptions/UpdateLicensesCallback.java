package com.melvera.SmartGPS.Subscriptions;

import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;

/**
 * Holds the result of a licence update (restoring purchases) until a listener is set, so that a
 * result that arrives while the screen is paused or being recreated reaches it when it comes
 * back. retain, release and logRefCount do nothing.
 */
public class UpdateLicensesCallback implements ReferenceCountable, BaseStoreInstance.UpdateLicensesHandler {
    private BaseStoreInstance.UpdateLicensesHandler mListener;
    private LicensingClientErrorCodes mResult;

    public UpdateLicensesCallback(BaseStoreInstance.UpdateLicensesHandler listener) {
        mListener = listener;
    }

    /** Null detaches the listener; a result already in is handed to a new one at once. */
    public void setListener(BaseStoreInstance.UpdateLicensesHandler listener) {
        mListener = listener;
        tryNotify();
    }

    @Override
    public void onLicensesUpdated(LicensingClientErrorCodes result) {
        mResult = result;
        tryNotify();
    }

    private void tryNotify() {
        if (mListener != null && mResult != null) {
            mListener.onLicensesUpdated(mResult);
        }
    }

    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }

    @Override
    public void logRefCount() {
    }
}
