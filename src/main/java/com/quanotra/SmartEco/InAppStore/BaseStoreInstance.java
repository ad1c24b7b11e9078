package com.quanotra.SmartEco.InAppStore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClient;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientResponseHandler;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAddPurchaseResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerLicensesResponse;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerLoginResponse;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-app store's licence side: the registration with the licence server (kept in a
 * SharedPreferencesRegistrationConfig), the app's products with the user's licences as the
 * licence server last listed them, and the listeners told whenever the licences are to be judged
 * again. A subclass adds the platform's billing. Calls and callbacks run on the main thread.
 */
public class BaseStoreInstance {
    private static final String TAG = "BaseStoreInstance";

    /** Told whether the store could start. */
    public interface InitialiseHandler {
        void onResult(boolean success);
    }

    /** Told how a sign-in or a new account ended. */
    public interface AuthenticateHandler {
        void onAuthenticated(LicensingClientErrorCodes result);
    }

    /** Told how a licence update from the licence server ended. */
    public interface UpdateLicensesHandler {
        void onLicensesUpdated(LicensingClientErrorCodes result);
    }

    /** Told when the licences may have changed, so that the features follow them. */
    public interface LicenceUpdateListener {
        void onLicenceUpdate();
    }

    /**
     * Answers one request to the licence client: each answer it does not override is ignored.
     * destroy() releases it, after which the client hands it nothing more.
     */
    protected abstract class BaseLicensingClientResponseHandler implements LicensingClientResponseHandler {
        @Override
        public void onLicensingServerLoginResponse(LicensingServerLoginResponse response) {
        }

        @Override
        public void onLicensingServerAddPurchaseResponse(LicensingServerAddPurchaseResponse response) {
        }

        @Override
        public void onLicensingServerLicensesResponse(LicensingServerLicensesResponse response) {
        }

        @Override
        public void onLicensingServerError() {
        }

        public void destroy() {
            mLicensingClientInstance.removeHandler(this);
        }
    }

    /** Runs the operations of executeOperation, and the subclass's own posts, on the main thread. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected final LicensingClient mLicensingClientInstance;

    private final Context mContext;
    private final SharedPreferencesRegistrationConfig mRegistrationConfig;
    private final List<LicenceUpdateListener> mLicenceUpdateListeners = new ArrayList<LicenceUpdateListener>();
    /** The licence server's last list, by product ID; empty until it answers. */
    private Map<String, StoreProduct> mProducts = new HashMap<String, StoreProduct>();
    private boolean mInitialised;

    /**
     * @param packageName The app, as the licence server knows it.
     * @param apiKey      The app's key at the licence server.
     */
    public BaseStoreInstance(Context context, String packageName, String apiKey,
                             SharedPreferencesRegistrationConfig registrationConfig) {
        mContext = context;
        mRegistrationConfig = registrationConfig;
        mLicensingClientInstance = new LicensingClient(packageName, apiKey);
    }

    /**
     * Starts the store. Registered, it takes the licences from the licence server and succeeds when
     * they come; unregistered, it has no licences and succeeds at once. On success the licence
     * update listeners are told, so the features follow the licences from the start.
     */
    public void initialise(final InitialiseHandler handler) {
        if (isRegistered()) {
            updateLicensesFromLicenseServer(new UpdateLicensesHandler() {
                @Override
                public void onLicensesUpdated(LicensingClientErrorCodes result) {
                    mInitialised = result == LicensingClientErrorCodes.Success;
                    handler.onResult(mInitialised);
                }
            });
        } else {
            mInitialised = true;
            notifyLicenceUpdate();
            handler.onResult(true);
        }
    }

    public boolean isInitialised() {
        return mInitialised;
    }

    /** Registered once a sign-in or a new account has given the user's token. */
    public boolean isRegistered() {
        return !TextUtils.isEmpty(mRegistrationConfig.getUserToken());
    }

    public String getMagellanId() {
        return mRegistrationConfig.getMagellanId();
    }

    public String getDeviceToken() {
        return mRegistrationConfig.getDeviceToken();
    }

    /** Signs in to an existing account; success registers the store with it. */
    public void authenticateUser(String email, String password, AuthenticateHandler handler) {
        mLicensingClientInstance.sendLoginRequest(email, password, registrationHandler(handler));
    }

    /** Creates an account; success registers the store with it. */
    public void addUser(String email, String password, String firstName, String familyName,
                        String countryCode, String language, AuthenticateHandler handler) {
        mLicensingClientInstance.sendCreateAccountRequest(email, password, firstName, familyName,
                countryCode, language, registrationHandler(handler));
    }

