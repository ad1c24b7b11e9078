/*
 * Runs in-app purchases against the platform billing service, bound over IPC, and records them
 * with a licensing server. Each billing step is a Runnable that binds, makes its remote call on an
 * AsyncTask background thread, unbinds in a finally block and reports on the UI thread, success
 * through its own adapter and failure through a shared PurchaseAdapter, so steps chain from
 * success callbacks. prePurchase opens the buy screen, postPurchase registers then consumes its
 * result, and initialise does the same for purchases still owned at initialisation. A debug
 * property selects a fake flow, and a licence listener re-applies engine feature permissions.
 */
package com.melvera.SmartGPS.InAppStore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.vending.billing.IInAppBillingService;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.ResourceDownload.BundleVersionChecker;
import com.melvera.SmartGPS.Settings.SafetyAlertsSetupConfig;
import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAddPurchaseResponse;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.InAppStore.SharedPreferencesRegistrationConfig;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the base store, from which it uses mHandler, the licensing client
 * mLicensingClientInstance and the helpers executeOperation, findProduct, getDeviceToken and
 * isRegistered; this class adds the billing service side. The operations are inner, non-static
 * classes, so they read the enclosing instance's package name and fake-flow flag directly.
 */
public class StoreInstance extends BaseStoreInstance {

    private static final String GOOGLE_PRODUCT_ID = "android.test.purchased";
    /**
     * Bundle keys and JSON field names of the version 3 in-app billing interface. A misspelt key
     * raises no error, because Bundle getters return 0 or null for a missing key. For
     * RESPONSE_CODE that matters: a bundle lacking it reads as 0, the same value as
     * BILLING_RESPONSE_RESULT_OK, so it is treated as success.
     */
    private static final String BILLING_ITEM_ID_LIST_KEY = "ITEM_ID_LIST";
    private static final String BILLING_DETAILS_LIST_KEY = "DETAILS_LIST";
    private static final String BILLING_PRICE_KEY = "price";
    private static final String BILLING_INTENT_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String BILLING_DATA_SIGNATURE_KEY = "INAPP_DATA_SIGNATURE";
    private static final String BILLING_PURCHASE_ITEM_LIST_KEY = "INAPP_PURCHASE_ITEM_LIST";
    private static final String BILLING_PURCHASE_DATA_LIST_KEY = "INAPP_PURCHASE_DATA_LIST";
    private static final String BILLING_PURCHASE_DATA_SIGNATURE_LIST_KEY = "INAPP_DATA_SIGNATURE_LIST";
    private static final String BILLING_PURCHASE_DATA_SIGNATURE_KEY = "INAPP_DATA_SIGNATURE";
    private static final String BILLING_BUY_INTENT_KEY = "BUY_INTENT";
    private static final String BILLING_PURCHASE_DATA_KEY = "INAPP_PURCHASE_DATA";
    private static final String BILLING_PRODUCT_KEY = "productId";
    private static final String BILLING_PURCHASE_TOKEN_KEY = "purchaseToken";
    private static final String BILLING_PURCHASE_STATE_KEY = "purchaseState";
    private static final String BILLING_RESPONSE_CODE_KEY = "RESPONSE_CODE";
    /**
     * Result codes the service puts under RESPONSE_CODE. This class branches on OK, user
     * cancelled, item unavailable and item already owned; any other value either fails the step
     * that received it or, when pricing, just leaves that product out of the result.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * API version passed to every billing call. bindToBillingService checks it with
     * isBillingSupported before handing out the service, so a store without version 3 support ends
     * in BillingError.
     */
    private static final int BILLING_VERSION = 3;
    /**
     * Setting this package on the bind intent makes it explicit, which recent Android releases
     * require for bindService, and keeps any other app declaring the same action from receiving
     * the binding.
     */
    private static final String BILLING_VENDING_PACKAGE = "com.android.vending";
    /**
     * Item type for one-time managed products; consuming such a purchase lets the same product be
     * bought again, which is why each registered purchase is consumed afterwards.
     */
    private static final String BILLING_TYPE = "inapp";

    /**
     * Receipt type sent with each add-purchase request, chosen in registerPurchase:
     * FAKE_RECEIPT_TYPE when the fake flow is on, this value otherwise.
     */
    private static final String PLAYSTORE = "PlayStore";
    private static final String FAKE_RECEIPT_TYPE = "FAKE";
    /**
     * Joins signature and purchase data into one receipt string, signature first: signature "S"
     * and data "{...}" become "S|{...}", and a fake receipt R becomes "R|R".
     */
    private static final String PURCHASE_VALIDATE_DELIMETER = "|";
    /**
     * Request code given to startIntentSenderForResult; the buy screen's result returns to the
     * launching Activity under this code, and that result Intent is what postPurchase expects.
     */
    public static final int BILLING_PLAY_APP_REQUEST_CODE = 1001;
    private static final String TAG = "StoreInstance";
    /**
     * Debug property read once in the constructor with a default of true, so only an explicit
     * false turns the fake purchase flow on.
     */
    private static final String DEBUG_XML_USE_REAL_PURCHASE_FLOW = "UseRealPurchaseFlow";
    /**
     * Fixed at construction. When true, prePurchase skips the store, registerPurchase sends FAKE
     * receipts, RegisterOperation skips purchase-state parsing and postPurchase generates its own
     * data and signature.
     */
    private final boolean mUseFakePurchaseFlow;
    /**
     * The app's own package, passed to every billing call so the service answers for this app's
     * purchases.
     */
    private final String mGooglePlayPackageName;
    private MainApplication mApplication;

