/*
 * Shows one chosen destination before navigation starts and lets the user begin routing to it.
 * Once the engine is ready, the screen fills in the place icon, name and address and a distance
 * and ETA bar, and it starts route calculation for that single destination. A go press runs
 * startNavigationFlow, which checks registration and licensing through the StoreInstance. It then
 * either activates the route or shows one of the two nested dialogs. Those dialogs start purchase
 * or registration activities whose results return through onActivityResult. The activity owns
 * mLocation and releases it in onDestroy, and while a ViewCycler is running all of this setup is
 * skipped.
 */
package com.melvera.SmartGPS.PlaceInfo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.BaseDialogFragment;
import com.melvera.SmartGPS.ChangeToWalkModeManager;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Registration.CreateAccountActivity;
import com.melvera.SmartGPS.Registration.UseAccountActivity;
import com.melvera.SmartGPS.ResourceDownload.BundleVersionChecker;
import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.melvera.SmartGPS.SplitMap.RoutingSplitMapActivity;
import com.melvera.SmartGPS.Subscriptions.ProductListActivity;
import com.melvera.SmartGPS.Util.ViewCycler;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.RouteCalcHandler;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.LinkedList;
import java.util.List;

public final class GoActivity extends RoutingSplitMapActivity {

	/**
	 * Intent extra key holding a long id, which is looked up in the app's reference-countable drop
	 * to recover the Location when no saved object is available.
	 */
	public static final String	INTENT_EXTRA_LOCATION		= GoActivity.class.getName();
	/**
	 * Null means there is no destination, and onEngineReady then finishes the activity; it is
	 * released and nulled in onDestroy.
	 */
	private Location			mLocation;
	/**
	 * Request codes let onActivityResult tell a purchase result from a registration result; any
	 * other code goes to the superclass.
	 */
	private static final int	REQUEST_CODE_BUY_PRODUCT	= 1;
	private static final int	REQUEST_CODE_REGISTRATION	= 2;
	/**
	 * Set when registration returns OK and consumed by onResume. onPause clears it, so a pending
	 * start that has not yet run when the activity pauses is dropped.
	 */
	private boolean				mStartNavigationFlow;
	/**
	 * Assigned only when no ViewCycler is running, yet startNavigationFlow dereferences it without
	 * a check.
	 */
	private StoreInstance		mStoreInstance;

