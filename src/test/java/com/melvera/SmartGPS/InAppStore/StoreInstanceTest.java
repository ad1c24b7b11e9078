/*
 * Drives one purchase of "navigation_lifetime" through the app's store after PlayBilling.install
 * has been run on the application. prePurchase reports Success once it has launched the purchase
 * screen as an intent sender. The test sends that sender and hands the activity it started to
 * postPurchase, which reports UserCancelled, and the navigation product list is still not licensed
 * afterward. Results reach the adapter asynchronously, so each step polls a one-slot array while
 * idling the main looper. The engine service parameters are a process-wide registration: the test
 * swaps its own in and puts the saved one back after.
 */
package com.melvera.SmartGPS.InAppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.PlayBilling;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's store against the Play billing stand-in, which owns nothing: a purchase is not
 * completed and the product stays unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreInstanceTest {

    /**
     * Read when the test object is built, before the test registers its own, so tearDown can
     * restore it.
     */
    private final EngineServiceParameters mParameters = EngineServiceParameters.getInstance();

    @After
    public void tearDown() {
        // The parameters are the process's: the other tests keep their own.
        EngineServiceParameters.registerInstance(mParameters);
    }

    /**
     * Polls for up to 10 s of wall time. Each round runs what is due on the main looper, where the
     * adapter's callback arrives, then sleeps 5 ms. If nothing came in time it returns null, and
     * the caller's assertEquals fails instead of the test hanging.
     */
    private static StoreInstance.PurchaseAdapter.ResultCode await(StoreInstance.PurchaseAdapter.ResultCode[] result)
            throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; result[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result[0];
    }

    @Test
    public void aPurchaseIsNotCompletedAndTheProductStaysUnlicensed() throws Exception {
        final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        PlayBilling.install(application);
        EngineServiceParameters.registerInstance(new MainEngineServiceParams(application));
        final StoreInstance store = application.getStoreInstance();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous adapter hand its result back to the test, since a
        // local variable can't be reassigned from inside the class.
        final StoreInstance.PurchaseAdapter.ResultCode[] result = new StoreInstance.PurchaseAdapter.ResultCode[1];
        final StoreInstance.PurchaseAdapter adapter = new StoreInstance.PurchaseAdapter() {
            @Override
            public void onPurchased(ResultCode status) {
                result[0] = status;
            }
        };

        store.prePurchase("navigation_lifetime", activity, adapter);
        // The purchase screen is launched; the result it gives is carried by its intent.
        assertEquals(StoreInstance.PurchaseAdapter.ResultCode.Success, await(result));
        final ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        // The request code ties the launched screen to the store's own billing request.
        assertEquals(StoreInstance.BILLING_PLAY_APP_REQUEST_CODE, screen.requestCode);
        screen.send();

        // Cleared so that await waits for postPurchase's callback instead of returning the earlier
        // Success at once.
        result[0] = null;
        // The activity that send() started is passed on as the purchase screen's result intent.
        store.postPurchase("navigation_lifetime", shadowOf(application).getNextStartedActivity(), adapter);
        assertEquals(StoreInstance.PurchaseAdapter.ResultCode.UserCancelled, await(result));
        assertFalse(store.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
    }
}
