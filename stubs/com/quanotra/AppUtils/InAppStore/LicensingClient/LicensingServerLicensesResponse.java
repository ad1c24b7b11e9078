package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.AppUtils.InAppStore.StoreProduct;

import java.util.List;

/**
 * Stand-in for the licence server client's answer to a licence update (the licence server is not
 * reachable here): on success, the app's products with the expiry of the user's licence for each.
 */
public class LicensingServerLicensesResponse extends LicensingServerResponse {
    private final List<StoreProduct> mProducts;

    public LicensingServerLicensesResponse(LicensingClientErrorCodes errorCode, String errorMessage,
                                           List<StoreProduct> products) {
        super(errorCode, errorMessage);
        mProducts = products;
    }

    public List<StoreProduct> getProducts() {
        return mProducts;
    }
}
