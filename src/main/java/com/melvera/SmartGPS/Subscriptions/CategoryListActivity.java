/*
 * Lists the purchase categories from resources, showing for each row whether its products are
 * owned for life, expired, valid until a date or not bought, using the last expiry the store
 * instance reports. Tapping a row opens ProductListActivity with that category's header, icon and
 * product list. The bottom "Restore purchases" button asks the store to update licenses from the
 * license server, and onLicensesUpdated then refreshes the rows or shows an error. The pending
 * callback sits in a holder supplied through an object saver, so onResume can re-attach this
 * activity as its listener and onPause detaches it.
 */
package com.melvera.SmartGPS.Subscriptions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.ModalProgressView;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Registration.UseAccountActivity;
import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.melvera.SmartGPS.Util.SimpleDialog;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.ObjectHolder;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Date;

/**
 * Receives the outcome of a license update through onLicensesUpdated, which is passed to the store
 * inside an UpdateLicensesCallback.
 */
public class CategoryListActivity extends BaseActivityWithEngine implements BaseStoreInstance.UpdateLicensesHandler {
    private static final String TAG = "CategoryListActivity";
    
    private StoreInstance mStoreInstance;
    private CategoryAdapter mAdapter;
    private ModalProgressView mProgressView;
    /**
     * Action ids returned by ControlBar.addAction, used later to disable the restore button and to
     * click the close button.
     */
    private int mRestorePurchasesActionId;
    private int mCloseBtnId;

    /**
     * Holds the pending license-update callback, or nothing when no restore request is running.
     */
    private ObjectHolder<UpdateLicensesCallback> mCallbackHolder;

    /**
     * The object saver is registered before super.onCreate; its onObjectDetermined assigns
     * mCallbackHolder, which onResume and onPause dereference without a null check, so it must be
     * set before they run.
     */
    protected void onCreate(Bundle savedInstanceState) {

        // set up ObjectSaver for retaining callback instances
        addObjectSaver("mCallbackHolder", new ObjectSaver.Client<ObjectHolder<UpdateLicensesCallback>> () {
            @Override
            public ObjectHolder<UpdateLicensesCallback> provideFallbackObject() {
                // Used when no earlier holder is supplied, so mCallbackHolder starts as an empty
                // holder rather than null.
                return new ObjectHolder<UpdateLicensesCallback>();
            }

            @Override
            public void onObjectDetermined(ObjectHolder<UpdateLicensesCallback> object) {
                CategoryListActivity.this.mCallbackHolder = object;
            }
        });

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category_list);

        // support modal progress dialog
        mProgressView = new ModalProgressView(this);
        mProgressView.setText(R.string.ID_CATEGORY_LIST_SPINNING_WHEEL_TITLE);
 
        // add an 'Close' button
        ControlBar bar = (ControlBar) findViewById(R.id.topControlBar);
        bar.setTitle(getString(R.string.ID_SETTINGS_HEADER_PURCHASES));
        // The close button id is kept so onCarConnectivityChanged can trigger the same close flow.
        mCloseBtnId = bar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
        