    /**
     * Builds the base store with the SKU package name, an API key and registration storage, then
     * installs the licence listener. The key comes from the engine parameters singleton when one
     * exists, otherwise from the staging or production string resource as ServerURLProvider
     * chooses. Registration IDs and tokens live in the default shared preferences under keys read
     * from string resources.
     */
    public StoreInstance(MainApplication application) {
        super(application,

             // Package name
             application.getString(R.string.SKU_PACKAGE_NAME),

             // Cloudmade key
             MainEngineServiceParams.getInstance() != null
             ? MainEngineServiceParams.getInstance().getCloudMadeConfig().mApiKey
             : (ServerURLProvider.useStagingApiKey()
                ? application.getString(R.string.CLOUDMADE_API_KEY_STAGING)
                : application.getString(R.string.CLOUDMADE_API_KEY_PRODUCTION)),

             // Registration config
             new SharedPreferencesRegistrationConfig(
                     PreferenceManager.getDefaultSharedPreferences(application),
                     application.getString(R.string.PREF_KEY_REGISTRATION_MAGELLAN_ID),
                     application.getString(R.string.PREF_KEY_REGISTRATION_DEVICE_TOKEN),
                     application.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN)));
        // Still null while the base constructor runs; from here on the listener and every bind and
        // unbind go through it.
        mApplication = application;
        mGooglePlayPackageName = application.getPackageName();
        // Worked values: property unset or true gives checkBoolDebugProperty true, so the flag is
        // false and the real flow runs; property false gives a flag of true and the fake flow.
        mUseFakePurchaseFlow = !EngineServiceParameters.getInstance()
                .checkBoolDebugProperty(DEBUG_XML_USE_REAL_PURCHASE_FLOW, true);
        // Re-derives feature permissions on each licence update. It calls this class's isLicensed,
        // so the developer-build bypass further down also grants the features decided here.
        this.registerLicenceUpdateListener(
                new LicenceUpdateListener() {
                    @Override
                    public void onLicenceUpdate() {
                        // Initialise expiration reminders
                        ExpirationReminder.initReminders(mApplication);

                        // Initialise navigation feature
                        ActiveGuidanceManager.Config navigationConfig = mApplication
                                .getEngine()
                                .getActiveGuidanceManager()
                                .getConfig();
                        // Navigation is allowed if any product in the navigation product list is
                        // licensed or the SKU-specific check on this store passes. The config is
                        // fetched from the guidance manager, changed, and handed back through
                        // setConfig.
                        navigationConfig.mActiveGuidanceAllowed = isLicensed(
                                R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST) ||
                                SkuSpecific.isJLRInControlFeatureAvailable(mApplication.getStoreInstance());
                        mApplication.getEngine().getActiveGuidanceManager().setConfig(
                                navigationConfig);

                        // Initialise Phantom Alert feature
                        final SafetyAlertsManager safetyAlertsManager = mApplication
                                .getEngine()
                                .getSafetyAlertsManager();
                        // One licence decision covers all alert types of the matching provider:
                        // true enables provider updates for each such type, false disables them.
                        final boolean safetyAlertsAllowed = isLicensed(
                                R.array.ID_PHANTOMALERT_FEATURE_PRODUCT_LIST);
                        SafetyAlertsSetupConfig safetyAlertsConfig = new SafetyAlertsSetupConfig(
                                mApplication);
                        Map<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig>
                                alertConfigs =
                                safetyAlertsConfig.getAlertConfigs();
                        // Only entries whose configured provider equals the type compared below
                        // are touched; alert types served by other providers keep their current
                        // setting.
                        for (Map.Entry<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig>
                                entry : alertConfigs.entrySet()) {
                            if (entry.getValue().mProviderType ==
                                    ISafetyAlertsSetupConfig.ProviderType.PhantomALERT) {
                                safetyAlertsManager.enableUpdateByProvider(entry.getKey(),
                                                                           safetyAlertsAllowed);
                            }
                        }
                    }
                });
    }

    /**
     * Each operation reports success through its own one-method adapter like this one, while every
     * failure goes to the PurchaseAdapter it was given. A chain passes the same PurchaseAdapter
     * down, so the caller sees one final result.
     */
    public interface RegisterOperationAdapter {
        void onRegistered();
    }

    public interface ConsumeOperationAdapter {
        void onConsumed();
    }

    /**
     * Called only when the buy request answers ITEM_ALREADY_OWNED, letting prePurchase clear the
     * old purchase instead of failing.
     */
    interface PrePurchaseOperationAdapter {
        void onPurchasedAlready();
    }

    /**
     * Receives, for the matching owned item, the purchaseToken read from its JSON, the raw
     * purchase JSON string and its signature, all taken from the same index of three parallel
     * lists.
     */
    interface FindPurchaseOperationAdapter {
        void onPurchaseInfo(String purchaseToken, String purchaseData, String purchaseSign);
    }

    /**
     * Receives the licensing server's code, Success included; RegisterOperation maps LoginFailed
     * to LoginError and any other non-success code to InternalError.
     */
    public interface RegisterPurchaseHandler {
        void onPurchaseRegistered(LicensingClientErrorCodes errorCode);
    }

    /**
     * Final outcome reported to callers. From prePurchase, Success means the buy screen was
     * started or, in the fake flow, skipped; the purchase itself is confirmed later through
     * postPurchase.
     */
    public interface PurchaseAdapter {
        enum ResultCode {
            Success,
            UserCancelled,
            BillingError,
            LoginError,
            InternalError
        }

        void onPurchased(final ResultCode status);
    }

    /**
     * onBind hands over a live binding: the receiver owns the wrapper and must close it exactly
     * once to unbind. onError arrives when binding failed, billing is unsupported or the support
     * check threw, and then no wrapper exists.
     */
    public interface BindAdapter {
        enum ErrorCode {
            BillingError,
            InternalError
        }

        void onError(final ErrorCode status);

        void onBind(final BillingServiceWrapper billingService);
    }

    /**
     * onResult gets product ID to price string, in the order of the requested list; onError gets
     * InternalError when any lookup throws, or the converted bind error.
     */
    public interface GetPriceAndAvailabilityListAdapter {
        void onResult(final Map<String, String> result);

        void onError(final PurchaseAdapter.ResultCode status);
    }

    /**
     * First step of a purchase: asks the service for a buy intent for one product and launches it
     * from the Activity. An already-owned product goes to the PrePurchaseOperationAdapter instead
     * of being reported as a failure.
     */
    class PrePurchaseOperation implements Runnable {
        private final String mProductId;
        private final Activity mActivity;
        private final PurchaseAdapter mPurchaseAdapter;
        private final PrePurchaseOperationAdapter mAdapter;

        public PrePurchaseOperation(
                final String productId,
                final Activity activity,
                final PurchaseAdapter purchaseAdapter,
                final PrePurchaseOperationAdapter adapter) {
            mProductId = productId;
            mActivity = activity;
            mPurchaseAdapter = purchaseAdapter;
            mAdapter = adapter;
        }

        @Override public void run() {
            bindToBillingService(new BindAdapter() {
                @Override public void onError(ErrorCode status) {
                    // Bind failures end the chain: BillingError passes through, anything else
                    // becomes InternalError.
                    mPurchaseAdapter.onPurchased(convertErrorCode(status));
                }

                @Override public void onBind(final BillingServiceWrapper billingService) {
                    Logger.d(TAG,
                             "PrePurchaseOperation: " + mProductId
                             + ", bind to billing service succeded");

                    // Network call must be done on background thread
                    new AsyncTask<Void, Void, Bundle>() {
                        @Override protected Bundle doInBackground(final Void... params) {
                            try {
                                // getDeviceToken() is passed as the developer payload argument of
                                // getBuyIntent, so it comes back inside the purchase data JSON of
                                // the finished purchase.
                                return billingService.getService()
                                                     .getBuyIntent(
                                                             BILLING_VERSION,
                                                             mGooglePlayPackageName,
                                                             mProductId,
                                                             BILLING_TYPE,
                                                             getDeviceToken());
                            }
                            catch (RemoteException ex) {
                                Logger.w(TAG,
                                         "PrePurchaseOperation: " + mProductId +
                                         ", RemoteException: " + ex.getMessage());
                                return null;
                            }
                            finally {
                                // Unbinding in finally releases the service after success,
                                // RemoteException or a runtime error alike; onPostExecute only
                                // reads the returned Bundle and needs no binding.
                                billingService.close();
                            }
                        }

                        // Three outcomes: OK launches the buy screen, ITEM_ALREADY_OWNED defers to
                        // the adapter, and a null bundle (the remote call threw) or any other code
                        // reports InternalError.
                        @Override protected void onPostExecute(final Bundle bundle) {
                            // Handle operation completion on UI thread
                            if (bundle == null) {
                                Logger.w(TAG,
                                         "PrePurchaseOperation: " + mProductId
                                         + ", bundle is null");
                                mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                return;
                            }

                            final int responseCode = bundle.getInt(BILLING_RESPONSE_CODE_KEY);
                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                try {
                                    PendingIntent intent = bundle.getParcelable(
                                            BILLING_BUY_INTENT_KEY);
                                    // The PendingIntent is launched with request code 1001, an
                                    // empty fill-in Intent and zero flag masks and values; the buy
                                    // screen's outcome returns to this Activity's result handling,
                                    // not to this operation.
                                    mActivity.startIntentSenderForResult(
                                            intent.getIntentSender(),
                                            BILLING_PLAY_APP_REQUEST_CODE,
                                            new Intent(),
                                            0,
                                            0,
                                            0);
                                    Logger.d(TAG,
                                             "PrePurchaseOperation: " + mProductId + ", succeded");
                                    // Reported immediately after starting the screen, before the
                                    // user has paid or cancelled.
                                    mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.Success);
                                }
                                catch (IntentSender.SendIntentException ex) {
                                    Logger.w(TAG,
                                             "PrePurchaseOperation: " + mProductId
                                             + ", SendIntentException: " + ex.getMessage());
                                    mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                }
                            }
                            else if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                                Logger.d(TAG,
                                         "PrePurchaseOperation: " + mProductId + " owned already");
                                // No PurchaseAdapter callback runs on this path; what follows is
                                // decided by the adapter prePurchase supplied.
                                mAdapter.onPurchasedAlready();
                            }
                            else {
                                Logger.w(TAG,
                                         "PrePurchaseOperation: " + mProductId
                                         + ", failed with response code: " + responseCode);
                                mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                            }
                        }
                    }.execute();
                }
            });
        }
    }

    /**
     * Consumes an owned purchase by its token, the last step after registration, so the product
     * can be bought again. A null result (remote failure) and any non-OK code reach the
     * PurchaseAdapter as InternalError.
     */
    class ConsumeOperation implements Runnable {
        private final String mPurchaseToken;
        private final PurchaseAdapter mPurchaseAdapter;
        private final ConsumeOperationAdapter mAdapter;

        public ConsumeOperation(final String purchaseToken,
                                final PurchaseAdapter purchaseAdapter,
                                final ConsumeOperationAdapter adapter) {
            mPurchaseToken = purchaseToken;
            mPurchaseAdapter = purchaseAdapter;
            mAdapter = adapter;
        }

        @Override public void run() {
            bindToBillingService(new BindAdapter() {
                @Override public void onError(ErrorCode status) {
                    mPurchaseAdapter.onPurchased(convertErrorCode(status));
                }

                @Override public void onBind(final BillingServiceWrapper billingService) {
                    Logger.d(TAG,
                             "ConsumeOperation: " + mPurchaseToken
                             + ", bind to billing service succeded");

                    // Network call must be done on background thread
                    new AsyncTask<Void, Void, Integer>() {
                        @Override protected Integer doInBackground(final Void... params) {
                            try {
                                return billingService.getService()
                                                     .consumePurchase(
                                                             BILLING_VERSION,
                                                             mGooglePlayPackageName,
                                                             mPurchaseToken);
                            }
                            catch (RemoteException ex) {
                                Logger.w(TAG,
                                         "ConsumeOperation: " + mPurchaseToken +
                                         ", RemoteException: " + ex.getMessage());
                                // Returning null instead of a code lets onPostExecute tell a
                                // failed remote call from a service response, which is why the
                                // result type is Integer rather than int.
                                return null;
                            }
                            finally {
                                billingService.close();
                            }
                        }

                        @Override protected void onPostExecute(Integer result) {
                            // Handle operation completion on UI thread
                            if (result == null) {
                                Logger.w(TAG,
                                         "ConsumeOperation: " + mPurchaseToken
                                         + ", result in null");
                                mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                return;
                            }

                            // Unboxing cannot meet null here, since the null case returned just
                            // above.
                            if (result == BILLING_RESPONSE_RESULT_OK) {
                                Logger.d(TAG,
                                         "ConsumeOperation: " + mPurchaseToken + " succeded");
                                mAdapter.onConsumed();
                            }
                            else {
                                Logger.w(TAG,
                                         "ConsumeOperation: " + mGooglePlayPackageName + ", "
                                         + mPurchaseToken
                                         + ", failed with response code: " + result);
                                mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                            }
                        }
                    }.execute();
                }
            });
        }
    }

    /**
     * Looks up the owned purchase of one product, for prePurchase after ITEM_ALREADY_OWNED, and
     * passes its token, data and signature on; failing to find or parse it is reported as
     * InternalError.
     */
    class FindPurchaseOperation implements Runnable {
        private final String mProductId;
        private final PurchaseAdapter mPurchaseAdapter;
        private final FindPurchaseOperationAdapter mAdapter;

        public FindPurchaseOperation(String productId,
                                     PurchaseAdapter purchaseAdapter,
                                     FindPurchaseOperationAdapter adapter) {
            mProductId = productId;
            mPurchaseAdapter = purchaseAdapter;
            mAdapter = adapter;
        }

        @Override public void run() {
            bindToBillingService(new BindAdapter() {
                @Override public void onError(ErrorCode status) {
                    mPurchaseAdapter.onPurchased(convertErrorCode(status));
                }

                @Override public void onBind(final BillingServiceWrapper billingService) {
                    Logger.d(TAG,
                             "FindPurchaseOperation: " + mProductId
                             + ", bind to billing service succeded");

                    // Network call must be done on background thread
                    new AsyncTask<Void, Void, Bundle>() {
                        @Override protected Bundle doInBackground(final Void... params) {
                            try {
                                // A null continuation token requests the first page of owned
                                // purchases, and only that page is searched.
                                return billingService.getService()
                                                     .getPurchases(
                                                             BILLING_VERSION,
                                                             mGooglePlayPackageName,
                                                             BILLING_TYPE,
                                                             null);
                            }
                            catch (RemoteException ex) {
                                Logger.w(TAG,
                                         "FindPurchaseOperation: " + mProductId +
                                         ", RemoteException: " + ex.getMessage());
                                return null;
                            }
                            finally {
                                billingService.close();
                            }
                        }

                        @Override protected void onPostExecute(final Bundle bundle) {
                            // Handle operation completion on UI thread
                            if (bundle == null) {
                                Logger.w(TAG,
                                         "FindPurchaseOperation: " + mProductId
                                         + ", bundle is null");
                                mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                return;
                            }

                            final int responseCode = bundle.getInt(BILLING_RESPONSE_CODE_KEY);
                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                ArrayList<String> itemList =
                                        bundle.getStringArrayList(BILLING_PURCHASE_ITEM_LIST_KEY);
                                ArrayList<String> dataList =
                                        bundle.getStringArrayList(BILLING_PURCHASE_DATA_LIST_KEY);
                                ArrayList<String> signatureList =
                                        bundle.getStringArrayList(
                                                BILLING_PURCHASE_DATA_SIGNATURE_LIST_KEY);
                                // The three lists are parallel: the item ID at index i belongs to
                                // the purchase JSON and signature at index i. indexOf returns the
                                // first match or -1; with items [a, b] and product b the index is
                                // 1.
                                final int productIndex = itemList.indexOf(mProductId);
                                Logger.d(TAG,
                                         "FindPurchaseOperation: product list: " +
                                                 (itemList != null
                                         ? itemList.toString()
                                         : null));
                                Logger.d(TAG,
                                         "FindPurchaseOperation: product purchase data list: " +
                                                 (dataList != null
                                         ? dataList.toString()
                                         : null));
                                if (productIndex != -1) {
                                    try {
                                        String purchaseToken =
                                                new JSONObject(dataList.get(productIndex))
                                                        .getString(
                                                                BILLING_PURCHASE_TOKEN_KEY);
                                        Logger.d(TAG,
                                                 "FindPurchaseOperation: " + mProductId
                                                 + ", succeded");
                                        mAdapter.onPurchaseInfo(purchaseToken,
                                                                dataList.get(productIndex),
                                                                signatureList.get(productIndex));
                                        // Returning here skips the shared InternalError report at
                                        // the end of the method.
                                        return;
                                    }
                                    catch (JSONException ex) {
                                        Logger.w(TAG,
                                                 "FindPurchaseOperation: " + mProductId
                                                 + ", JSONException: " + ex.getMessage());
                                    }
                                }
                                else {
                                    Logger.w(TAG,
                                             "FindPurchaseOperation: " + mProductId
                                             + ", index is -1");
                                }
                            }
                            else {
                                Logger.w(TAG,
                                         "FindPurchaseOperation: " + mProductId
                                         + ", failed with response code: " + responseCode);
                            }

                            // Reached on every path that did not return: response code not OK,
                            // product absent from the list, or purchase JSON that could not be
                            // parsed.
                            mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                        }
                    }.execute();
                }
            });
        }
    }

    /**
     * Records one purchase with the licensing server through registerPurchase; success reaches the
     * RegisterOperationAdapter, failures the PurchaseAdapter. Unlike the other operations it does
     * not bind to the billing service.
     */
    class RegisterOperation implements Runnable {
        private final String mProductId;
        private final String mPurchaseData;
        private final String mPurchaseSign;
        private final PurchaseAdapter mPurchaseAdapter;
        private final RegisterOperationAdapter mAdapter;

        public RegisterOperation(String productId,
                                 String purchaseData,
                                 String purchaseSign,
                                 PurchaseAdapter purchaseAdapter,
                                 RegisterOperationAdapter adapter) {
            mProductId = productId;
            mPurchaseData = purchaseData;
            mPurchaseSign = purchaseSign;
            mPurchaseAdapter = purchaseAdapter;
            mAdapter = adapter;
        }

        @Override public void run() {
            // 0 is the purchased state in the billing purchase JSON. The fake flow skips parsing
            // and leaves 0, so it always registers.
            int purchaseState = 0;

            if (!mUseFakePurchaseFlow) {
                try {
                    // A missing purchaseState field or malformed data throws JSONException, which
                    // ends the operation with InternalError before anything is sent.
                    purchaseState = new JSONObject(mPurchaseData).getInt(BILLING_PURCHASE_STATE_KEY);
                }
                catch (JSONException e) {
                    Logger.w(TAG, "JSONException exception");
                    mPurchaseAdapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                    return;
                }
            }

            // For any non-zero state nothing is registered, yet onRegistered is still called, so
            // the caller's chain goes on to consume the purchase.
            if (purchaseState == 0) {
                // The receipt is signature, delimiter, data, for example "S|{json}"; findProduct
                // maps the product ID to the StoreProduct whose ID the licensing request carries.
                registerPurchase(findProduct(mProductId),
                                 mPurchaseSign + PURCHASE_VALIDATE_DELIMETER + mPurchaseData,
                                 new RegisterPurchaseHandler() {
                                     @Override
                                     public void onPurchaseRegistered(
                                             LicensingClientErrorCodes errorCode) {
                                         if (errorCode !=
                                                 LicensingClientErrorCodes.Success) {
                                             Logger.w(TAG,
                                                      "RegisterOperation: " + mProductId
                                                      + ", failed with error code: "
                                                      + errorCode.toString());
                                             // LoginFailed maps to LoginError; every other
                                             // failure, including NetworkError from
                                             // registerPurchase, maps to InternalError.
                                             if (errorCode ==
                                                     LicensingClientErrorCodes.LoginFailed) {
                                                 mPurchaseAdapter.onPurchased(
                                                         PurchaseAdapter.ResultCode.LoginError);
                                             }
                                             else {
                                                 mPurchaseAdapter.onPurchased(
                                                         PurchaseAdapter.ResultCode.InternalError);
                                             }
                                         }
                                         else {
                                             Logger.d(TAG,
                                                      "RegisterOperation: " + mProductId
                                                      + ", succeded");
                                             mAdapter.onRegistered();
                                         }
                                     }
                                 });
            }
            else {
                mAdapter.onRegistered();
            }
        }
    }

    /**
     * Wraps the base initialise: when it finishes and the store is registered, owned purchases are
     * fetched and each is registered and consumed in the background. handler.onResult is called
     * right after starting that work, with the base result, whether or not isRegistered holds, and
     * does not wait for the restore.
     */
    @Override
    public void initialise(final InitialiseHandler handler) {
        super.initialise(new InitialiseHandler() {
            @Override public void onResult(boolean success) {
                if (isRegistered()) {
                    StoreInstance.this.bindToBillingService(
                            new BindAdapter() {
                                // A bind failure here is only logged; initialisation still reports
                                // the base result.
                                @Override public void onError(ErrorCode status) {
                                    Logger.w(TAG, "bindToBillingService failed");
                                }

                                @Override public void onBind(
                                        final BillingServiceWrapper billingService) {
                                    // Network call must be done on background thread
                                    new AsyncTask<Void, Void, Bundle>() {
                                        @Override protected Bundle doInBackground(
                                                final Void... params) {

                                            try {
                                                return billingService
                                                        .getService()
                                                        .getPurchases(
                                                                BILLING_VERSION,
                                                                mGooglePlayPackageName,
                                                                BILLING_TYPE,
                                                                null);
                                            }
                                            catch (RemoteException ex) {
                                                Logger.w(
                                                        TAG, "getPurchases failed");
                                            }
                                            finally {
                                                billingService.close();
                                            }

                                            // Reached only after a RemoteException, because a
                                            // successful call returns inside the try.
                                            return null;
                                        }

                                        @Override protected void onPostExecute(
                                                final Bundle bundle) {
                                            // Nothing to restore when the call failed; a non-OK
                                            // code is likewise ignored below.
                                            if (bundle == null) {
                                                return;
                                            }

                                            final int responseCode =
                                                    bundle.getInt(BILLING_RESPONSE_CODE_KEY);

                                            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                                                final ArrayList<String> itemList =
                                                        bundle.getStringArrayList(
                                                                BILLING_PURCHASE_ITEM_LIST_KEY);
                                                final ArrayList<String> dataList =
                                                        bundle.getStringArrayList(
                                                                BILLING_PURCHASE_DATA_LIST_KEY);
                                                final ArrayList<String> signatureList =
                                                        bundle.getStringArrayList(
                                                                BILLING_PURCHASE_DATA_SIGNATURE_LIST_KEY);

                                                // Relies on the three lists being parallel, as in
                                                // FindPurchaseOperation; an item whose JSON lacks a
                                                // purchaseToken is skipped and the loop moves to the
                                                // next one.
                                                for (int i = 0; i < itemList.size(); i++) {
                                                    // One logging-only adapter per purchase serves both
                                                    // its register and consume steps, so a failed
                                                    // restore has no effect here beyond the log line.
                                                    final PurchaseAdapter adapter =
                                                            new PurchaseAdapter() {
                                                                @Override public void onPurchased(
                                                                        ResultCode status) {
                                                                    if (status !=
                                                                            ResultCode.Success) {
                                                                        Logger.w(
                                                                                TAG,
                                                                                "Failed to register purchase on startup: "
                                                                                        + status);
                                                                    }
                                                                }
                                                            };

                                                    String purchaseToken = null;

                                                    try {
                                                        purchaseToken =
                                                                new JSONObject(dataList.get(i))
                                                                        .getString(
                                                                                BILLING_PURCHASE_TOKEN_KEY);
                                                    }
                                                    catch (JSONException e) {
                                                        Logger.w(
                                                                TAG,
                                                                "JSONException on startup");
                                                        continue;
                                                    }

                                                    // Copied into a final local because the anonymous
                                                    // adapter below captures it; purchaseToken is
                                                    // assigned twice and so cannot be captured.
                                                    final String finalPurchaseToken =
                                                            purchaseToken;
                                                    StoreInstance.this.executeOperation(
                                                            new RegisterOperation(
                                                                    itemList.get(i),
                                                                    dataList.get(i),
                                                                    signatureList.get(i),
                                                                    adapter,
                                                                    new RegisterOperationAdapter() {
                                                                        @Override
                                                                        public void onRegistered() {
                                                                            // Consumption waits for onRegistered, so an owned
                                                                            // purchase is not consumed before the licensing
                                                                            // server has recorded it.
                                                                            StoreInstance.this.executeOperation(
                                                                                    new ConsumeOperation(
                                                                                            finalPurchaseToken,
                                                                                            adapter,
                                                                                            new ConsumeOperationAdapter() {
                                                                                                @Override
                                                                                                public void onConsumed() {
                                                                                                    // OK
                                                                                                }
                                                                                            }));
                                                                        }
                                                                    }));
                                                }
                                            }
                                        }
                                    }.execute();
                                }
                            }
                                                );
                }

                handler.onResult(success);
            }
        }
                         );
    }

    public boolean isFakePurchaseFlowUsed() {
        return mUseFakePurchaseFlow;
    }

    /**
     * Binds to the billing service and, once connected, checks billing support for this package
     * and item type before giving the adapter a wrapper; on unsupported billing or a
     * RemoteException it unbinds itself and reports onError. Connection callbacks run on the main
     * thread, so isBillingSupported is called there, while the operations' own calls go to
     * AsyncTasks.
     */
    private void bindToBillingService(final BindAdapter adapter) {
        Intent billingIntent = new Intent(BILLING_INTENT_BIND_ACTION);
        billingIntent.setPackage(BILLING_VENDING_PACKAGE);

        ServiceConnection connection = new ServiceConnection() {
            // Empty, so a service crash mid-operation gives no callback here; the pending remote
            // call then throws a RemoteException, which its operation handles like any other.
            @Override public void onServiceDisconnected(ComponentName name) {
            }

            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(
                        service);

                try {
                    if (billingService.isBillingSupported(BILLING_VERSION,
                                                          mGooglePlayPackageName,
                                                          BILLING_TYPE) !=
                            BILLING_RESPONSE_RESULT_OK) {
                        Logger.w(TAG, "Billing is not supported");
                        adapter.onError(BindAdapter.ErrorCode.BillingError);

                        // this is the ServiceConnection that was passed to bindService, the object
                        // unbindService needs; without this call the failed binding would stay
                        // open.
                        StoreInstance.this.mApplication.unbindService(this);
                    }
                    else {
                        // Ownership of the binding passes to the adapter along with the wrapper;
                        // from here unbinding is the wrapper's close().
                        adapter.onBind(new BillingServiceWrapper(billingService, this));
                    }
                }
                catch (RemoteException ex) {
                    Logger.w(TAG, "onServiceConnected: RemoteException: " + ex.getMessage());
                    adapter.onError(BindAdapter.ErrorCode.InternalError);

                    StoreInstance.this.mApplication.unbindService(this);
                }
            }
        };

        // BIND_AUTO_CREATE starts the service if it is not running. A false result means no
        // service matched the intent or binding was refused, and onServiceConnected will not run.
        final boolean result = StoreInstance.this.mApplication.bindService(billingIntent,
                                                                           connection,
                                                                           Context.BIND_AUTO_CREATE);

        if (!result) {
            Logger.w(TAG, "Cannot bind to billing service");
            adapter.onError(BindAdapter.ErrorCode.BillingError);
        }
    }

    /**
     * Maps bind failures to purchase results: BillingError stays BillingError, and InternalError
     * or any other value becomes InternalError.
     */
    private static PurchaseAdapter.ResultCode convertErrorCode(BindAdapter.ErrorCode status) {
        switch (status) {
            case BillingError:
                return PurchaseAdapter.ResultCode.BillingError;

            default:
                return PurchaseAdapter.ResultCode.InternalError;
        }
    }


    /**
     * Starts a purchase. In the fake flow Success is posted to mHandler, so it arrives after this
     * method returns. In the real flow PrePurchaseOperation runs; for an owned product p it gets
     * ITEM_ALREADY_OWNED, FindPurchase returns token t, Register records it, Consume frees t, and
     * a second PrePurchaseOperation opens the buy screen and reports Success.
     */
    public void prePurchase(final String productId,
                            final Activity activity,
                            final PurchaseAdapter adapter) {
        if (isFakePurchaseFlowUsed()) {
            mHandler.post(new Runnable() {
                @Override public void run() {
                    adapter.onPurchased(PurchaseAdapter.ResultCode.Success);
                }
            });
        }
        else {
            final String productIdToUse = mUseFakePurchaseFlow
                                          ? GOOGLE_PRODUCT_ID
                                          : productId;
            executeOperation(
                    new PrePurchaseOperation(productIdToUse, activity, adapter,
                                             new PrePurchaseOperationAdapter() {
                                                 @Override public void onPurchasedAlready() {
                                                     executeOperation(
                                                             new FindPurchaseOperation(
                                                                     productIdToUse,
                                                                     adapter,
                                                                     new FindPurchaseOperationAdapter() {
                                                                         @Override
                                                                         public void onPurchaseInfo(
                                                                                 final String purchaseToken,
                                                                                 final String purchaseData,
                                                                                 final String purchaseSign) {
                                                                             executeOperation(
                                                                                     new RegisterOperation(
                                                                                             productId,
                                                                                             purchaseData,
                                                                                             purchaseSign,
                                                                                             adapter,
                                                                                             new RegisterOperationAdapter() {
                                                                                                 @Override
                                                                                                 public void onRegistered() {
                                                                                                     executeOperation(
                                                                                                             new ConsumeOperation(
                                                                                                                     purchaseToken,
                                                                                                                     adapter,
                                                                                                                     new ConsumeOperationAdapter() {
                                                                                                                         @Override
                                                                                                                         public void onConsumed() {
                                                                                                                             // 2nd prePurchase try after the owned purchase was consumed
                                                                                                                             executeOperation(
                                                                                                                                     new PrePurchaseOperation(
                                                                                                                                             productIdToUse, activity, adapter,
                                                                                                                                             new PrePurchaseOperationAdapter() {
                                                                                                                                                 // A second ITEM_ALREADY_OWNED after consuming ends
                                                                                                                                                 // the chain with InternalError instead of looping
                                                                                                                                                 // through find, register and consume again.
                                                                                                                                                 @Override
                                                                                                                                                 public void onPurchasedAlready() {
                                                                                                                                                     adapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
                                                                                                                                                 }
                                                                                                                                             }));
                                                                                                                         }
                                                                                                                     }));
                                                                                                 }
                                                                                             }));
                                                                         }
                                                                     }));
                                                 }
                                             }
                    )
            );
        }
    }

    /**
     * Handles the buy screen's result Intent. A null Intent takes the fake route: an ID from the
     * base class followed by System.currentTimeMillis() serves as both data and signature, is
     * registered, and Success is reported with no consume step. Otherwise the result code chooses
     * between UserCancelled, InternalError and register-then-consume.
     */
    public void postPurchase(final String productId,
                             final Intent result,
                             final PurchaseAdapter adapter) {
        if (result == null) {
            final String fakeReceipt = this.getMagellanId() + System.currentTimeMillis();

            executeOperation(new RegisterOperation(productId,
                                                   fakeReceipt,
                                                   fakeReceipt,
                                                   adapter,
                                                   new RegisterOperationAdapter() {
                                                       @Override public void onRegistered() {
                                                           adapter.onPurchased(PurchaseAdapter.ResultCode.Success);
                                                       }
                                                   }));
            return;
        }

        // Defaults to OK when the extra is absent, so an Intent carrying purchase data but no code
        // goes on as a success.
        final int responseCode = result.getIntExtra(BILLING_RESPONSE_CODE_KEY,
                                                    BILLING_RESPONSE_RESULT_OK);

        if (responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            adapter.onPurchased(PurchaseAdapter.ResultCode.UserCancelled);
            return;
        }
        else if (responseCode != BILLING_RESPONSE_RESULT_OK) {
            Logger.w(TAG, "postPurchase response code: " + responseCode);
            adapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
            return;
        }

        try {
            final String newPurchaseData;
            // In the fake flow, data and signature are the same generated string; otherwise they
            // are the INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE extras.
            if (mUseFakePurchaseFlow) {
                newPurchaseData = this.getMagellanId() + System.currentTimeMillis();
            }
            else {
                newPurchaseData = result.getStringExtra(BILLING_PURCHASE_DATA_KEY);
            }
            final String newPurchaseSign;
            if (mUseFakePurchaseFlow) {
                newPurchaseSign = newPurchaseData;
            }
            else {
                newPurchaseSign = result.getStringExtra(BILLING_DATA_SIGNATURE_KEY);
            }

            // A malformed data string, or one missing productId or purchaseToken, throws
            // JSONException, caught below as InternalError before anything is registered.
            JSONObject object = new JSONObject(newPurchaseData);
            final String newProductId = object.getString(BILLING_PRODUCT_KEY);
            final String newPurchaseToken = object.getString(BILLING_PURCHASE_TOKEN_KEY);

            // The fake flow keeps the caller's product ID; the real flow uses the productId taken
            // from the store's purchase data.
            final String productIdToUse = mUseFakePurchaseFlow
                                          ? productId
                                          : newProductId;
            // Register, then consume the token, then report Success; a failure in either step goes
            // to the adapter instead and stops the chain.
            executeOperation(
                    new RegisterOperation(productIdToUse, newPurchaseData, newPurchaseSign,
                                          adapter,
                                          new RegisterOperationAdapter() {
                                              @Override public void onRegistered() {
                                                  executeOperation(new ConsumeOperation(
                                                          newPurchaseToken,
                                                          adapter,
                                                          new ConsumeOperationAdapter() {
                                                              @Override public void onConsumed() {
                                                                  adapter.onPurchased(
                                                                          PurchaseAdapter.ResultCode.Success);
                                                              }
                                                          }));
                                              }
                                          }
                    )
            );
        }
        catch (JSONException ex) {
            Logger.w(TAG, "postPurchase: JSONException");
            adapter.onPurchased(PurchaseAdapter.ResultCode.InternalError);
        }
    }

    /**
     * Builds a product ID to price map in one background task, with one getSkuDetails call per
     * requested product that findProduct knows. Example: request [a, b, c], b unknown to
     * findProduct and c answering ITEM_UNAVAILABLE, gives {a: price of a}. An empty list gives an
     * empty map through onResult; any exception discards partial results and reports
     * InternalError.
     */
    public void getPricesAndAvailability(final ArrayList<String> productList,
                                         final GetPriceAndAvailabilityListAdapter adapter) {
        // Checked up front because every outcome, including bind failures, is reported through the
        // adapter.
        Assert.assertNotNull(adapter);

        bindToBillingService(new BindAdapter() {
            @Override public void onError(ErrorCode status) {
                adapter.onError(convertErrorCode(status));
            }

            @Override public void onBind(final BillingServiceWrapper billingService) {
                // Network call must be done on background thread
                new AsyncTask<Void, Void, Map<String, String>>() {
                    @Override protected Map<String, String> doInBackground(final Void... params) {
                        try {
                            Map<String, String> priceList = new LinkedHashMap<>();
                            for (final String product: productList) {
                                if (findProduct(product) != null) {
                                    // Each product is queried alone in a one-item ITEM_ID_LIST, so
                                    // a failing response code affects only that product.
                                    final Bundle productDetailsQuery = new Bundle();
                                    final ArrayList<String> tmpProductList = new ArrayList<>();
                                    tmpProductList.add(product);
                                    productDetailsQuery.putStringArrayList(BILLING_ITEM_ID_LIST_KEY,
                                                                           tmpProductList);
                                    final Bundle skuDetails = billingService
                                            .getService()
                                            .getSkuDetails(
                                                    StoreInstance.BILLING_VERSION,
                                                    mGooglePlayPackageName,
                                                    StoreInstance.BILLING_TYPE,
                                                    productDetailsQuery);
                                    final int responseCode = skuDetails.getInt(BILLING_RESPONSE_CODE_KEY);
                                    switch (responseCode) {
                                        case BILLING_RESPONSE_RESULT_OK:
                                            final ArrayList<String> skuDetailsList = skuDetails.getStringArrayList(
                                                    BILLING_DETAILS_LIST_KEY);
                                            // Only the first details entry is read; an OK answer
                                            // with an empty list leaves the product out, like an
                                            // unavailable one.
                                            if (skuDetailsList.size() > 0) {
                                                final JSONObject obj = new JSONObject(
                                                        skuDetailsList.get(0));
                                                String price = obj.getString(BILLING_PRICE_KEY);
                                                priceList.put(product, price);
                                            }
                                            break;
                                        case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                                            // The item is unavailable, at this point user can't
                                            // buy this item
                                            break;
                                        default:
                                            Logger.w(TAG,
                                                     "getPrices failed with response code: " +
                                                             responseCode);
                                            break;
                                    }
                                }
                            }
                            return priceList;
                        }
                        catch (Exception ex) {
                            Logger.w(TAG, "getPrices Exception " + ex.getMessage());
                        }
                        finally {
                            billingService.close();
                        }

                        return null;
                    }

                    @Override protected void onPostExecute(final Map<String, String> result) {

                        // null means doInBackground caught an exception.
                        if (result != null) {
                            Logger.d(TAG, "getPrices succeded");
                            adapter.onResult(result);
                        }
                        else {
                            adapter.onError(PurchaseAdapter.ResultCode.InternalError);
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Sends the receipt to the licensing server. On success it refreshes licences from the server
     * before answering, so the handler gets the refresh's code; on a server-side error it passes
     * on the response's code; on onLicensingServerError it passes NetworkError.
     */
    private void registerPurchase(final StoreProduct storeProduct,
                                  final String receipt,
                                  final RegisterPurchaseHandler handler) {
        Assert.assertNotNull(handler);

        mLicensingClientInstance.sendAddPurchaseRequest(storeProduct.getProductID(),
                                                        mUseFakePurchaseFlow
                                                        ? FAKE_RECEIPT_TYPE
                                                        : PLAYSTORE,
                                                        receipt,
                                                        new BaseLicensingClientResponseHandler() {
                                                            @Override public void onLicensingServerAddPurchaseResponse(
                                                                    LicensingServerAddPurchaseResponse response) {
                                                                if (response.getErrorCode() ==
                                                                        LicensingClientErrorCodes.Success) {
                                                                    Logger.d(TAG,
                                                                             "License successfully added for product: " +
                                                                                     storeProduct.getProductID());

                                                                    // A refresh that fails after a successful add
                                                                    // reports the refresh's error, so the caller can see
                                                                    // a failure for a purchase the server already holds.
                                                                    updateLicensesFromLicenseServer(
                                                                            new UpdateLicensesHandler() {
                                                                                @Override
                                                                                public void onLicensesUpdated(
                                                                                        LicensingClientErrorCodes errorCode) {
                                                                                    handler.onPurchaseRegistered(errorCode);
                                                                                }
                                                                            });
                                                                }
                                                                else {
                                                                    Logger.w(TAG,
                                                                             "Failed to add purchase: " +
                                                                                     response.getErrorMessage());
                                                                    handler.onPurchaseRegistered(response.getErrorCode());
                                                                }

                                                                // Runs as soon as the refresh has been started, not
                                                                // when it completes.
                                                                destroy();
                                                            }

                                                            @Override
                                                            public void onLicensingServerError() {
                                                                Logger.w(TAG,
                                                                         "Failed to add purchase to licensing server");
                                                                handler.onPurchaseRegistered(
                                                                        LicensingClientErrorCodes.NetworkError);

                                                                destroy();
                                                            }
                                                        });
    }

    // Allow free navigation for developer builds
    @Override
    public boolean isLicensed(final String[] arrayKey) {
        // Both conditions are required: a developer build and the freeNavigation debug flag. When
        // they hold, every array key counts as licensed, not only navigation, so the licence
        // listener also enables safety alerts. A new BundleVersionChecker is built on each call.
        if ((new BundleVersionChecker(mApplication).isDeveloperBuild()) &&
                EngineServiceParameters.getInstance().isAppDebugFlagSet(
                        "freeNavigation")) {
            return true;
        }
        else {
            return super.isLicensed(arrayKey);
        }
    }

    /**
     * Ties a connected service to its ServiceConnection so the code that finishes with the service
     * can unbind it through close(). Each caller in this class closes it once in a finally block;
     * unbinding the same connection twice makes unbindService throw IllegalArgumentException.
     */
    private final class BillingServiceWrapper implements Closeable {
        private final IInAppBillingService mService;
        private final ServiceConnection mConnection;

        public BillingServiceWrapper(final IInAppBillingService service,
                                     final ServiceConnection connection) {
            mService = service;
            mConnection = connection;
        }

        @Override public void close() {
            StoreInstance.this.mApplication.unbindService(mConnection);
        }

        /**
         * Callers use the returned interface only inside the try whose finally closes this
         * wrapper.
         */
        IInAppBillingService getService() {
            return mService;
        }
    }
}
