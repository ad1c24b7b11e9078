/*
 * Shows the details of one place: a name and details panel laid over a map that marks the place,
 * plus menu actions to call, save, check in or start a route. The location arrives through the
 * object saver in onCreate and is retained there. Once the engine is ready, it fills the panel's
 * name, reviews, deals, fuel price, distance and address, then the control bars and the map. A
 * one-shot pre-draw pass sizes the panel against the map's measured height. The nested scroll view
 * then uses those heights to fade the photo and send touches over the uncovered map back to the
 * top.
 */
package com.melvera.SmartGPS.PlaceInfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.ActionMenuFragment;
import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.MapFragment;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.FavourRatingBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.UI.RemoteImageView;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.MapIconUtil;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.List;

public final class PlaceInfoActivity extends BaseActivityWithEngine implements
		ActionMenuFragment.ActionMenuListener {
	private static final String LOG_TAG = "PlaceInfoActivity";
	/**
	 * Intent key for a long store id; a non-zero id is looked up in the app's reference countable
	 * drop to get the location.
	 */
	public static final String INTENT_EXTRA_LOCATION = "com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity";
	/**
	 * Intent key for a boolean; when true, populateControls leaves out the bottom bar's action
	 * menu button.
	 */
	public static final String INTENT_EXTRA_SEARCHDATAPOINT_LOCATION = "com.melvera.SmartGPS.PlaceInfo.isSearchDataPointLocation";
	/**
	 * Full opacity on a 0 to 255 scale; onScrollChanged divides by it to get the view's 0 to 1
	 * alpha.
	 */
	private static final int MAX_IMAGE_ALPHA = 255;
	/**
	 * Share of the map height left uncovered above a tall portrait panel; with a 1000 px map this
	 * gives 250 px.
	 */
	public static final double MIN_MAP_VISIBILITY_RATIO = 0.25;
	private Location mLocation;
	private GeographicCoord mGeographicPosition;
	private MapFragment mMapFragment;
	private boolean mIsSearchDataPoint;
	/**
	 * Measured height of the map fragment's view, set once in setMapWindowHeight.
	 */
	private int mTotalMapHeight;
	/**
	 * Height of map visible above the panel before any scroll; it stays 0 outside portrait because
	 * only the portrait branch sets it.
	 */
	private int mInitialMapHeight;
	private RemoteImageView mImageView;

	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * The saver is registered before super.onCreate, and the layout is only set when external
	 * storage exists; otherwise the activity finishes without a content view.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		addObjectSaver("mLocation", new ObjectSaver.Client<Location>() {
			@Override
			public Location provideFallbackObject() {
				// Zero is the default when the extra is absent, which sends the lookup to the
				// intent parser instead of the drop.
				long storeId = getIntent().getLongExtra(
						PlaceInfoActivity.INTENT_EXTRA_LOCATION, 0);
				// This flag is only read here, inside the fallback, so it keeps its default false
				// whenever the fallback is not asked for.
				mIsSearchDataPoint = getIntent().getBooleanExtra(
						PlaceInfoActivity.INTENT_EXTRA_SEARCHDATAPOINT_LOCATION,
						false);
				// Order of sources: a stored location for a non-zero id, else the intent parsed
				// with the engine's resolver and offboard search factory, else null when the
				// engine is not ready yet.
				return (storeId != 0) ? getMainApp()
						.getReferenceCountableDrop().<Location> retrieve(
								storeId) : isEngineReady() ? GoogleNavigationIntentParser
						.parse(getIntent(), EngineManager.getEngineManager()
								.getEngine().getLocationResolver(),
								EngineManager.getEngineManager().getEngine()
										.getOffboardSearchFactory()) : null;
			}

			@Override
			public void onObjectDetermined(Location object) {
				// Retained here and released in onDestroy, so the activity holds its own reference
				// for its whole life.
				mLocation = object;
				mLocation.retain();
			}
		});
		super.onCreate(savedInstanceState);
		if (this.getExternalFilesDir(null) == null) {
			Logger.w(LOG_TAG, "external storage unavailable, finishing");
			Toast.makeText(this, R.string.ID_STARTUP_MISSING_STORAGE,
					Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			setContentView(R.layout.activity_placeinfo);
			mMapFragment = (MapFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.placeInfoMapFragment);
			// When a car display is connected, the layout gets car padding, a horizontal distance
			// row and a two-line name that cannot be selected.
			if (MySpinServerSDK.sharedInstance().isConnected()) {
				LinearLayout distanceLayout = (LinearLayout) findViewById(R.id.placeInfoDistanceLayout);
				distanceLayout.setOrientation(LinearLayout.HORIZONTAL);
				int padding = getResources().getDimensionPixelOffset(
						R.dimen.generic_panel_padding_car);
				LinearLayout placeInformationLayout = (LinearLayout) findViewById(R.id.placeInfoLayout);
				placeInformationLayout.setPadding(padding, padding, padding,
						padding);
				TextView name = (TextView) findViewById(R.id.placeInfoName);
				name.setMaxLines(2);
				name.setTextIsSelectable(false);
				findViewById(R.id.placeInfoAddress).setPadding(0, padding, 0, 0);
			}
			ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.placeInfoScrollView);
			scrollView.setParentActivity(this);
			ViewTreeObserver observer = findViewById(R.id.rootLayout)
					.getViewTreeObserver();

			// Heights are only known after layout, so sizing waits for the first pre-draw. The
			// listener removes itself to run just once, and returning true lets that frame draw.
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					setMapWindowHeight();
					findViewById(R.id.rootLayout).getViewTreeObserver()
							.removeOnPreDrawListener(this);

					return true;
				}
			});
			mImageView = (RemoteImageView) findViewById(R.id.placeInfoPhoto);
		}
	}

	/**
	 * Example in portrait with a 1000 px map: a 600 px panel is under 750, so the initial map
	 * height is 400, 400 px are added to the bottom padding, the top margin grows by 400 and the
	 * map gets 600 px of bottom padding. A 900 px panel instead gets 250, plus 100 px of padding
	 * to reach the map height, and the map gets 750.
	 */
	private void setMapWindowHeight() {
		mTotalMapHeight = findViewById(R.id.placeInfoMapFragment).getHeight();
		View placeInformationView = findViewById(R.id.placeInfoRoot);
		if (isPortrait()) {
			int placeInformationHeight = placeInformationView.getHeight();
			// Short panels leave the rest of the map uncovered; the extra bottom padding equal to
			// that gap lets the panel scroll up by the same amount.
			if (placeInformationHeight < 0.75 * mTotalMapHeight) {
				mInitialMapHeight = mTotalMapHeight - placeInformationHeight;
				placeInformationView.setPadding(
						placeInformationView.getPaddingLeft(),
						placeInformationView.getPaddingTop(),
						placeInformationView.getPaddingRight(),
						placeInformationView.getPaddingBottom()
								+ mInitialMapHeight);
			} else {
				mInitialMapHeight = (int) (MIN_MAP_VISIBILITY_RATIO * mTotalMapHeight);
				// A panel at least as tall as the map needs no extra padding to scroll.
				if (placeInformationHeight < mTotalMapHeight) {
					placeInformationView.setPadding(
							placeInformationView.getPaddingLeft(),
							placeInformationView.getPaddingTop(),
							placeInformationView.getPaddingRight(),
							placeInformationView.getPaddingBottom()
									+ mTotalMapHeight - placeInformationHeight);
				}
			}
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) placeInformationView
					.getLayoutParams();
			// The margin pushes the panel down, leaving mInitialMapHeight of map visible above it.
			params.topMargin += mInitialMapHeight;
			placeInformationView.setLayoutParams(params);
		}
		// The bottom map padding equals the part of the map the panel covers; in landscape no
		// padding is applied.
		mMapFragment
				.setMapPaddings(0, 0, 0,
						isPortrait() ? mTotalMapHeight - mInitialMapHeight : 0);
		if (MySpinServerSDK.sharedInstance().isConnected()) {
			mMapFragment.enableZoomButtons(true);
		}
		if (isPortrait() && (mLocation != null)
				&& (mLocation.doesKeyExist("image"))) {
		}
		// The panel is made visible only after its size and margin are adjusted.
		placeInformationView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();
		// A null location means no source could supply one, so the screen closes with a message.
		if (mLocation == null) {
			Toast.makeText(this,
					R.string.ID_PLACEINFO_LOCATION_NOT_DETERMINED_ERROR_MESSAGE,
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// The populate steps run in this order; populateMapFragment must come after the engine
			// is ready because it hands the engine to the map fragment.
			if (populatePlaceInformation()) {
				populateDistance();
				populateAddress();
				populateControls();
				populateMapFragment();
			}
		}
	}

	/**
	 * Picks the name text from the default search result type; only POI types read provider keys.
	 * Types not listed leave the name view unchanged. Every path returns true.
	 */
	private boolean populatePlaceInformation() {
		TextView placeNameTextView = (TextView) findViewById(R.id.placeInfoName);
		switch (DataStore.getDefaultSearchResultType(mLocation)) {
		case SEARCH_RESULT_AREA:
			placeNameTextView
					.setText(R.string.ID_PLACEINFO_CITY_CENTER);
			break;
		case SEARCH_RESULT_STREET:
			placeNameTextView
					.setText(R.string.ID_PLACEINFO_STREET);
			break;
		case SEARCH_RESULT_INTERSECTION:
			placeNameTextView
					.setText(R.string.ID_PLACEINFO_INTERSECTION);
			break;
		case SEARCH_RESULT_HOUSE_NUMBER:
		case SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT:
			placeNameTextView
					.setText(R.string.ID_PLACEINFO_ADDRESS);
			break;
		case SEARCH_RESULT_POI:
		case SEARCH_RESULT_POI_CATEGORY:
			// Only the first provider value is used. Providers other than the two fuel sources end
			// at the break below, while the fuel sources skip that block and go on to the price
			// code.
			String provider = mLocation.valueForKeyAtIndex("provider", 0);
			placeNameTextView.setText(mLocation.getName());
			if (provider == null
					|| (!provider.equals("Gas prices") && !provider
							.equals("MotorMouth"))) {
				if (provider != null
						&& (provider.equals("Yelp") || provider
								.equals("MenuMania"))) {
					// reviewCount starts as the parsed list size, so when a car display is
					// connected the rating bar can still show from that count alone.
					List<PlaceInfoReview> placeInfoReviewsList = PlaceInfoReview
							.parseLocationInfo(mLocation);
					int reviewCount = 0;
					int dealCount = 0;
					if (placeInfoReviewsList != null) {
						reviewCount = placeInfoReviewsList.size();
					}
					// Deals and review rows are skipped while a car display is connected.
					if (!MySpinServerSDK.sharedInstance().isConnected()) {
						List<PlaceInfoDeal> deals = PlaceInfoDeal
								.parseLocationInfo(mLocation);
						if (deals != null) {
							dealCount = deals.size();
						}
						if (dealCount > 0) {
							populateDeals(deals);
						}
						// Review rows are added only when total_reviews parses to a positive
						// number; a missing, empty or bad value stays -1 and hides them.
						int totalReviewCount = -1;
						String totalReviewCountString = mLocation
								.valueForKeyAtIndex("total_reviews", 0);
						if (totalReviewCountString != null
								&& totalReviewCountString.length() != 0) {
							try {
								totalReviewCount = Integer
										.parseInt(totalReviewCountString);
							} catch (NumberFormatException nfe) {
								Logger.e(LOG_TAG, "bad review count key value: "
										+ totalReviewCountString);
							}
						}
						if (totalReviewCount > 0) {
							reviewCount = populateReviews(placeInfoReviewsList);
						}
					}
					// Example: "4.5" stays 4.5, "7" is clamped to 5.0, and "abc" is logged and
					// stays -1, which keeps the bar hidden.
					float rating = -1.0f;
					String ratingString = mLocation.valueForKeyAtIndex(
							"rating", 0);
					if (ratingString != null && ratingString.length() != 0) {
						try {
							rating = Float.parseFloat(ratingString);
							if (rating > 5.0f)
								rating = 5.0f;
						} catch (NumberFormatException nfe) {
							Logger.e(LOG_TAG, "bad rating key value: " + ratingString);
						}
					}
					// Only the first of the two review providers gets the overall rating bar, and
					// only with a valid rating and at least one review.
					if (provider.equals("Yelp") && (rating >= 0.0f)
							&& (reviewCount > 0)) {
						FavourRatingBar favourRatingBar = (FavourRatingBar) findViewById(R.id.placeInfoRating);
						favourRatingBar.setStep(rating);
						favourRatingBar.setVisibility(View.VISIBLE);
					}
				}
				break;
			}
			// Reached only for the fuel price providers. Nothing is shown when the price is
			// missing or empty, or when the fuel type is null; an unparsable price is logged.
			String price = mLocation.valueForKeyAtIndex("fuel_price", 0);
			if (price != null && !price.isEmpty()) {
				try {
					String priceWithUnits = UnitFormat.stringForGasPrice(
							Float.parseFloat(price),
							mLocation.valueForKeyAtIndex("fuel_price_unit", 0));
					String fuelType = mLocation.valueForKeyAtIndex("fuel_type",
							0);
					if (fuelType != null) {
						fuelType = getString(stringForGasType(fuelType));
						TextView fuelPriceTextView = (TextView) findViewById(R.id.placeInfoFuelPrice);
						fuelPriceTextView.setText(fuelType + ": "
								+ priceWithUnits);
						fuelPriceTextView.setVisibility(View.VISIBLE);
					}
				} catch (NumberFormatException n) {
					Logger.e(LOG_TAG, "bad price value: " + price);
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Adds one inflated row per review with non-empty text and reveals the reviews caption. It
	 * returns the list size, which also counts entries skipped for empty text, or 0 for a null or
	 * empty list.
	 */
	private int populateReviews(List<PlaceInfoReview> placeInfoReviewsList) {
		int reviewCount = 0;
		if (placeInfoReviewsList != null && !placeInfoReviewsList.isEmpty()) {
			LinearLayout placeInformationView = (LinearLayout) findViewById(R.id.placeInfoLayout);
			for (PlaceInfoReview placeInfoReview : placeInfoReviewsList) {
				if ((placeInfoReview != null) && (placeInfoReview.mText != null)
						&& !placeInfoReview.mText.isEmpty()) {
					View singleReviewHolder = getLayoutInflater().inflate(
							R.layout.view_placeinfo_review_text, null);
					// The author line, and a rating bar for a non-negative rating, appear only
					// when a user name is present.
					if ((placeInfoReview.mUserName != null)
							&& !placeInfoReview.mUserName.isEmpty()) {
						TextView reviewAuthor = (TextView) singleReviewHolder
								.findViewById(R.id.placeInfoReviewAuthor);
						String reviewAuthorText = String.format(
								getString(R.string.ID_PLACEINFO_REVIEW_AUTHOR_CAPTION),
								placeInfoReview.mUserName);
						reviewAuthor.setText(reviewAuthorText);
						if (placeInfoReview.mRating >= 0) {
							FavourRatingBar reviewRating = (FavourRatingBar) singleReviewHolder
									.findViewById(R.id.placeInfoReviewRating);
							reviewRating.setStep(placeInfoReview.mRating);
							reviewRating.setVisibility(View.VISIBLE);
						}
						singleReviewHolder.findViewById(
								R.id.placeInfoReviewAuthorAndRating)
								.setVisibility(View.VISIBLE);
					}
					TextView reviewText = (TextView) singleReviewHolder
							.findViewById(R.id.placeInfoReviewText);
					// Text not ending in sentence punctuation gets the ellipsis string appended.
					if (isReviewOrDealTruncated(placeInfoReview.mText)) {
						reviewText.setText(placeInfoReview.mText
								+ getResources().getString(
										R.string.ID_COMMON_ELLIPSIS));
					} else {
						reviewText.setText(placeInfoReview.mText);
					}
					placeInformationView.addView(singleReviewHolder);
				}
			}
			View placeInfoReviewsCaption = placeInformationView
					.findViewById(R.id.placeInfoReviewsCaption);
			placeInfoReviewsCaption.setVisibility(View.VISIBLE);
			reviewCount = placeInfoReviewsList.size();
		}
		return reviewCount;
	}

	/**
	 * Shows only the first deal's name and description, each if non-empty. The deals section
	 * appears only when at least one of them was set, and the list size is returned.
	 */
	private int populateDeals(List<PlaceInfoDeal> placeInfoDeals) {
		int dealCount = 0;
		if (placeInfoDeals != null && !placeInfoDeals.isEmpty()) {
			PlaceInfoDeal placeInfoDeal = placeInfoDeals.get(0);
			if (placeInfoDeal != null) {
				boolean displayDeals = false;
				if ((placeInfoDeal.mName != null)
						&& !placeInfoDeal.mName.isEmpty()) {
					TextView dealName = (TextView) findViewById(R.id.placeInfoDealName);
					dealName.setText(placeInfoDeal.mName);
					dealName.setVisibility(View.VISIBLE);
					displayDeals = true;
				}
				if ((placeInfoDeal.mDescription != null)
						&& !placeInfoDeal.mDescription.isEmpty()) {
					TextView dealDescription = (TextView) findViewById(R.id.placeInfoDealDescription);
					if (!isReviewOrDealTruncated(placeInfoDeal.mDescription)) {
						dealDescription.setText(placeInfoDeal.mDescription);
					} else {
						dealDescription.setText(placeInfoDeal.mDescription
								+ getResources().getString(
										R.string.ID_COMMON_ELLIPSIS));
					}
					dealDescription.setVisibility(View.VISIBLE);
					displayDeals = true;
				}
				if (displayDeals)
					findViewById(R.id.placeInfoDeals).setVisibility(
							View.VISIBLE);
			}
			dealCount = placeInfoDeals.size();
		}
		return dealCount;
	}

	/**
	 * Treats text as cut off unless it ends with a period, question mark or exclamation mark.
	 * "Great food." gives false, "Great food and" gives true, and an empty string gives true.
	 * Callers pass only non-null, non-empty text.
	 */
	private static boolean isReviewOrDealTruncated(String text) {
		boolean isTruncated = false;
		String[] endings = new String[] { ".", "?", "!" };
		for (String ending : endings) {
			if (text.endsWith(ending)) {
				return isTruncated;
			}
		}
		isTruncated = true;
		return isTruncated;
	}

	/**
	 * Matches the fuel type from the location case-insensitively and returns a string resource id;
	 * unmatched types fall back to the unleaded string, so "premium" maps to the premium grade and
	 * "Kerosene" to unleaded.
	 */
	private int stringForGasType(String gasType) {
		int resId = R.string.ID_GAS_TYPE_UNLEADED;
		if (gasType.equalsIgnoreCase("Regular")) {
			resId = R.string.ID_GAS_GRADE_REGULAR;
		} else if (gasType.equalsIgnoreCase("Midgrade")) {
			resId = R.string.ID_GAS_GRADE_PLUS;
		} else if (gasType.equalsIgnoreCase("Premium")) {
			resId = R.string.ID_GAS_GRADE_PREMIUM;
		} else if (gasType.equalsIgnoreCase("Diesel")) {
			resId = R.string.ID_GAS_GRADE_DIESEL;
		} else if (gasType.equalsIgnoreCase("Unleaded")) {
			resId = R.string.ID_GAS_TYPE_UNLEADED;
		} else if (gasType.equalsIgnoreCase("Bio diesel")) {
			resId = R.string.ID_GAS_GRADE_AUSNZ_BIODIESEL;
		} else if (gasType.equalsIgnoreCase("Diesel")) {
			resId = R.string.ID_GAS_GRADE_AUSNZ_DIESEL;
		} else if (gasType.equalsIgnoreCase("E10")) {
			resId = R.string.ID_GAS_GRADE_AUSNZ_E10;
		} else if (gasType.equalsIgnoreCase("LPG")) {
			resId = R.string.ID_GAS_GRADE_AUSNZ_LPG;
		} else if (gasType.equalsIgnoreCase("Premium diesel")) {
			resId = R.string.ID_GAS_GRADE_AUSNZ_PREMIUMDIESEL;
		} else if (gasType.equalsIgnoreCase("Premium unleaded 95")) {
			resId = R.string.ID_GAS_GRADE_AUSNZ_PREMIUMUNLEADED95;
		} else if (gasType.equalsIgnoreCase("Premium unleaded 98")) {
			resId = R.string.ID_GAS_GRADE_AUSNZ_PREMIUMUNLEADED98;
		}
		return resId;
	}

	/**
	 * Measures from the engine's current GPS location. The finally block releases that location
	 * even if formatting throws, and an empty formatted distance leaves the view's text as it is.
	 */
	private void populateDistance() {
		TextView distanceTextView = (TextView) findViewById(R.id.placeInfoDistance);
		GPSLocation location = EngineManager.getEngineManager().getEngine()
				.getLocationProvider().getLocation();
		try {
			long distance = mLocation.distanceTo(location);
			String distanceAsString = UnitFormat.stringForDistance(distance);
			if (!distanceAsString.isEmpty()) {
				String distanceText = String.format(
						getString(R.string.ID_PLACEINFO_DISTANCE_FORMAT),
						distanceAsString);
				distanceTextView.setText(distanceText);
			}
		} finally {
			location.release();
		}
	}

	/**
	 * Exactly SEARCH_RESULT_POI shows only the detail fields; every other type, POI category
	 * included, shows all fields. The formatted address is released in finally.
	 */
	private void populateAddress() {
		TextView addressTextView = (TextView) findViewById(R.id.placeInfoAddress);
		FormattedAddress formattedAddress = mLocation
				.getFormattedAddress(false);
		try {
			if (DataStore.getDefaultSearchResultType(mLocation) == SearchResultType.SEARCH_RESULT_POI) {
				addressTextView.setText(formattedAddress.joinDetailFields());
			} else {
				addressTextView.setText(formattedAddress.joinAllFields());
			}
		} finally {
			formattedAddress.release();
		}
	}

	/**
	 * The bottom bar's menu button opens the action menu over the root layout, and the create
	 * route button is allowed to wrap onto more than one line.
	 */
	private void populateControls() {
		ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
		topControlBar.addAction(
				getString(R.string.ID_COMMON_CLOSE_BUTTON),
				ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
		topControlBar.setTitle(getString(R.string.ID_PLACEINFO_TITLE));

		ControlBar bottomControlBarMenuClosed = (ControlBar) findViewById(R.id.bottomControlBar);
		if (!mIsSearchDataPoint) {
			bottomControlBarMenuClosed.addAction(
					R.drawable.adp_placeinfoactivity_menu_bton,
					ControlBar.Alignment.CENTRE, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActionMenuFragment.show(
									getSupportFragmentManager(),
									R.id.rootLayout, null, false);
						}
					});
		}
		int createRouteId = bottomControlBarMenuClosed.addAction(
				getString(R.string.ID_ROUTINGSPLITMAP_CREATE_ROUTE_BUTTON),
				R.drawable.adp_global_createroute_bton, R.color.theme_orange_dark,
				ControlBar.Alignment.RIGHT, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToCreateRoute();
					}
				});
		bottomControlBarMenuClosed.setButtonSingleLine(createRouteId, false);
	}

	/**
	 * Hands the location to the next screen the same way this screen receives one: it is stored in
	 * the drop and the returned id is passed as a long extra.
	 */
	private void goToCreateRoute() {
		Intent intent = new Intent(this, GoActivity.class);
		long storeId = getMainApp().getReferenceCountableDrop().store(mLocation);
		intent.putExtra("com.melvera.SmartGPS.PlaceInfo.GoActivity", storeId);
		startActivity(intent);
	}

	/**
	 * The map fragment gets the engine and location listener first, because its controller is used
	 * right after. An invalid location leaves the map without a marker and only logs.
	 */
	private void populateMapFragment() {
		mMapFragment.onEngineReady(getMainApp().getEngine(),
				EngineManager.getEngineManager().getLocationListener());
		if (mLocation.isValid()) {
			mGeographicPosition = mLocation.getPosition();
			// The icon depends on the search result type and the place's POI type ids, resolved
			// through the app's POI type manager.
			MapIconTypeInfo iconType = MapIconUtil.getMapIconType(
					DataStore.getDefaultSearchResultType(mLocation),
					mLocation.getPOITypeIDs(), getMainApp()
							.getPoiTypeManager());
			MapIcon icon = new MapIcon(mGeographicPosition, iconType);
			MapController mapController = mMapFragment.getMapController();
			mapController.addIcon(icon);
			mapController.getCamera().showPoint(mGeographicPosition);
		} else {
			Logger.e(LOG_TAG, "Trying to visualise a place without a location");
		}
	}

	@Override
	protected void onDestroy() {
		// Balances the retain in onObjectDetermined; clearing the field stops a later path from
		// releasing it again.
		if (mLocation != null) {
			mLocation.release();
			mLocation = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreateActionMenu(final ActionMenuFragment menu) {
		ControlBar bottomControlBarMenuOpened = menu.getControlBar();
		bottomControlBarMenuOpened.addAction(
				R.drawable.adp_placeinfoactivity_menu_bton,
				ControlBar.Alignment.CENTRE, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.dismiss();
					}
				});
		final boolean isConnected = MySpinServerSDK.sharedInstance()
				.isConnected();
		// If asking for the capability throws, it is treated as absent, which hides the call item
		// while connected.
		boolean hasPhoneCallCapability = false;
		try {
			hasPhoneCallCapability = MySpinServerSDK.sharedInstance()
					.hasPhoneCallCapability();
		} catch (MySpinException e) {
			e.printStackTrace();
		}
		// Equivalent to not connected or able to place calls; a number is still needed for the
		// item to appear.
		if (!isConnected || (isConnected && hasPhoneCallCapability)) {
			final String phoneNumber = mLocation
					.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_TELEPHONE);
			final String name = mLocation.getName();
			if (phoneNumber != null && !phoneNumber.isEmpty()) {
				menu.addItem(R.drawable.adp_placeinfoactivity_call_bton,
						R.string.ID_PLACEINFO_CALL_BUTTON,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A connected car display places the call through the SDK;
								// otherwise ACTION_DIAL opens the dialer with the trimmed number
								// and does not place the call.
								if (isConnected) {
									Log.i(LOG_TAG, "before initiate phone call");
									try {
										MySpinServerSDK.sharedInstance()
										.initiatePhoneCall(name,
												phoneNumber);
									} catch (MySpinException e) {
										e.printStackTrace();
									}
									Log.i(LOG_TAG, "after initiate phone call");
								} else {
									String uri = "tel:"
											+ phoneNumber.trim();
									Intent intent = new Intent(
											Intent.ACTION_DIAL);
									intent.setData(Uri.parse(uri));
									startActivity(intent);
								}
							}
						});
			}
		}
		menu.addItem(R.drawable.adp_placeinfoactivity_save_bton,
				R.string.ID_PLACEINFO_SAVE_BUTTON,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A location without a name is saved under its formatted address title;
						// that address is released in finally.
						String nameToUse = mLocation.getName();
						if (nameToUse == null) {
							FormattedAddress formattedAddress = mLocation
									.getFormattedAddress(false);
							try {
								nameToUse = formattedAddress.getTitleField();
							} finally {
								formattedAddress.release();
							}
						}
						String toastMessageOnSaved = String
								.format(getString(R.string.ID_PLACEINFO_SAVED_TO_MESSAGE),
										nameToUse,
										getString(R.string.ID_PLACEINFO_SAVE_TO_WISHLIST));
						// Saves under the "Temporary" key together with the search result type and
						// first provider value; the message names the place and the wishlist.
						getMainApp().savePlace("Temporary", mLocation,
								DataStore
										.getDefaultSearchResultType(mLocation),
								mLocation.valueForKeyAtIndex("provider", 0),
								toastMessageOnSaved);
					}
				});
		// Check-in needs a phone screen, a "checkin" url type and a non-empty url, which is opened
		// in a viewer through ACTION_VIEW.
		if (!isConnected) {
			final String checkInUrl = mLocation.valueForKeyAtIndex("url", 0);
			final String checkInUrlType = mLocation.valueForKeyAtIndex(
					"urltype", 0);
			if (checkInUrlType != null && checkInUrlType.equals("checkin")) {
				if (checkInUrl != null && !checkInUrl.isEmpty()) {
					menu.addItem(R.drawable.adp_placeinfoactivity_checkin_bton,
							R.string.ID_PLACEINFO_CHECK_IN_BUTTON,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(
											android.content.Intent.ACTION_VIEW,
											Uri.parse(checkInUrl));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							});
				}
			}
		}
	}

	@Override
	protected void setPurchaseNotificationViewVisibility(boolean visible) {
		View view = findViewById(R.id.purchase_notification);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
			if (visible) {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
			}
		}
	}

	/**
	 * Scroll view for the details panel that reads its activity's heights and photo;
	 * setParentActivity must be called before any touch or scroll, as onCreate does.
	 */
	public static class ObservableScrollView extends ScrollView {
		private PlaceInfoActivity mActivity;
		/**
		 * Last vertical scroll offset, updated after each scroll change.
		 */
		private int mLastY;

		public ObservableScrollView(Context context) {
			super(context);
		}

		public ObservableScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ObservableScrollView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public void setParentActivity(PlaceInfoActivity activity) {
			mActivity = activity;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean consumed = false;
			// Touches over the still visible map area scroll the panel back to the top.
			if (event.getY() < (mActivity.mInitialMapHeight - mLastY)) {
				// Unscrolled, such a touch returns false and is not consumed by this view.
				if (mLastY > 0) {
					smoothScrollTo(0, 0);
					consumed = true;
				}
			} else {
				consumed = super.onTouchEvent(event);
			}
			return consumed;
		}

		@Override
		protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
			// Portrait only: alpha falls linearly to 0 as the scroll reaches mInitialMapHeight.
			// With 400 and a scroll of 100, 255 times 300 over 400 is 191, about 0.75 opacity; at
			// 400 or more the photo is hidden.
			super.onScrollChanged(newX, newY, oldX, oldY);
			if (mActivity.isPortrait()) {
				int imageAlpha = MAX_IMAGE_ALPHA
						* (mActivity.mInitialMapHeight - newY)
						/ mActivity.mInitialMapHeight;
				if (imageAlpha <= 0) {
					mActivity.mImageView.setVisibility(View.INVISIBLE);
				} else {
					mActivity.mImageView.setAlpha(imageAlpha / (float) MAX_IMAGE_ALPHA);
					mActivity.mImageView.setVisibility(View.VISIBLE);
				}
			}
			mLastY = newY;
		}
	}
}
