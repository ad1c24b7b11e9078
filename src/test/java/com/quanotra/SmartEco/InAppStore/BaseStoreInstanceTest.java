/*
 * Robolectric tests of BaseStoreInstance against a licence server that refuses every request, plus
 * its licence and expiry checks over a fixed set of products. The test class itself implements all
 * four store callback interfaces, and each callback appends a readable line to mEvents, so an
 * assertion on that list checks both which answers came and their order. newStore overrides
 * findProduct so that a map of StoreProduct objects stands in for the server's product list. When
 * it is given null, the store's own lookup is used instead.
 */
package com.quanotra.SmartEco.InAppStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Registration.AuthenticateCallback;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.StoreProduct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseStoreInstanceTest implements BaseStoreInstance.InitialiseHandler,
        BaseStoreInstance.AuthenticateHandler, BaseStoreInstance.UpdateLicensesHandler,
        BaseStoreInstance.LicenceUpdateListener {

    /**
     * One day in milliseconds (86,400,000), used to put expiries a day either side of the current
     * time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Shared by every callback; tests clear it between phases so each assertion sees only the
     * events of one phase.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private Application mApp;
    private String[] mNavigationProducts;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Read from the same resource array the store is asked about by id, so tests can compare
        // the two.
        mNavigationProducts = mApp.getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST);
    }

    @Test
    public void theLicenceServerRefusesSignInNewAccountAndRestoreSoTheStoreStaysUnregisteredAndUnlicensed() {
        // No product map here, so findProduct falls through to the store's own lookup.
        BaseStoreInstance store = newStore(null);
        // Registered before initialise, which lets the "licences changed" event raised during
        // initialise be recorded.
        store.registerLicenceUpdateListener(this);
        store.initialise(this);
        // Unregistered, the store starts at once with no licence, and the features are told.
        assertEquals(Arrays.asList("licences changed", "initialised true"), mEvents);
        assertTrue(store.isInitialised());
        mEvents.clear();

        // Signing in as UseAccountActivity does; its screen is paused while the answer comes.
        AuthenticateCallback signIn = new AuthenticateCallback(this, store.isRegistered());
        store.authenticateUser("driver@example.com", "secret", signIn);
        // With the listener detached, the answer delivered by idle() reaches nobody, and the empty
        // list proves it; once the listener is set again, the held answer comes through as the
        // first expected event below.
        signIn.setListener(null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mEvents.isEmpty());
        signIn.setListener(this);

        // Reports through this test's onAuthenticated, which is the second "authenticated" event
        // expected below.
        store.addUser("driver@example.com", "secret", "Ann", "Driver", "GB", "en", this);
        store.updateLicensesFromLicenseServer(this);
        // Runs the callbacks posted to the main looper, so they are recorded before the
        // assertions.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("authenticated LoginFailed", "authenticated GeneralFailure",
                "licences updated LoginFailed"), mEvents);
        // After every refusal the store is still unregistered and holds no id; with no product
        // found, the last expiry is 0.
        assertFalse(store.isRegistered());
        assertNull(store.getMagellanId());
        assertFalse(store.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
        assertEquals(0, store.getLastExpiry(mNavigationProducts));
    }

    @Test
    public void aLicenceCheckByResourceIdAsksTheOverridableCheckWithThatArray() {
        final List<String[]> asked = new ArrayList<String[]>();
        // Overrides the String[] overload to record the array the resource-id overload passes on.
        BaseStoreInstance store = new BaseStoreInstance(mApp, "com.melvera.SmartGPS", "key", registration()) {
            @Override
            public boolean isLicensed(String[] arrayKey) {
                asked.add(arrayKey);
                return true;
            }
        };

        // The resource-id check resolves the id to its string array and asks the overridable check
        // exactly once.
        assertTrue(store.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
        assertEquals(1, asked.size());
        assertArrayEquals(mNavigationProducts, asked.get(0));
    }

    @Test
    public void onlyALicenceAheadOfTheClockCountsWhileTheLastExpiryShowsEndedOnesToo() {
        // Taken once, so every expiry below is an exact offset from the same instant.
        long now = System.currentTimeMillis();
        Map<String, StoreProduct> products = new HashMap<String, StoreProduct>();
        addProduct(products, "navigation_month", now - DAY);
        addProduct(products, "navigation_year", now + DAY);
        // Long.MAX_VALUE stands for an expiry that never comes.
        addProduct(products, "safety_alerts_lifetime", Long.MAX_VALUE);
        addProduct(products, "incontrol_year", 0);
        BaseStoreInstance store = newStore(products);

        // Licensed because a listed product expires after now, although another one ended a day
        // ago.
        assertTrue(store.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
        assertTrue(store.isLicensed(R.array.ID_PHANTOMALERT_FEATURE_PRODUCT_LIST));
        // No product counts: one ended yesterday, one has expiry 0 and one id has no product.
        assertFalse(store.isLicensed(new String[] {"navigation_month", "incontrol_year", "unknown"}));

        // The last expiry is the largest found, whether it has passed or not; the next line
        // returns an ended one (now - DAY).
        assertEquals(now + DAY, store.getLastExpiry(mNavigationProducts));
        assertEquals(now - DAY, store.getLastExpiry(new String[] {"navigation_month"}));
        // The larger of now + DAY and Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, store.getLastExpiry(new String[] {"navigation_year", "safety_alerts_lifetime"}));
        // Expiry 0 and an unknown id both give 0, so the result can't tell the two apart.
        assertEquals(0, store.getLastExpiry(new String[] {"incontrol_year", "unknown"}));
    }

    /** A store as StoreInstance makes it; with products, they stand for the licence server's list. */
    private BaseStoreInstance newStore(final Map<String, StoreProduct> products) {
        // Built from the same package name and key resources the app uses, so only the product
        // lookup differs.
        return new BaseStoreInstance(mApp, mApp.getString(R.string.SKU_PACKAGE_NAME),
                mApp.getString(R.string.CLOUDMADE_API_KEY_PRODUCTION), registration()) {
            @Override
            public StoreProduct findProduct(String productId) {
                // Null map: defer to the real lookup.
                return products != null ? products.get(productId) : super.findProduct(productId);
            }
        };
    }

    private SharedPreferencesRegistrationConfig registration() {
        // Registration state lives in the default shared preferences, under the app's own
        // preference keys.
        return new SharedPreferencesRegistrationConfig(PreferenceManager.getDefaultSharedPreferences(mApp),
                mApp.getString(R.string.PREF_KEY_REGISTRATION_MAGELLAN_ID),
                mApp.getString(R.string.PREF_KEY_REGISTRATION_DEVICE_TOKEN),
                mApp.getString(R.string.PREF_KEY_REGISTRATION_USER_TOKEN));
    }

    private static void addProduct(Map<String, StoreProduct> products, String productId, long expiry) {
        products.put(productId, new StoreProduct(productId, null, expiry));
    }

    @Override
    public void onResult(boolean success) {
        // Each callback records its result through string concatenation, so enum results appear by
        // their names, such as "LoginFailed".
        mEvents.add("initialised " + success);
    }

    @Override
    public void onAuthenticated(LicensingClientErrorCodes result) {
        mEvents.add("authenticated " + result);
    }

    @Override
    public void onLicensesUpdated(LicensingClientErrorCodes result) {
        mEvents.add("licences updated " + result);
    }

    @Override
    public void onLicenceUpdate() {
        mEvents.add("licences changed");
    }
}