	public GoActivity() {
		super(RouteCalcHandler.RouteOptType.car(), RouteCalcHandler.RouteOptType.noActive(RouteCalcHandler.RouteOptType.car()));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		// Registered before super.onCreate runs. The fallback reads the id from the intent (0 when
		// the extra is missing) and retrieves the Location from the app's drop.
		addObjectSaver("mLocation", new ObjectSaver.Client<Location>() {

			@Override
			public Location provideFallbackObject() {
				final long storeId = getIntent().getLongExtra(INTENT_EXTRA_LOCATION, 0);
				
				return (Location) getMainApp().getReferenceCountableDrop().retrieve(storeId);
			}

			@Override
			public void onObjectDetermined(final Location object) {
				// The value returned by addContentTemplateType is kept, not the object passed in.
				mLocation = getMainApp().addContentTemplateType(object);
			}
			
		});
		
		setContentViewId(R.layout.activity_go);
		super.onCreate(savedInstanceState);
		
		// A running ViewCycler is only handed this activity; otherwise the store instance is taken
		// from the app for the licensing checks.
		if (isViewCyclerRunning()) {
			ViewCycler.setActivity(this);
		} else {
			// restore StoreInstance
			mStoreInstance = getMainApp().getStoreInstance();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		// All UI and route setup below is skipped while a ViewCycler runs.
		if (!isViewCyclerRunning()) {

			// Abort if we do not have a destination
			if (mLocation == null) {
				finish();
			} else {
				((ImageView) findViewById(R.id.goPlaceType)).setImageResource(getMainApp()
						.getResourceProvider()
						.getIcon(mLocation.getPOITypeIDs(), DataStore.getDefaultSearchResultType(mLocation)));

				final TextView name = (TextView) findViewById(R.id.goPlaceName);

				// if we encounter a special location, we show the
				// resource string instead for a better user experience
				switch (DataStore.getDefaultSearchResultType(mLocation)) {
					case SEARCH_RESULT_AREA:
						name.setText(R.string.ID_PLACEINFO_CITY_CENTER);
						break;
					case SEARCH_RESULT_STREET:
						name.setText(R.string.ID_PLACEINFO_STREET);
						break;
					case SEARCH_RESULT_INTERSECTION:
						name.setText(R.string.ID_PLACEINFO_INTERSECTION);
						break;
					case SEARCH_RESULT_HOUSE_NUMBER:
					case SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT:
						name.setText(R.string.ID_PLACEINFO_ADDRESS);
						break;
					// in all other cases we show the name of the location
					default:
						name.setText(mLocation.getName());
						break;
				}

				populateAddress();

				// The destination is wrapped in a one-element SmartList, and finally releases the
				// list even if restartRoutesIfRequired throws.
				RouteCalcHandler routeCalcHandler = getRouteCalcHandler();
				final SmartList<Location> trips = new SmartList<Location>();
				try {
					trips.add(mLocation);
					routeCalcHandler.restartRoutesIfRequired(trips, PreferenceManager.getDefaultSharedPreferences(this));
				} finally {
					trips.release();
				}
				// Called directly so the ETA bar shows the current route state right away instead
				// of waiting for a later update.
				onRouteCalculationUpdated();

				final ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
				topControlBar.setTitle(getString(R.string.ID_GO_TITLE));
				topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						close();
					}
				});
				
				View navigationModeButton = findViewById(R.id.goNavigationModeButton);
				updateNavigationModeButtonValue();
				
				// While connected through MySpin the mode toggle is disabled and drawn at half
				// opacity; otherwise each tap flips between driving and walking.
				if (!MySpinServerSDK.sharedInstance().isConnected()) {
					navigationModeButton.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							toggleNavigationMode();						
						}
					});		
				} else {
					navigationModeButton.setEnabled(false);
					navigationModeButton.setAlpha(0.5f);
				}
				
				// Runs last, after the screen is fully set up, since accepting walk mode recreates
				// the activity.
				showChangeToWalkModeDialog();
				
			}
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and removes the
	 * activities above it.
	 */
	private void close() {
		finish();

		final Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void toggleNavigationMode() {
		// The label is refreshed after the mode is set, because updateNavigationModeButtonValue
		// reads isPedestrianMode.
		setPedestrianMode(!isPedestrianMode());
		updateNavigationModeButtonValue();
	}

	private void updateNavigationModeButtonValue() {
		TextView navigationModeButtonValue = (TextView) findViewById(R.id.goNavigationModeButtonValue);
		if(!isPedestrianMode()) {
			navigationModeButtonValue.setText(R.string.ID_GO_NAVIGATION_MODE_OPTION_DRIVING);
		} else {
			navigationModeButtonValue.setText(R.string.ID_GO_NAVIGATION_MODE_OPTION_WALKING);			
		}
	}
	
	/**
	 * The address is formatted without the place name, since the name has its own view. Layouts
	 * without goAddress are skipped, and the formatted address is released in finally.
	 */
	private void populateAddress() {
		final TextView widget = (TextView) findViewById(R.id.goAddress);
		if (widget != null) {
			final FormattedAddress formattedAddress = mLocation.getFormattedAddressNoName(false);
			try {
				widget.setText(formattedAddress.joinAllFields());
			} finally {
				formattedAddress.release();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mStartNavigationFlow) {
			mStartNavigationFlow = false;
			startNavigationFlow();
		}
	}
	
	@Override
	protected void onPause() {
		mStartNavigationFlow = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the destination before super.onDestroy; nulling it stops a later release of the
		// same object.
		if (mLocation != null) {
			mLocation.release();
			mLocation = null;
		}
		super.onDestroy();
	}

	@Override
	public void onGoClicked() {
		// Starts the flow only when FlowHandler.canStartActivity allows it.
		if (FlowHandler.canStartActivity()) {
			startNavigationFlow();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			// A purchase success starts the flow at once. A registration success only sets the
			// flag, and onResume acts on it after this callback returns.
			case REQUEST_CODE_BUY_PRODUCT:
				if (resultCode == RESULT_OK) {
					startNavigationFlow();
				}
				break;
			case REQUEST_CODE_REGISTRATION:
				if (resultCode == RESULT_OK) {
					mStartNavigationFlow = true;
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	};

	/**
	 * Checks run in order. A developer build with the freeNavigation debug flag activates at once.
	 * A registered user who is licensed for the navigation products, or who has the JLR InControl
	 * feature, also activates. A registered user without a license gets the activation dialog. An
	 * unregistered user gets the registration dialog. Both dialogs receive the MySpin connection
	 * state so they can offer a car-safe variant.
	 */
	private void startNavigationFlow() {
		boolean isConnected = MySpinServerSDK.sharedInstance().isConnected();
		if (new BundleVersionChecker(this).isDeveloperBuild() && EngineServiceParameters.getInstance().isAppDebugFlagSet("freeNavigation")) {
			// debug flag for free navigation
			activateRoute();
		} else {
			if (mStoreInstance.isRegistered()) {
				if (mStoreInstance.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST) || SkuSpecific.isJLRInControlFeatureAvailable(mStoreInstance)) {
					// navigation subscription active
					activateRoute();
				} else {
					// activation dialog
					final NavigationActivationDialog dialog = new NavigationActivationDialog();
					Bundle bundle = new Bundle();
					bundle.putBoolean(NavigationActivationDialog.BUNDLE_IS_CONNECTED, isConnected);
					dialog.setArguments(bundle);
					dialog.show(getSupportFragmentManager(), null);					
				}
			} else {
				// registration dialog
				final RegistrationDialog dialog = new RegistrationDialog();
				Bundle bundle = new Bundle();
				bundle.putBoolean(RegistrationDialog.BUNDLE_IS_CONNECTED, isConnected);
				// The request code travels in the arguments so the dialog's started activity
				// reports back as a registration result.
				bundle.putInt(RegistrationDialog.BUNDLE_REQUEST_CODE, REQUEST_CODE_REGISTRATION);
				dialog.setArguments(bundle);
				dialog.show(getSupportFragmentManager(), null);	
			}
		}
	}

	/**
	 * Does nothing unless the share-route preference is true, which defaults to false. When
	 * getPreset returns null for the current option, the car-fastest preset is used. The created
	 * route may be null, so its release is guarded.
	 */
	private void createSharedRouteIfEnabled() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean createSharedRoute = preferences.getBoolean(getString(R.string.PREF_KEY_SHARE_ROUTE), false);
		if (createSharedRoute) {
			RouteUserPreferences.Preset routePreset = RouteCalcHandler.getPreset(getRouteCalcHandler().getCurrentOpt());
			if (routePreset == null) {
				routePreset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST;
			}
			List<Location> destinations = new LinkedList<Location>();
			destinations.add(mLocation);
			PersistentSharedRoute route = DistributedRouteUtils.createPersistentSharedRouteFromLocations(destinations, routePreset);
			try {
				getMainApp().getDistributedRouteManager().startNewRoute(route);
			} finally {
				if (route != null) {
					route.release();
				}
			}
		}
	}
	
	/**
	 * Order matters: rendering is paused and the route activated before the optional shared route
	 * is created. The place is saved under "RecentlySelected" with the provider value at index 0,
	 * and RESULT_OK is set before finishing back to MainActivity.
	 */
	private void activateRoute() {
		getViewportView().pauseRendering();
		getRouteCalcHandler().choosePresetAndActivate(getRouteCalcHandler().getCurrentOpt());
		createSharedRouteIfEnabled();
		getMainApp().savePlace("RecentlySelected", mLocation, DataStore.getDefaultSearchResultType(mLocation), mLocation.valueForKeyAtIndex("provider", 0L), null);
		setResult(RESULT_OK);
		finishToNavigationActivity();
	}

	private void finishToNavigationActivity() {
		finish();
		final Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onRouteCalculationUpdated() {
		super.onRouteCalculationUpdated();
		final TextView etaDistanceView = (TextView) findViewById(R.id.goEtaBarDistance);
		final TextView etaTimeView = (TextView) findViewById(R.id.goEtaBarTime);
		final RouteCalcHandler rch = getRouteCalcHandler();
		// A missing handler or a negative distance or ETA blanks both fields instead of showing
		// stale values.
		if (rch == null) {
			etaDistanceView.setText(null);
			etaTimeView.setText(null);
		} else {
			final long distance = rch.getCurrentDistance();
			final long etaTime = rch.getCurrentETA();
			if (distance >= 0 && etaTime >= 0) {
				etaDistanceView.setText(UnitFormat.stringForDistance(distance));

				// For example, if stringForETAValue gives "8:45" and stringForAmPm gives "PM", the
				// text becomes "8:45 pm"; an empty am/pm string shows the time alone.
				final String amPmString = TimeFormat.stringForAmPm(this, etaTime).toLowerCase();
				if (amPmString.isEmpty()) {
					etaTimeView.setText(TimeFormat.stringForETAValue(this, etaTime));
				} else {
					final String timeString = TimeFormat.stringForETAValue(this, etaTime) + " " + amPmString;
					etaTimeView.setText(timeString);
				}
			} else {
				etaDistanceView.setText(null);
				etaTimeView.setText(null);
			}
		}
	};

	@Override
	protected void setPurchaseNotificationViewVisibility(boolean visible) {
		// Layouts without the banner are ignored. The click listener makes the visible banner
		// clickable, so taps land on it rather than on views beneath it.
		View view = findViewById(R.id.purchase_notification);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
	
			if(visible){
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
					}
				});
			}
		}
	}

	private void showChangeToWalkModeDialog() {
		ChangeToWalkModeManager changeToWalkModeManager = ChangeToWalkModeManager.getInstance();
		// The manager decides whether to show the dialog; accepting it calls back into
		// changeToWalkMode.
		changeToWalkModeManager.showDialog(getSupportFragmentManager(), new ChangeToWalkModeManager.ChangeToWalkModeManagerListener() {
			@Override
			public void onChangeToWalkMode() {
				changeToWalkMode();
			}
		});
	}
	
	private void changeToWalkMode(){
		
		// Stores the Pedestrian option as the route preference with commit, which writes
		// synchronously, so the value is saved before the activity is rebuilt.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(sharedPreferences != null){
			final String navigationRouteOptionKey = getString(R.string.PREF_KEY_NAVIGATION_ROUTE_OPTION);
			SharedPreferences.Editor editablePreferences = sharedPreferences.edit();
			editablePreferences.putString(navigationRouteOptionKey, RouteCalcHandler.RouteOptType.Pedestrian.toString());
			editablePreferences.commit();
			final Handler handler = new Handler();
			final int delayTime = 100;
			
			// Recreates the activity after 100 ms through a Handler bound to the current thread's
			// looper, so the rebuilt screen reads the pedestrian option.
			handler.postDelayed(new Runnable() {
		      @Override
		      public void run() {
		    	  recreate();
		      }
		    }, delayTime);
		}		
	}
	
	/**
	 * Offered to registered users without a navigation license. Every button that routes casts the
	 * host to GoActivity, so it must only be shown from GoActivity.
	 */
	public static class NavigationActivationDialog extends BaseDialogFragment {

		private static final String BUNDLE_IS_CONNECTED = "isConnected";

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_TITLE);
			// Off the car, buy opens the product list for the navigation products, started from
			// the host activity so REQUEST_CODE_BUY_PRODUCT reaches GoActivity.onActivityResult.
			// Continue activates the route anyway.
			if (!getArguments().getBoolean(BUNDLE_IS_CONNECTED)) {
				builder.setPositiveButton(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_BUTTON_BUY, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// goto product list
						final Intent intent = new Intent(getActivity(), ProductListActivity.class);
						intent.putExtra("com.melvera.SmartGPS.ProductListActivity.Header", R.string.ID_SUBSCRIPTION_NAVIGATION_SCREEN);
						intent.putExtra("com.melvera.SmartGPS.ProductListActivity.Icon", R.drawable.adp_settingsactivity_purchases_icon);
						intent.putExtra("com.melvera.SmartGPS.ProductListActivity.ProductList", getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
						getActivity().startActivityForResult(intent, REQUEST_CODE_BUY_PRODUCT);
					}
				}).setMessage(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_MESSAGE)
						.setNegativeButton(R.string.ID_COMMON_CONTINUE_BUTTON, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								((GoActivity) getActivity()).activateRoute();
							}
						});
			} else {
				// no dialog available, we're connected to car
				builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						((GoActivity) getActivity()).activateRoute();						
					}
				}).setMessage(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_MESSAGE_CAR);
			}
			return builder.create();
		}
	}


	/**
	 * Offered to unregistered users. Its arguments must carry the request code that the started
	 * account activity reports back with.
	 */
	public static class RegistrationDialog extends BaseDialogFragment {

		private static final String BUNDLE_IS_CONNECTED = "isConnected";
		private static final String BUNDLE_REQUEST_CODE = "requestCode";

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.ID_REGISTRATION_MENU_TITLE);
			if (!getArguments().getBoolean(BUNDLE_IS_CONNECTED)) {
				// Item 0 opens UseAccountActivity and any other item opens CreateAccountActivity,
				// both with the request code from the arguments.
				builder.setItems(getResources().getStringArray(R.array.ID_REGISTRATION_MENU_ITEMS), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								if (id == 0) {
									getActivity().startActivityForResult(new Intent(getActivity(), UseAccountActivity.class), getArguments().getInt(BUNDLE_REQUEST_CODE));
								} else {
									getActivity().startActivityForResult(new Intent(getActivity(), CreateAccountActivity.class), getArguments().getInt(BUNDLE_REQUEST_CODE));
								}
							}
						});
			} else {
				// no dialog available, we're connected to car
				builder.setMessage(R.string.ID_REGISTRATION_DIALOG_MESSAGE_CAR).setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						((GoActivity) getActivity()).activateRoute();						
					}
				});
			}
			return builder.create();
		}
	}
}