    private BaseLicensingClientResponseHandler registrationHandler(final AuthenticateHandler handler) {
        return new BaseLicensingClientResponseHandler() {
            @Override
            public void onLicensingServerLoginResponse(LicensingServerLoginResponse response) {
                if (response.getErrorCode() == LicensingClientErrorCodes.Success) {
                    mRegistrationConfig.setRegistration(response.getMagellanId(),
                            response.getDeviceToken(), response.getUserToken());
                } else {
                    Logger.w(TAG, "Registration refused: " + response.getErrorMessage());
                }
                handler.onAuthenticated(response.getErrorCode());
                destroy();
            }

            @Override
            public void onLicensingServerError() {
                handler.onAuthenticated(LicensingClientErrorCodes.NetworkError);
                destroy();
            }
        };
    }

    /**
     * Takes the products and licences from the licence server. Only a successful answer replaces
     * them and tells the licence update listeners; the handler, if any, gets the result.
     */
    public void updateLicensesFromLicenseServer(final UpdateLicensesHandler handler) {
        mLicensingClientInstance.sendUpdateLicensesRequest(new BaseLicensingClientResponseHandler() {
            @Override
            public void onLicensingServerLicensesResponse(LicensingServerLicensesResponse response) {
                if (response.getErrorCode() == LicensingClientErrorCodes.Success) {
                    Map<String, StoreProduct> products = new HashMap<String, StoreProduct>();
                    for (StoreProduct product : response.getProducts()) {
                        products.put(product.getProductID(), product);
                    }
                    mProducts = products;
                    notifyLicenceUpdate();
                } else {
                    Logger.w(TAG, "Licence update refused: " + response.getErrorMessage());
                }
                done(response.getErrorCode());
            }

            @Override
            public void onLicensingServerError() {
                done(LicensingClientErrorCodes.NetworkError);
            }

            private void done(LicensingClientErrorCodes result) {
                if (handler != null) {
                    handler.onLicensesUpdated(result);
                }
                destroy();
            }
        });
    }

    /**
     * Judges the licences again, after the clock has changed: the listeners are told at once, and a
     * registered store also asks the licence server again.
     */
    public void refresh() {
        notifyLicenceUpdate();
        if (isRegistered()) {
            updateLicensesFromLicenseServer(null);
        }
    }

    /** Null for a product that the licence server has not listed. */
    public StoreProduct findProduct(String productId) {
        return mProducts.get(productId);
    }

    /** Whether a product of the string array with this resource ID is licensed. */
    public boolean isLicensed(int arrayKey) {
        return isLicensed(mContext.getResources().getStringArray(arrayKey));
    }

    /** Whether one of these products is licensed now. */
    public boolean isLicensed(String[] arrayKey) {
        for (String productId : arrayKey) {
            StoreProduct product = findProduct(productId);
            if (product != null && product.getLicenseState() == StoreProduct.LicenseState.lsLicensed) {
                return true;
            }
        }
        return false;
    }

    /**
     * The latest expiry among the licences of these products, ended ones included: Long.MAX_VALUE
     * for a lifetime licence, 0 when none of them has had a licence.
     */
    public long getLastExpiry(String[] productIds) {
        long lastExpiry = 0;
        for (String productId : productIds) {
            StoreProduct product = findProduct(productId);
            if (product != null) {
                lastExpiry = Math.max(lastExpiry, product.getExpiry());
            }
        }
        return lastExpiry;
    }

    public void registerLicenceUpdateListener(LicenceUpdateListener listener) {
        if (!mLicenceUpdateListeners.contains(listener)) {
            mLicenceUpdateListeners.add(listener);
        }
    }

    public void unregisterLicenceUpdateListener(LicenceUpdateListener listener) {
        mLicenceUpdateListeners.remove(listener);
    }

    private void notifyLicenceUpdate() {
        for (LicenceUpdateListener listener : new ArrayList<LicenceUpdateListener>(mLicenceUpdateListeners)) {
            listener.onLicenceUpdate();
        }
    }

    /** Runs an operation on the main thread, after the calls already queued there. */
    protected void executeOperation(Runnable operation) {
        mHandler.post(operation);
    }

    /** Ends the store: no queued operation runs and no licence server answer arrives any more. */
    public void close() {
        mHandler.removeCallbacksAndMessages(null);
        mLicensingClientInstance.close();
        mInitialised = false;
    }
}
