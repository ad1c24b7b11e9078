package com.quanotra.AppUtils.InAppStore.LicensingClient;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.AppUtils.InAppStore.StoreProduct;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the licence server's client (the licence server is not reachable here): it refuses
 * every request. It knows no account, so a sign-in fails with LoginFailed, and so do a purchase
 * and a licence update, which need a signed-in user; a new account is refused with
 * GeneralFailure. Like the real client it answers later, on the main thread, and only to
 * handlers that are not removed by then.
 */
public class LicensingClient {
    private final String mPackageName;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<LicensingClientResponseHandler> mPending = new HashSet<LicensingClientResponseHandler>();

    /**
     * @param packageName The app whose products and licences are asked for.
     * @param apiKey      The app's key at the licence server, which the stand-in does not check.
     */
    public LicensingClient(String packageName, String apiKey) {
        mPackageName = packageName;
    }

    public void sendLoginRequest(String email, String password,
                                 final LicensingClientResponseHandler handler) {
        final String message = "No account " + email + " for " + mPackageName;
        answer(handler, new Runnable() {
            @Override
            public void run() {
                handler.onLicensingServerLoginResponse(new LicensingServerLoginResponse(
                        LicensingClientErrorCodes.LoginFailed, message, null, null, null));
            }
        });
    }

    public void sendCreateAccountRequest(String email, String password, String firstName,
                                         String familyName, String countryCode, String language,
                                         final LicensingClientResponseHandler handler) {
        final String message = "No account can be created for " + email;
        answer(handler, new Runnable() {
            @Override
            public void run() {
                handler.onLicensingServerLoginResponse(new LicensingServerLoginResponse(
                        LicensingClientErrorCodes.GeneralFailure, message, null, null, null));
            }
        });
    }

    /**
     * @param receiptType The store that sold the product.
     * @param receipt     The store's proof of the purchase.
     */
    public void sendAddPurchaseRequest(String productId, String receiptType, String receipt,
                                       final LicensingClientResponseHandler handler) {
        final String message = "No user is signed in to add " + productId + " for " + mPackageName;
        answer(handler, new Runnable() {
            @Override
            public void run() {
                handler.onLicensingServerAddPurchaseResponse(new LicensingServerAddPurchaseResponse(
                        LicensingClientErrorCodes.LoginFailed, message));
            }
        });
    }

    public void sendUpdateLicensesRequest(final LicensingClientResponseHandler handler) {
        final String message = "No user is signed in to list the licences for " + mPackageName;
        answer(handler, new Runnable() {
            @Override
            public void run() {
                handler.onLicensingServerLicensesResponse(new LicensingServerLicensesResponse(
                        LicensingClientErrorCodes.LoginFailed, message,
                        Collections.<StoreProduct>emptyList()));
            }
        });
    }

    /** Drops the answer still to come for this handler, if any. */
    public void removeHandler(LicensingClientResponseHandler handler) {
        mPending.remove(handler);
    }

    /** Drops every answer still to come. */
    public void close() {
        mPending.clear();
    }

    private void answer(final LicensingClientResponseHandler handler, final Runnable answer) {
        mPending.add(handler);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPending.remove(handler)) {
                    answer.run();
                }
            }
        });
    }
}