        // put "Restore purchases" button in the bottom control bar
        ControlBar bottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
        mRestorePurchasesActionId = bottomControlBar.addAction(getString(R.string.ID_CATEGORY_LIST_RESTORE_PURCHASES), ControlBar.Alignment.RIGHT, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                restorePurchases();
            }
        });
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();
        mStoreInstance = ((MainApplication)getApplication()).getStoreInstance();

        ListView productFamilyListView = (ListView)findViewById(android.R.id.list);
        mAdapter = new CategoryAdapter(this);
        productFamilyListView.setAdapter(mAdapter);
        productFamilyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CategoryListActivity.this.onListItemClick(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A restore request is still pending, so the spinner comes back and this activity becomes
        // the callback's listener again to receive the result.
        if (mCallbackHolder.getNonRetained() != null) {
            showProgress(true);
            mCallbackHolder.getNonRetained().setListener(this);
        }
        if (mAdapter != null) {
            // Re-reads expiry times on every resume, so license changes made while this screen was
            // hidden show in the rows.
            mAdapter.updateExpirationTimes();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Detaches the listener so a result arriving while paused does not reach this activity.
        if (mCallbackHolder.getNonRetained() != null) {
            mCallbackHolder.getNonRetained().setListener(null);
        }
    }

    /**
     * While the spinner is shown the restore button is disabled, which keeps a second request from
     * starting over a pending one.
     */
    private void showProgress(boolean show) {
        mProgressView.setVisibility(show);
        ControlBar bottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
        bottomControlBar.enableAction(mRestorePurchasesActionId, !show);
    }

    /**
     * Row positions are fixed: 0 is navigation, 1 PhantomAlert, 2 JLR InControl (its product list
     * comes from SkuSpecific); any other position does nothing. The extra keys must match what
     * ProductListActivity reads.
     */
    private void onListItemClick(int position) {
        Intent nextIntent = null;
        if (position == 0) {
            nextIntent = new Intent(this, ProductListActivity.class);
            nextIntent.putExtra("com.melvera.SmartGPS.ProductListActivity.Header", R.string.ID_SUBSCRIPTION_NAVIGATION_SCREEN);
            nextIntent.putExtra("com.melvera.SmartGPS.ProductListActivity.Icon", R.drawable.adp_settingsactivity_purchases_icon);
            nextIntent.putExtra("com.melvera.SmartGPS.ProductListActivity.ProductList", getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
            startActivity(nextIntent);
        } else if (position == 1) {
            nextIntent = new Intent(this, ProductListActivity.class);
            nextIntent.putExtra("com.melvera.SmartGPS.ProductListActivity.Header", R.string.ID_SUBSCRIPTION_PHANTOMALERT_SCREEN);
            nextIntent.putExtra("com.melvera.SmartGPS.ProductListActivity.Icon", R.drawable.adp_settingsactivity_purchases_icon);
            nextIntent.putExtra("com.melvera.SmartGPS.ProductListActivity.ProductList", getResources().getStringArray(R.array.ID_PHANTOMALERT_FEATURE_PRODUCT_LIST));
            startActivity(nextIntent);
       } else if (position == 2) {
            nextIntent = new Intent(this, ProductListActivity.class);
            nextIntent.putExtra("com.melvera.SmartGPS.ProductListActivity.Header", R.string.ID_SUBSCRIPTION_JLRINCONTROL_SCREEN);
            nextIntent.putExtra("com.melvera.SmartGPS.ProductListActivity.Icon", R.drawable.adp_settingsactivity_purchases_icon);
            nextIntent.putExtra("com.melvera.SmartGPS.ProductListActivity.ProductList", SkuSpecific.getJLRInControlProductList(this));
            startActivity(nextIntent);
        }
    }

    /**
     * Row data lives in index-aligned arrays: name, description and expiry time share the
     * category's position.
     */
    private class CategoryAdapter extends BaseAdapter {
        private final Context mContext;
        private final String[] mNameList;
        private final String[] mDescriptionList;
        /**
         * Per-category expiry in milliseconds: Long.MAX_VALUE means a lifetime purchase, 0 means
         * nothing bought.
         */
        private long[] mExpiryTime;

        public CategoryAdapter(Context context) {
            mContext = context;
            mNameList = mContext.getResources().getStringArray(R.array.ID_CATEGORY_LIST_FAMILY_NAME);
            mDescriptionList = mContext.getResources().getStringArray(R.array.ID_CATEGORY_LIST_FAMILY_DESCRIPTION);
            updateExpirationTimes();
        }
        
        /**
         * Reads a typed array whose entries are array resource ids, one product list per category,
         * and asserts its length matches the name list. It then asks the store for the latest
         * expiry across each list and notifies the list view to redraw.
         */
        public void updateExpirationTimes() {
        	final Resources res = mContext.getResources();
            TypedArray productArrayRes = res.obtainTypedArray(R.array.ID_CATEGORY_LIST_PRODUCT_ARRAYS);
            int count = productArrayRes.length();
            Assert.assertEquals(count, mNameList.length);
            String[][] productList = new String[count][];
            for (int index = 0; index < count; index++) {
                int id = productArrayRes.getResourceId(index, 0);
                // getResourceId returns the default 0 when the entry is not a resource reference;
                // that entry's product list then stays null.
                if (id > 0) {
                    productList[index] = res.getStringArray(id);
                } else {
                    Logger.e(TAG, "Subscription feature strings are incorrectly configured.");
                    Assert.fail();
                }
            }
            // A TypedArray must be recycled once read.
            productArrayRes.recycle();

            mExpiryTime = new long[count];
            for (int index = 0; index < count; index++) {
                // Relies on mStoreInstance being set, which holds because the adapter is only
                // built in onEngineReady after the store is fetched.
                mExpiryTime[index] = mStoreInstance.getLastExpiry(productList[index]);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mNameList.length;
        }

        /**
         * Rows have no item objects; clicks are handled by position alone.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled row view when one is given and inflates only otherwise.
            if (view == null) {
                view = View.inflate(CategoryListActivity.this, R.layout.view_feature_list_item, null);
            }

            TextView title = (TextView)view.findViewById(R.id.title);
            TextView description = (TextView)view.findViewById(R.id.description);
            TextView expiry = (TextView)view.findViewById(R.id.expiry);
            TextView expiryLabel = (TextView)view.findViewById(R.id.expiryLabel);

            title.setText(mNameList[position]);
            description.setText(mDescriptionList[position]);

            boolean showExpiry = true;
            // Lifetime purchase: the title is disabled, the description is replaced by the owned
            // label and the expiry shows the lifetime text.
            if (mExpiryTime[position] == Long.MAX_VALUE) {
                title.setEnabled(false);
                expiry.setText(R.string.ID_SUBSCRIPTION_LIFETIME_EXPIRATION);
                description.setText(R.string.ID_SUBSCRIPTION_LIFETIME_OWNED_LABEL);
            } else {
                title.setEnabled(true);
                // An expiry of 0 hides both the expiry and its label. A past time shows "expired";
                // a future one is formatted with the device's date format, for example a time one
                // day ahead shows tomorrow's date.
                if (mExpiryTime[position] == 0) {
                    showExpiry = false;
                } else if (mExpiryTime[position] < new Date().getTime()) {
                    expiry.setText(R.string.ID_SUBSCRIPTION_EXPIRED);
                } else {
                    expiry.setText(DateFormat.getDateFormat(CategoryListActivity.this).format(new Date(mExpiryTime[position])));
                }
            }
            expiry.setVisibility(showExpiry ? View.VISIBLE : View.GONE);
            expiryLabel.setVisibility(showExpiry ? View.VISIBLE : View.GONE);

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Lifetime rows report disabled, so tapping them does not open a product list.
            return mExpiryTime[position] != Long.MAX_VALUE;
        }
    }

    /**
     * Stores a new callback in the holder before starting the request, so a pause and resume
     * during the request can still find and re-attach it.
     */
    private void restorePurchases() {
        showProgress(true);
        mCallbackHolder.set(new UpdateLicensesCallback(this));
        mStoreInstance.updateLicensesFromLicenseServer(mCallbackHolder.getNonRetained());
    }

    /**
     * Hides the spinner and clears the holder whatever the result, so onResume no longer treats a
     * request as pending.
     */
    public void onLicensesUpdated(LicensingClientErrorCodes result) {
        showProgress(false);
        mCallbackHolder.set(null);
        if (result == LicensingClientErrorCodes.Success) {
            StoreInstance storeInstance = ((MainApplication)getApplication()).getStoreInstance();
            if (storeInstance != null) {
                // On success, whether the JLR InControl feature is now available is saved under a
                // preference key for reading elsewhere.
                boolean jlrInControlPurchased = SkuSpecific.isJLRInControlFeatureAvailable(storeInstance);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CategoryListActivity.this);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("preference_purchased_jlr_incontrol", jlrInControlPurchased);
                // commit writes synchronously, so the flag is stored before the rows are
                // refreshed.
                prefsEditor.commit();

            }
            mAdapter.updateExpirationTimes();
        } else {
            Logger.w(TAG, "Restore purchases FAILURE: " + result.toString());
            // On failure the error code is turned into a message by UseAccountActivity and shown
            // in a dialog titled with the restore action.
            SimpleDialog dialog = SimpleDialog.newInstance(R.string.ID_CATEGORY_LIST_RESTORE_PURCHASES, UseAccountActivity.getErrorString(result));
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * When the car connects, clicking the close button makes this screen leave the same way as a
     * user tap; disconnects go to the base class.
     */
    public void onCarConnectivityChanged(boolean connected) {
        if (connected) {
            // close ourselves if the car becomes connected
            ControlBar bar = (ControlBar) findViewById(R.id.topControlBar);
            bar.findViewById(mCloseBtnId).performClick();
        } else {
            super.onCarConnectivityChanged(connected);
        }
    }
}
