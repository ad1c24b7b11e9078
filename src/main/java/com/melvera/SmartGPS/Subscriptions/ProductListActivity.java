/*
 * Shows the store products named by the starting intent, loads their prices and runs a two-stage
 * purchase for the row the user taps. onCreate builds a ProductAdapter that keeps only products
 * the store knows, then asks the store for prices asynchronously and hands the resulting map to
 * the adapter on the UI thread. A click either opens LifetimePurchaseDialog or calls buyProduct,
 * which starts prePurchase; a successful store result in onActivityResult starts postPurchase.
 * Both stages report through a PurchaseCallback kept in mCallbackHolder, which holds the result
 * until an activity is attached, so onResume and onPause attach and detach it. After a successful
 * post-purchase a preference flag is written and the activity finishes with RESULT_OK.
 */
package com.melvera.SmartGPS.Subscriptions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.BaseDialogFragment;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.ModalProgressView;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Registration.UseAccountActivity;
import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.melvera.SmartGPS.Util.SimpleDialog;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.AppUtils.InAppStore.ProdInfoBasic;
import com.quanotra.AppUtils.InAppStore.StoreProduct;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.UI.ObjectHolder;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProductListActivity extends BaseActivity
{
	/**
	 * Use this to pass the string resource identifier of the header for this activity.
	 */
	public static final String INTENT_EXTRA_HEADER = "com.melvera.SmartGPS.ProductListActivity.Header";
	
	/**
	 * Use this to pass an array of strings with the products for this activity.
	 */
	public static final String INTENT_EXTRA_PRODUCT_LIST = "com.melvera.SmartGPS.ProductListActivity.ProductList";
	/**
	 * Use this to pass the icon resource identifier for this activity.
	 */
	public static final String INTENT_EXTRA_ICON = "com.melvera.SmartGPS.ProductListActivity.Icon";

	/**
	 * Appended to a product's subtitle resource key in getDescription when the product is a
	 * subscription and mLastExpiryTime is still in the future, so key "X" is looked up as "X_ADD".
	 */
	public static final String ADD_SUBSCRIPTION_SUBTITLE_SUFFIX = "_ADD";

    public static final int BUY_PRODUCT_REQUEST_CODE = 1;
	private static final String TAG = "ProductListActivity";
    //The listview with the products.
    private ListView mListView;
 
    //The name of the product for which a purchase is active.
    private String mLastClickedProductId;
    
	//A handler for purchase flow.
    private StoreInstance mStoreInstance;
    
    //A handler for modal progress view.
    private ModalProgressView mProgressView;
    
    //The adapter for the product list view.
    private ProductAdapter mProductAdapter;
    
    /**
     * Latest expiry in milliseconds that the store reports across all listed products, read once
     * in onCreate; it selects both the lifetime-purchase dialog and the subtitle suffix.
     */
    private long mLastExpiryTime;
    
    //The ID of the title to use in this activity.
    private int mTitle;

    //The ID of the close button.
    private int mCloseBtnId;
    
    /**
     * Set only through the object saver registered in onCreate; holds the pending
     * PurchaseCallback, reached with getNonRetained() and cleared with set(null) once its result
     * is handled.
     */
    private ObjectHolder<PurchaseCallback> mCallbackHolder;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registered before super.onCreate; provideFallbackObject supplies an empty holder, and
		// onObjectDetermined stores whichever holder is chosen in mCallbackHolder.
		addObjectSaver("mCallbackHolder", new ObjectSaver.Client<ObjectHolder<PurchaseCallback>>()
		{
			@Override
			public ObjectHolder<PurchaseCallback> provideFallbackObject()
			{
				return new ObjectHolder<PurchaseCallback>();
			}

			@Override
			public void onObjectDetermined(ObjectHolder<PurchaseCallback> object)
			{
				mCallbackHolder = object;
			}
		});
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_list);
		
		mProgressView = new ModalProgressView(this);
		mProgressView.setText(R.string.ID_PRODUCT_LIST_BUYING_TITLE);
		
		// String resource ID used for the bar title and as the title of every warning dialog.
		mTitle = getIntent().getIntExtra(INTENT_EXTRA_HEADER, 0);
		
		mListView = (ListView)findViewById(android.R.id.list);
		mListView.setOnItemClickListener(mOnItemClickListener);

		ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
		topControlBar.setTitle(getString(mTitle));
		topControlBar.addAction(R.drawable.adp_global_back_bton, ControlBar.Alignment.LEFT, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// The returned ID is kept so onCarConnectivityChanged can find this button and click it
		// from code.
		mCloseBtnId = topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT,
				FlowHandler.getCloseButtonListener(this));
		
		// The adapter, mStoreInstance and the price request are only set up when
		// isViewCyclerRunning() is false. The intent must carry INTENT_EXTRA_PRODUCT_LIST, because
		// Arrays.asList throws a NullPointerException on a null array.
		if (!isViewCyclerRunning())
		{
			ArrayList<String> productList = new ArrayList<String>();
			productList.addAll(Arrays.asList(getIntent().getStringArrayExtra(INTENT_EXTRA_PRODUCT_LIST)));
	        
			mProductAdapter = new ProductAdapter(this, ((MainApplication)this.getApplication()).getStoreInstance(),productList);
			mListView.setAdapter(mProductAdapter);
	
			//Fetch the store, the last expiry of the listed products and their prices.
			mStoreInstance = ((MainApplication)this.getApplication()).getStoreInstance();
			// Uses the full intent list, including IDs the adapter drops because the store does
			// not know them.
			mLastExpiryTime = mStoreInstance.getLastExpiry(productList.toArray(new String[productList.size()]));
			// Both callbacks hop to the UI thread before touching dialogs or the adapter;
			// BillingError gets the billing message and every other error gets the price-load
			// message.
			mStoreInstance.getPricesAndAvailability(productList, new StoreInstance.GetPriceAndAvailabilityListAdapter()
			{
				@Override
				public void onError(StoreInstance.PurchaseAdapter.ResultCode error)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							showWarningDialog(error == StoreInstance.PurchaseAdapter.ResultCode.BillingError ? R.string.ID_PRODUCT_BILLING_ERROR
									: R.string.ID_PRODUCT_LOAD_PRICE_ERROR) ;
						}
					});
				}
				
				@Override
				public void onResult(final Map<String, String> priceAndAvailabilityList)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Until this runs the adapter's map is null, so every row shows the
							// unknown-price text and is disabled.
							mProductAdapter.setPricesAndAvailability(priceAndAvailabilityList);
						}
					});
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A non-null callback means a purchase stage is still pending, for example after the
		// activity was recreated; progress is shown again, and setActivity delivers a result that
		// arrived while no activity was attached.
		if (mCallbackHolder.getNonRetained() != null)
		{
			showProgress(true);
			mCallbackHolder.getNonRetained().setActivity(this);

		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (mCallbackHolder.getNonRetained() != null)
		{
			// Detaching stops delivery while paused; the callback keeps any result until
			// setActivity is called again.
			mCallbackHolder.getNonRetained().setActivity(null);
		}
	}


	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			String productId = (String)mListView.getAdapter().getItem(position);
			StoreProduct prod = mStoreInstance.findProduct(productId);
			if (prod == null)
			{
				Logger.e(TAG, "Could not find product: " + productId + " when handling click.");
			}
			else
			{
				// An interval of 0 marks a product without a subscription period. Example:
				// interval 0 and expiry thirty days from now shows the dialog quoting that date;
				// an expiry in the past or equal to Long.MAX_VALUE buys directly.
				long interval = prod.getProdInfoBasic().getSubscriptionInterval();
				long now = Calendar.getInstance().getTimeInMillis();
				if(interval==0 && mLastExpiryTime > now && mLastExpiryTime < Long.MAX_VALUE) {
					LifetimePurchaseDialog dialog = LifetimePurchaseDialog.newInstance(productId, mLastExpiryTime);
					dialog.show(getSupportFragmentManager(), null);
				}else {
					buyProduct(productId);
				}
			}
		}
	};
	
	//Starts the purchase of the given product in the store.
	private void buyProduct(String productName)
	{
		// Remembered so onActivityResult can pass the same product to postPurchase; the new
		// callback with postState false replaces any earlier one.
		mLastClickedProductId = productName;
		showProgress(true);
		mCallbackHolder.set(new PurchaseCallback(this, false));
		mStoreInstance.prePurchase(productName, ProductListActivity.this, mCallbackHolder.getNonRetained());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 1001 is the request code of the store purchase flow.
		if(requestCode == 1001 && resultCode == RESULT_OK) {
			showProgress(true);
			// Second stage: a fresh callback with postState true, so onPurchaseResult treats its
			// success as the end of the purchase.
			mCallbackHolder.set(new PurchaseCallback(this, true));
			mStoreInstance.postPurchase(mLastClickedProductId, data, mCallbackHolder.getNonRetained());
		}
	}
	
	/**
	 * Bridges store results to whichever activity instance is attached. onPurchased posts to the
	 * main looper, so mResult and mActivity are only read and written on the main thread;
	 * tryNotify delivers once both are set, whichever of onPurchased or setActivity comes last.
	 */
	class PurchaseCallback implements ReferenceCountable, StoreInstance.PurchaseAdapter
	{
		private ProductListActivity mActivity;
		private boolean mPostState;
		private StoreInstance.PurchaseAdapter.ResultCode mResult;
		private Handler mHandler = new Handler(Looper.getMainLooper());

		public PurchaseCallback(ProductListActivity activity, boolean postState)
		{
			mPostState = postState;
			this.mActivity = activity;
		}
		
		public boolean isPostPurchaseState()
		{
			return mPostState;
		}

		private void tryNotify()
		{
			if (mActivity == null || mResult == null)
			{
				// Not ready to deliver result.
				return;
			}
			mActivity.onPurchaseResult(mResult);
		}

		public void setActivity(ProductListActivity activity)
		{
			this.mActivity = activity;
			tryNotify();
		}
		
		@Override
		public void retain()
		{
		}

		@Override
		public void release()
		{
		}

		@Override
		public void onPurchased(final StoreInstance.PurchaseAdapter.ResultCode result)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mResult = result;
					tryNotify();
				}
			});
		}

		@Override
		public void logRefCount()
		{
		}
	}
	
	/**
	 * postState is read before set(null) drops the callback. With the fake flow, a successful
	 * first stage calls onActivityResult directly to run postPurchase. A failure shows the login
	 * dialog or a warning. A successful post stage saves the flag and finishes; a successful first
	 * stage with the real store ends here, and postPurchase only starts from onActivityResult.
	 */
	private void onPurchaseResult(StoreInstance.PurchaseAdapter.ResultCode result)
	{

		boolean postState = mCallbackHolder.getNonRetained().isPostPurchaseState();
		showProgress(false);
		mCallbackHolder.set(null);
		if (mStoreInstance.isFakePurchaseFlowUsed() && ! postState && result == StoreInstance.PurchaseAdapter.ResultCode.Success) {
			//Fake purchase flow - continue as if the store had returned successfully
			this.onActivityResult(1001, RESULT_OK, null);
		} else if (result != StoreInstance.PurchaseAdapter.ResultCode.Success)
		{
			
			if (result == StoreInstance.PurchaseAdapter.ResultCode.LoginError)
			{
				LoginErrorDialog warningDialog = new LoginErrorDialog();
				warningDialog.show(getSupportFragmentManager(), null);
			}
			else
			{
				showWarningDialog(getErrorMessage(result));
			}
		}
		else
		{
			if (postState) {
				MainApplication app = (MainApplication)getApplication();
				StoreInstance store = app.getStoreInstance();
				// Stores the availability reported by SkuSpecific as a boolean preference; commit
				// writes synchronously, so the value is saved before finish().
				if(store != null) {
					boolean enabled = SkuSpecific.isJLRInControlFeatureAvailable(store);
					SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = sh.edit();
					editor.putBoolean("preference_purchased_jlr_incontrol", enabled);
					editor.commit();
				}

				setResult(RESULT_OK);
				finish();
			} 
		}
	}

	private void showProgress(boolean visible) {
		mProgressView.setVisibility(visible);
	}
	
	private void showWarningDialog(int messageResource)
	{
    	SimpleDialog warningDialog = SimpleDialog.newInstance(mTitle, messageResource);
    	warningDialog.show(getSupportFragmentManager(), null);
	}
	
	/**
	 * @return The resource ID of the error message the user is to get 
	 */
	private int getErrorMessage(StoreInstance.PurchaseAdapter.ResultCode state)
	{
		// Only BillingError has its own message; every other result code, LoginError excluded by
		// the caller, gets the generic buying error.
		switch(state)
		{
			case BillingError:
				return R.string.ID_PRODUCT_BILLING_ERROR; 
		}
		
		return R.string.ID_PRODUCT_BUYING_ERROR;
	}
	
	/**
	 * Offers the account screen after a LoginError; the title is taken from the hosting activity.
	 */
	public static class LoginErrorDialog extends BaseDialogFragment
	{
		@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState)
    	{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setTitle(getActivity().getTitle());
	    	builder.setMessage(R.string.ID_PRODUCT_LOGIN_ERROR);
	    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					startActivity(new Intent(getActivity(), UseAccountActivity.class));
				}
			});
	    	return builder.create();
    	}	
	}
	
	public static class LifetimePurchaseDialog extends BaseDialogFragment
    {
		private static final String BUNDLE_PRODUCT = "productId";
		private static final String BUNDLE_EXPIRY_TIME = "expiryTime";
		/**
		 * Product and expiry go into the arguments bundle so the fragment can rebuild its dialog
		 * after recreation.
		 */
		public static LifetimePurchaseDialog newInstance(String productName, long expiryTime)
		{
			LifetimePurchaseDialog retval = new LifetimePurchaseDialog();
			Bundle args = new Bundle();
			args.putString(BUNDLE_PRODUCT, productName);
			args.putLong(BUNDLE_EXPIRY_TIME, expiryTime);
			retval.setArguments(args);
			return retval;
		}
		
		@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState)
    	{
			// format3339(true) gives a date-only RFC 3339 string, which replaces "%s" in the
			// message by plain text substitution rather than String.format.
			Time expiryDate = new Time();
			expiryDate.set(getArguments().getLong(BUNDLE_EXPIRY_TIME));

	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    	builder.setTitle(getActivity().getTitle());
	    	builder.setMessage(getString(R.string.ID_PRODUCT_LIST_DIALOG_MESSAGE).replace("%s", expiryDate.format3339(true)));
	    	builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON,	null);
	    	// Casts the host to ProductListActivity, so this dialog must only be shown from that
	    	// activity.
	    	builder.setPositiveButton(R.string.ID_PRODUCT_LIST_DIALOG_BUY_BUTTON, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((ProductListActivity)getActivity()).buyProduct(getArguments().getString(BUNDLE_PRODUCT));
				}
			});
	    	return builder.create();
    	}	
    }
    
	@Override
	public void onCarConnectivityChanged(boolean isConnected)
	{
		// On connection the close button's listener from FlowHandler runs as if tapped; a
		// disconnection is left to the base class.
		if (isConnected)
		{
			final ControlBar cb = (ControlBar)findViewById(R.id.topControlBar);
			cb.findViewById(mCloseBtnId).performClick();
		}
		else
		{
			super.onCarConnectivityChanged(isConnected);
		}
	}
	
	/**
	 * Rows cover only product IDs the store can find at construction time, in intent order; prices
	 * arrive later through setPricesAndAvailability.
	 */
	private class ProductAdapter extends BaseAdapter
	{
		private final StoreInstance mStoreInstance;
		private List<String> mProductList;
		private Map<String, String> mPriceAndAvailabilityList;    // Key is productId, value is the price
		
		public ProductAdapter(Context context, StoreInstance storeInstance, List<String> productList)
		{
			mStoreInstance = storeInstance;
			mProductList = new ArrayList<String>();
			for (String productId : productList)
			{
				Log.e(TAG, "====Product ID: "+productId);
				StoreProduct prod = mStoreInstance.findProduct(productId);
				if (prod != null)
				{
					mProductList.add(productId);
				} else {
					Log.e(TAG, "====Do not found the Product ID " +productId);
				}
			}
		}
		
		private String getString(String productKey)
		{
			// Looks up a string resource by name in the package given by ID_PACKAGE_NAME;
			// getIdentifier returns 0 when none exists, and the raw key is shown instead.
			int stringId = getResources().getIdentifier(productKey, "string", getResources().getString(R.string.ID_PACKAGE_NAME));
			return stringId != 0 ? ProductListActivity.this.getString(stringId) : productKey;
		}
		
		private String getTitle(String productId)
		{
			String retval = productId;
			StoreProduct prod = mStoreInstance.findProduct(productId);
			if (prod != null)
			{
				retval = getString(prod.getProdInfoBasic().getListTitle());
			}
			return retval;
		}
		
		private String getDescription(String productId)
		{
			String retval = productId;
			StoreProduct prod = mStoreInstance.findProduct(productId);
			if (prod != null)
			{
				ProdInfoBasic prodInfo = prod.getProdInfoBasic();
				String subtitle = prodInfo.getListSubtitle();
				// Example: a subscription product with subtitle key "S" and mLastExpiryTime one
				// day ahead uses "S_ADD"; with no future expiry it uses "S".
				if(prodInfo.getSubscriptionInterval() != 0 && mLastExpiryTime > (new Date()).getTime()) {
					subtitle+=ADD_SUBSCRIPTION_SUBTITLE_SUFFIX;
				}
				
				retval = getString(subtitle);
			}
			return retval;
		}
		
        private String getPrice(String productKey)
        {
        	// Shows the store price for available products and the unknown-price text otherwise.
        	return getAvailability(productKey) ? mPriceAndAvailabilityList.get(productKey) : ProductListActivity.this.getString(R.string.ID_PRODUCT_UNKNOWN_PRICE);
		}

        private boolean getAvailability(String productKey)
        {
        	// A product counts as available only when the map exists and holds a non-null price
        	// for it; this drives both isEnabled and the greyed row views.
        	return mPriceAndAvailabilityList != null && mPriceAndAvailabilityList.containsKey(productKey) && mPriceAndAvailabilityList.get(productKey) != null;
		}
        
		public void setPricesAndAvailability(Map<String, String> priceAndAvailabilityList)
		{
			mPriceAndAvailabilityList = priceAndAvailabilityList;
			notifyDataSetChanged();
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			// Returning false stops the ListView from delivering clicks for that row, so only
			// priced products can be bought.
			return getAvailability(mProductList.get(position));
		}
		
		@Override
		public int getCount()
		{
			return mProductList.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return mProductList.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Caches the row's child views on the recycled view so later calls skip findViewById.
			class Tag
			{
				TextView mTitleView;
				TextView mDescriptionView;
				TextView mPriceView;
				View mWheel;
			}
			
			Tag tag;
			if (convertView == null)
			{
				convertView = View.inflate(ProductListActivity.this, R.layout.view_product_list_item, null);
				tag = new Tag();
				tag.mTitleView = (TextView)convertView.findViewById(R.id.title);
				tag.mDescriptionView = (TextView)convertView.findViewById(R.id.description);
				tag.mPriceView = (TextView)convertView.findViewById(R.id.price);
				tag.mWheel = convertView.findViewById(R.id.spinningWheel);
				convertView.setTag(tag);
			}
			
			final String title = getTitle(mProductList.get(position));
			final String description = getDescription(mProductList.get(position));
			final String priceStr = getPrice(mProductList.get(position));
			final boolean availability = getAvailability(mProductList.get(position));
			
			tag = (Tag)convertView.getTag();
			tag.mTitleView.setText(title);
			tag.mDescriptionView.setText(description);
			// The wheel and the price text are shown alternately, and all four views follow
			// availability so unavailable rows look disabled.
			tag.mWheel.setVisibility(priceStr == null? View.VISIBLE : View.INVISIBLE);
			tag.mPriceView.setVisibility(priceStr == null ? View.INVISIBLE : View.VISIBLE);
			tag.mTitleView.setEnabled(availability);
			tag.mDescriptionView.setEnabled(availability);
			tag.mWheel.setEnabled(availability);
			tag.mPriceView.setEnabled(availability);
			if (priceStr != null) {
				tag.mPriceView.setText(priceStr);
			}
			return convertView;
		}
	}
}
