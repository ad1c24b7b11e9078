package com.melvera.SmartGPS.Registration;

import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;

/**
 * Holds the result of a sign-in or a new account until a listener is set, so that a result that
 * arrives while the screen is paused or being recreated reaches it when it comes back. It also
 * keeps whether the store was registered when the request started. retain, release and
 * logRefCount do nothing.
 */
public class AuthenticateCallback implements ReferenceCountable, BaseStoreInstance.AuthenticateHandler {
    private BaseStoreInstance.AuthenticateHandler mListener;
    private final boolean mWasRegistered;
    private LicensingClientErrorCodes mResult;

    public AuthenticateCallback(BaseStoreInstance.AuthenticateHandler listener, boolean wasRegistered) {
        mListener = listener;
        mWasRegistered = wasRegistered;
    }

    public boolean wasRegistered() {
        return mWasRegistered;
    }

    /** Null detaches the listener; a result already in is handed to a new one at once. */
    public void setListener(BaseStoreInstance.AuthenticateHandler listener) {
        mListener = listener;
        tryNotify();
    }

    @Override
    public void onAuthenticated(LicensingClientErrorCodes result) {
        mResult = result;
        tryNotify();
    }

    private void tryNotify() {
        if (mListener != null && mResult != null) {
            mListener.onAuthenticated(mResult);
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
