/*
 * Answers every call from one static table of owned purchases, keyed by package name and product
 * ID, which only markOwned fills and each new service empties, whereas Play keeps purchases with
 * the user's account across sessions.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's in-app billing service (the phone's Play Store is not here): it bills
 * in-app items at API version 3 and lists each product asked for at one price, but nothing is
 * ever paid. A new service owns nothing, and only a test's own call to markOwned makes the user
 * own a product. A buy intent starts a purchase screen that completes no purchase: its intent
 * carries the result that screen gives, RESPONSE_CODE user cancelled.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    private static final int API_VERSION = 3;
    private static final String TYPE_INAPP = "inapp";
    private static final String PRICE = "$1.99";
    private static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    private static final String VENDING_PACKAGE = "com.android.vending";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The purchase data (JSON) of each owned product, by package name and product ID. */
    private static final Map<String, JSONObject> sOwned = new LinkedHashMap<String, JSONObject>();

    private final Context mContext;

    /** @param context Makes the buy intents. */
    public InAppBillingService(Context context) {
        mContext = context;
        synchronized (sOwned) {
            sOwned.clear();
        }
    }

    /** Makes the user own the product, as if bought before; for tests only. */
    public static void markOwned(String packageName, String productId) throws JSONException {
        JSONObject purchase = new JSONObject()
                .put("packageName", packageName)
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", UUID.randomUUID().toString());
        synchronized (sOwned) {
            sOwned.put(packageName + '/' + productId, purchase);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only type "inapp" at version 3 or above passes here, whereas Play also answers RESULT_OK
        // for "subs" where subscriptions are supported.
        return apiVersion >= API_VERSION && TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        int supported = isBillingSupported(apiVersion, packageName, type);
        if (supported != RESULT_OK) {
            return answer(supported);
        }
        ArrayList<String> productIds = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (productIds == null) {
            return answer(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : productIds) {
            try {
                // Every ID asked for gets an entry, all at one price with the ID as title and
                // description, whereas Play lists only the app's configured products with their
                // own prices and titles.
                details.add(new JSONObject()
                        .put("productId", productId)
                        .put("type", type)
                        .put("price", PRICE)
                        .put("title", productId)
                        .put("description", productId)
                        .toString());
            } catch (JSONException e) {
                return answer(RESULT_DEVELOPER_ERROR);
            }
        }
        Bundle result = answer(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        int supported = isBillingSupported(apiVersion, packageName, type);
        if (supported != RESULT_OK) {
            return answer(supported);
        }
        synchronized (sOwned) {
            if (sOwned.containsKey(packageName + '/' + sku)) {
                return answer(RESULT_ITEM_ALREADY_OWNED);
            }
        }
        Intent purchaseScreen = new Intent(PURCHASE_ACTION)
                .setPackage(VENDING_PACKAGE)
                .putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
        Bundle result = answer(RESULT_OK);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** All owned products in one page: no continuation token is given or read. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        int supported = isBillingSupported(apiVersion, packageName, type);
        if (supported != RESULT_OK) {
            return answer(supported);
        }
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (sOwned) {
            for (JSONObject purchase : sOwned.values()) {
                if (packageName.equals(purchase.optString("packageName"))) {
                    items.add(purchase.optString("productId"));
                    data.add(purchase.toString());
                    // The stand-in signs nothing.
                    signatures.add("");
                }
            }
        }
        Bundle result = answer(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (apiVersion < API_VERSION) {
            return RESULT_BILLING_UNAVAILABLE;
        }
        synchronized (sOwned) {
            for (Iterator<JSONObject> it = sOwned.values().iterator(); it.hasNext(); ) {
                JSONObject purchase = it.next();
                if (packageName.equals(purchase.optString("packageName"))
                        && purchase.optString("purchaseToken").equals(purchaseToken)) {
                    it.remove();
                    return RESULT_OK;
                }
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, responseCode);
        return bundle;
    }
}
