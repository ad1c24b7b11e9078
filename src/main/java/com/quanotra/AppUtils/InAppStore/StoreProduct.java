package com.quanotra.AppUtils.InAppStore;

/**
 * A product of the in-app store as the licence server lists it: its ID, what the product list
 * shows of it, and when the user's licence for it expires.
 */
public class StoreProduct {

    /** Whether the user may use the product now. */
    public enum LicenseState {
        lsUnlicensed,
        lsLicensed
    }

    private final String mProductID;
    private final ProdInfoBasic mProdInfoBasic;
    private final long mExpiry;

    /**
     * @param expiry Epoch milliseconds at which the licence ends: 0 when the user never had one,
     *               Long.MAX_VALUE for a lifetime licence.
     */
    public StoreProduct(String productID, ProdInfoBasic prodInfoBasic, long expiry) {
        mProductID = productID;
        mProdInfoBasic = prodInfoBasic;
        mExpiry = expiry;
    }

    public String getProductID() {
        return mProductID;
    }

    public ProdInfoBasic getProdInfoBasic() {
        return mProdInfoBasic;
    }

    public long getExpiry() {
        return mExpiry;
    }

    /** Licensed while the expiry lies ahead of the clock; an expired licence counts as none. */
    public LicenseState getLicenseState() {
        return mExpiry > System.currentTimeMillis() ? LicenseState.lsLicensed : LicenseState.lsUnlicensed;
    }
}
