package com.melvera.SmartGPS;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.Squares.AggregatedAlertAdapter;
import com.melvera.SmartGPS.Squares.AggregatedSearchAdapter;
import com.melvera.SmartGPS.Squares.RolodexFlipController;
import com.melvera.SmartGPS.Squares.SquaresPreferences;
import com.melvera.SmartGPS.Squares.Weather.WeatherSquareController;
import com.melvera.SmartGPS.Widget.SpeedLimitWidget;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPointAdapter;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointAdapter;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointListener;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointAdapter;
import com.quanotra.SmartEco.LocalDataPoint.SquareStatusAdapter;
import com.quanotra.SmartEco.Location.CountryProvider;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.UI.Navigation.Dashboard.TurnInstructionSquareController;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.UI.RolodexListener;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapInteractionListener;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.SpeedLimitLookup;
import com.quanotra.SmartEco.Util.SpeedLimitUtil;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Abstract class to handle the squares overlay on a map view.
 */
public abstract class BaseMapWithSquaresActivity extends BaseActivityWithEngine
        implements MapInteractionListener {
    /** Debug tag */
    private static final String LOG_TAG = "BaseMapWithSquaresActivity";

    /** Application shared preferences that are stored on the device */
    private SharedPreferences mPrefs;

    /** Quanotra client application */
    private MainApplication mMainApplication;

    /** The map fragment connected to this activity. */
    private MapFragment mMapFragment;

    /** Resource provider for map icons */
    private ResourceProvider mLocationIconProvider;

    /** Contains both incidents and yelp data to display on the square. */
    private LocalDataPointManager mLocalDataPointManager;

    /** Rolodex views for each column */
    private ArrayList<Rolodex> mSquares;

    /** The string identifier for the ROUTE square */
    private static final String SQUARES_ID_ROUTE = "ROUTE";

    /** The string identifier for the WEATHER square */
    private static final String SQUARES_ID_WEATHER = "WEATHER";

    /**
     * Shared by every adapter built here, so all squares use the same empty view layout.
     */
    private static final SquareStatusAdapter.EmptyViewResources mEmptyViewResources =
        new SquareStatusAdapter.EmptyViewResources(
            R.layout.square_empty,
            R.id.square_top_image,
            R.id.square_top_background,
            R.id.square_bottom_image,
            R.id.square_bottom_text);

    /** The current POI whose bubble is shown, if any  */
    private SearchDataPoint mBubbleSearchDataPoint;

    /** The bubble itself */
    private View mBubbleView;

    /** Interval between speed limit updates, in milliseconds */
    private final long TIMER_DURATION = 500;

    /**
     * The engine object.
     * This is not valid until the onEngineReady() function is called.
     */
    private Engine mEngine;

    // Country provider. Will return the last country we travelled to / around in.
    private CountryProvider mCountryProvider;

    /** List of data point listeners */
    private final ArrayList<DataPointListener> mRolodexDataPointListeners = new ArrayList<DataPointListener>();

    /** Provides logic for updating Alert and Info point types. */
    private final DataPointListTypeUpdateManager mDataPointListTypeUpdateManager = new DataPointListTypeUpdateManager();

    /**
     * Rebuilt by setupSquareFlippers each time the squares are regenerated.
     */
    private final List<RolodexFlipController> mFlipControllers = new ArrayList<>();
    
    /**
     * True between onStart and onStop.
     */
    private boolean mStarted;
    /**
     * True between the end of onResume and the start of onPause.
     */
    private boolean mResumed;
    
    /**
     * Only one route square controller is kept; building a new one destroys the previous.
     */
    private TurnInstructionSquareController mTurnInstructionSquareController;
    private WeatherSquareController mWeatherSquareController;

    /** Locally-used handler for posting interval-based events */
    private Handler mHandler;

    /** Listener for country changes */
    private CountryProvider.CountryChangedListener mCountryChangedListener = new CountryProvider.CountryChangedListener() {
        @Override
        public void onCountryChanged(final String countryCode, final CountryProvider provider) {
            Logger.i(LOG_TAG, "Country changed to " + countryCode);
            regenerateSquares();
        }
    };

    /** Interface for passing callbacks to turn instruction square */
    TurnInstructionSquareController.AppInterface mTurnInstructionInterface = new TurnInstructionSquareController.AppInterface() {

        // The activity serves as the context for inflating every turn instruction view.
        private Context mContext = BaseMapWithSquaresActivity.this;

        @Override
        public IResourceProvider getResourceProvider() {
            return mLocationIconProvider;
        }

        @Override
        public void onInstructionTapped(long instructionID, GeographicCoord instructionOnMapCoords) {
            // Does nothing at this point.
        }

        @Override
        public void onCurrentLocationTapped() {
            // Does nothing at this point.
        }

        @Override
        public DirectionContainer inflateDirectionContainer() {
            DirectionContainer c = new DirectionContainer();
            c.mView = View.inflate(mContext, R.layout.square_current_location, null);
            c.mStreetView = (TextView) c.mView.findViewById(R.id.square_bottom_text);
            c.mDirectionView = (TextView) c.mView.findViewById(R.id.square_current_location_direction);
            c.mNoGPSView = (ImageView) c.mView.findViewById(R.id.square_current_location_nogps);
            // The no-GPS indicator starts visible and animated until a location arrives.
            c.mAnimateNoGPSView = true;
            c.mNoGPSView.setVisibility(View.VISIBLE);
            c.mVPIView = (ImageView) c.mView.findViewById(R.id.square_current_location_vpi);
            return c;
        }

        @Override
        public InstructionViewContainer inflateInsructionView(final ViewGroup list) {
            final InstructionViewContainer newContainer = new InstructionViewContainer();
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the list with attach false gives the row its layout parameters without
            // adding it yet.
            newContainer.mInstructionView = inflater.inflate(R.layout.square_turn_list, list, false);
            newContainer.mInstructionTypeIconView = (ImageView) newContainer.mInstructionView.findViewById(R.id.turnlist_square_icon);
            newContainer.mInstructionRoadNameView = (TextView) newContainer.mInstructionView.findViewById(R.id.square_bottom_text);
            newContainer.mInstructionDistanceAwayView = (TextView) newContainer.mInstructionView.findViewById(R.id.turnlist_square_distance_value);
            newContainer.mInstructionDistanceAwayUnitView = (TextView) newContainer.mInstructionView.findViewById(R.id.turnlist_square_distance_unit);
            return newContainer;
        }
    };

    /** Listener for preference changes */
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                /** Indicates that a preference value changed */
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (getText(R.string.PREF_KEY_MAP_ORIENTATION).equals(key)) {
                        setMapOrientation();
                    } else if (getText(R.string.PREF_KEY_AUTOZOOM).equals(key)) {
                        setAutoZoom();
                    } else if (getText(R.string.PREF_KEY_GAS_PRICES).equals(key)) {
                        // Gas prices and MOTORMOUTH share the preference, so both lists are
                        // cleared whenever any square shows either type.
                        for (DataPointListener listener : mRolodexDataPointListeners) {
                            ListType listType = listener.mAdapter.getListType();
                            if (listType == ListType.MOTORMOUTH ||listType == ListType.GAS_PRICES ) {
                                mLocalDataPointManager.clearList(ListType.GAS_PRICES);
                                mLocalDataPointManager.clearList(ListType.MOTORMOUTH);
                            }
                        }
                    }
                }
            };

    /**
     * Keeps track of the registered list types and adds or removes them from the local data
     * manager.
     */
    private class DataPointListTypeUpdateManager implements Closeable {
        /** The list types that have been registered for. */
        private Set<ListType> mListTypesToUpdate = new TreeSet<>();
        /** A map translating list types to their corresponding MapViewIconProviders */
        private Map<ListType, MapViewIconProvider> mMapViewIconProviders = new HashMap<>();
        /** The list types whose icons are shown on the map. */
        private Set<ListType> mEnabledMapViewIconProviders = new TreeSet<>();
        /** A flag set when startUpdatingListTypes has been called without a subsequent stop. */
        private boolean mUpdatesHaveStarted = false;

        public DataPointListTypeUpdateManager() {
            mListTypesToUpdate.add(ListType.TRAFFIC);
            mListTypesToUpdate.add(ListType.SAFETYALERTCLOSE);
            mListTypesToUpdate.add(ListType.SAFETYALERTFAR);
            mListTypesToUpdate.add(ListType.YELP);
            mListTypesToUpdate.add(ListType.MENUMANIA);
            mListTypesToUpdate.add(ListType.GAS_PRICES);
            mListTypesToUpdate.add(ListType.MOTORMOUTH);
            mListTypesToUpdate.add(ListType.AGGREGATEDALERT);
            mListTypesToUpdate.add(ListType.AGGREGATEDSEARCH);
        }

        /** Pauses and clears registered local data points*/
        public void stopUpdatingListTypes() {
            // First remove Rolodex Data Listeners
            if ( mLocalDataPointManager != null ) {
                for ( final DataPointListener listener : mRolodexDataPointListeners ) {
                    mLocalDataPointManager.removeListener(listener, listener.mAdapter.getListType());
                }
            }

            // Rolodex listeners above are always removed; the map listeners and downloads are only
            // touched if a start happened, so a repeated stop does not pause twice.
            if ( mUpdatesHaveStarted ) {
                mUpdatesHaveStarted = false;

                // Stop data downloads
                if (mLocalDataPointManager != null) {
                    // Remove the mapview listeners
                    for (ListType listType : mEnabledMapViewIconProviders) {
                        final MapViewIconProvider iconProvider = mMapViewIconProviders.get(listType);
                        if (iconProvider != null) {
                            mLocalDataPointManager.removeListener(iconProvider, listType);
                        }
                    }
                    for (ListType listType : mListTypesToUpdate) {
                        mLocalDataPointManager.pauseUpdate(listType);
                    }
                }
            }
        }

        /** Helper method to create and register map icon data point listeners */
        private void addMapIconListener(ListType listType) {
            // Providers are cached per list type and reused across stop and start; one is created
            // only once both the map fragment and the preferences exist.
            if (!mMapViewIconProviders.containsKey(listType)) {
                // Create MapViewIconProvider
                if (mMapFragment != null && mPrefs != null) { //check for nulls
                    final MapController mapController = mMapFragment.getMapController();
                    final POITypeManager poiTypeManager = mMainApplication.getPoiTypeManager();
                    final PoiMapVisibilityProvider poiMapVisibilityProvider = new PoiMapVisibilityProvider(mPrefs, poiTypeManager);
                    final MapViewIconProvider iconProvider = new MapViewIconProvider(mapController, poiMapVisibilityProvider);
                    mMapViewIconProviders.put(listType, iconProvider);
                }
            }
            // Fetch MapViewIconProvider that was just created.
            final MapViewIconProvider iconProvider = mMapViewIconProviders.get(listType);
            // No provider exists if the fragment or preferences were still null, and then no map
            // icons are added for this type.
            if (iconProvider != null) { // check for null since it might have not been created due to null objects above
                mLocalDataPointManager.addListener(iconProvider, listType);
            }
        }

        /** Start downloading data and add data listeners. */
        public void startUpdatingListTypes() {
            // The flag is set even without a manager, so a later stop still runs its guarded
            // branch; the manager check there covers that case.
            mUpdatesHaveStarted = true;
            if ( mLocalDataPointManager != null ) {
                for ( ListType listType : mListTypesToUpdate ) {
                    mLocalDataPointManager.resumeUpdate(listType);
                }
                // Add mapview listeners
                for ( ListType listType : mEnabledMapViewIconProviders ) {
                    addMapIconListener(listType);
                }
                // Add Rolodex Data listeners
                for ( final DataPointListener listener : mRolodexDataPointListeners ) {
                    mLocalDataPointManager.addListener(listener, listener.mAdapter.getListType());
                }
            }
        }

        /**
         * Called to set the list of which map view icon providers are enabled.
         * @param newList The new list of enabled map view icon providers.
         */
        public void setMapIconTypes(ArrayList<ListType> newList) {
            // Fully stop and restart if necessary
            final boolean resetUpdates = mUpdatesHaveStarted;
            // Restarting around the change is what keeps listeners balanced: stopUpdatingListTypes
            // removes map icon listeners by iterating the enabled set, so it must run while the
            // old set is still in place, or the old listeners would stay attached.
            if ( resetUpdates ) {
                stopUpdatingListTypes();
            }

            mEnabledMapViewIconProviders.clear();
            mEnabledMapViewIconProviders.addAll(newList);
            // The aggregated list is always visible.
            mEnabledMapViewIconProviders.add(ListType.AGGREGATEDALERT);
            // When running, this restart also registers any DataPointListener that setupSquare
            // added since the last start, because startUpdatingListTypes adds every entry of
            // mRolodexDataPointListeners.
            if ( resetUpdates ) {
                startUpdatingListTypes();
            }
        }

        @Override
        public void close() {
            for ( final MapViewIconProvider provider : mMapViewIconProviders.values() ) {
                provider.close();
            }
            mMapViewIconProviders.clear();
        }
    }

    /**
     * Lets subclasses check whether onStart has run without a matching onStop.
     */
    protected boolean getStarted() {
        return mStarted;
    }
    
    protected boolean getResumed() {
        return mResumed;
    }

    @Override
    protected MainApplication getMainApp() {
        return mMainApplication;
    }

    protected SharedPreferences getPrefs() {
        return mPrefs;
    }

    protected void setMapFragment(MapFragment mapFragment) {
        mMapFragment = mapFragment;

        // Enable zoom buttons on the map when the screen might not be touchable
        if ( MySpinServerSDK.sharedInstance().isConnected() ) {
            mMapFragment.enableZoomButtons(true);
        }
    }

    protected MapFragment getMapFragment() {
        return mMapFragment;
    }

    protected ResourceProvider getResourceProvider() {
        return mLocationIconProvider;
    }

    protected Engine getEngine() {
        return mEngine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When there is no external files directory, mMainApplication stays null and getMainApp
        // returns null. Set before super.onCreate, which reads it through getMainApp.
        if (getExternalFilesDir(null) != null) {
            mMainApplication = (MainApplication)getApplication();
        }
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    /**
     * Callback for when the EML engine becomes ready.
     * We initialise all our data structures here that depend on a valid Engine object.
     */
    @Override
    protected void onEngineReady() {
        super.onEngineReady();
        // onEngineReady is expected to run once; a second call fails this check.
        Assert.assertNull(mEngine);
        mEngine = EngineManager.getEngineManager().getEngine();
        Assert.assertNotNull(mEngine);

        // Get the default application preferences
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Listen for preference value changes
        mPrefs.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);

        // Configure the map view based on user preferences
        setMapOrientation();
        setAutoZoom();

        mLocationIconProvider = mMainApplication.getResourceProvider();
        // Must be set before setupSquares, which uses the manager directly.
        mLocalDataPointManager = mMainApplication.getLocalDataPointManager();

        // Observe the country
        mCountryProvider = new CountryProvider(this,  getEngine(), getString(R.string.ID_DEFAULT_COUNTRY_CODE));

        // Add local data point listeners
        setupSquares();

        // Select the voice according to the current country
        mCountryProvider.addListener(new VoiceSelection((getEngine()), this));

        // Configure active route/guidance state and location service
        mMapFragment.onEngineReady(mEngine, EngineManager.getEngineManager().getLocationListener());

        // If we have already been started, then go ahead and resume the flip controllers.
        if (mStarted) {
            for (RolodexFlipController flipper : mFlipControllers) {
                // disable flipping until car stops
                if (MySpinServerSDK.sharedInstance().isConnected()) {
                    flipper.enableFlipping(false);
                }
                flipper.resume();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStarted = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The provider only exists after onEngineReady; the change listener is added on every
        // resume and removed on every pause, so at most one registration is active.
        if (mCountryProvider != null) {
            mCountryProvider.onResume();
            mCountryProvider.addListener(mCountryChangedListener);
        }

        // Safe to call before the engine is ready: it only sets the started flag while the data
        // point manager is still null.
        mDataPointListTypeUpdateManager.startUpdatingListTypes();

        // While mySPIN is connected flipping starts disabled; onCarStatusChanged turns it on when
        // the car is stationary.
        for (RolodexFlipController flipper: mFlipControllers) {
            // disable flipping until car stops
            if (MySpinServerSDK.sharedInstance().isConnected()) {
                flipper.enableFlipping(false);
            }
            flipper.resume();
        }

        // Defaults to true, so a bubble is only removed when the user has explicitly turned
        // bubbles off.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("POIVisibility.ShowBubblesOnMap", true)) {
            // The user decided to disable POI bubbles; hide one that may still be visible.
            removeBubble();
        }

        mResumed = true;
    }

    @Override
    protected void onPause() {
        // Cleared first so subclasses see the activity as not resumed while the pause steps below
        // run.
        mResumed = false;

        for (RolodexFlipController flipper: mFlipControllers) {
            flipper.pause();
        }

        if (mCountryProvider != null) {
            mCountryProvider.removeListener(mCountryChangedListener);
            mCountryProvider.onPause();
        }

        // Stops downloads and detaches every data listener before the superclass pause.
        mDataPointListTypeUpdateManager.stopUpdatingListTypes();

        super.onPause();
    }

    @Override
    protected void onStop() {
        mStarted = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Make sure the bubble view is removed
        removeBubble();

        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }

        for ( final DataPointListener listener : mRolodexDataPointListeners ) {
            if ( listener != null ) {
                listener.destroy();
            }
        }
        mRolodexDataPointListeners.clear();

        if (mTurnInstructionSquareController != null) {
            mTurnInstructionSquareController.destroy();
        }

        if (mWeatherSquareController != null) {
            mWeatherSquareController.destroy();
            mWeatherSquareController = null;
        }

        mDataPointListTypeUpdateManager.close();

        // Also cancels the speed limit runnable, which would otherwise keep reposting itself every
        // TIMER_DURATION.
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Called when the back key is pressed on the navigation window.
     */
    @Override
    public void onBackPressed() {
        // The first back press only returns the camera to its default mode; the activity is left
        // only when the camera is already there.
        if(!mMapFragment.isDefaultCameraMode()) {
            mMapFragment.resetCameraMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cleans the given square of any Rolodex listeners we may have registered on it.
     *
     * This should be called as we are shutting down, and also before over-writing a
     * square with a different type of data to avoid duplicating listeners.
     */
    private void cleanSquare(Rolodex square)
    {
        // As this square may have previously been used to store different data, we need
        // to find and remove all local data point listeners previously attached
        DataPointListener dataPointListener;
        // An index loop is used because the matching entry is removed from the list being scanned;
        // stopping at the first match relies on setupSquare keeping at most one DataPointListener
        // per square, since it always cleans the square before adding one.
        for(int dataPointListenerIndex = 0; dataPointListenerIndex < mRolodexDataPointListeners.size(); dataPointListenerIndex++) {
            dataPointListener = mRolodexDataPointListeners.get(dataPointListenerIndex);
            if(dataPointListener.mRolodex == square) {
                // Unregisters from the manager before destroy, so the manager stops delivering to
                // a listener whose queue is about to be nulled.
                mLocalDataPointManager.removeListener(dataPointListener, dataPointListener.mAdapter.getListType());
                mRolodexDataPointListeners.remove(dataPointListenerIndex);
                dataPointListener.destroy();
                break;
            }
        }
        // We also need to remove any listener it might have.
        final Object rolodexListener = square.getTag(R.id.tag_rolodex_listener);
        // The tag is null when the square last held a non-search adapter, because setupSquare
        // stores null in that case.
        if (rolodexListener != null) {
            square.removeListener((RolodexListener) rolodexListener);
        }
    }

    /**
     * Populates the given square with data pulled from the given adapter.
     */
    private void setupSquare(int index, SquareStatusAdapter<?, ?> adapter, boolean addFlipController) {
        // Before setupSquares there are no squares and the call does nothing.
        if ( mSquares != null ) {
            // A Java assert only checks when assertions are enabled; otherwise an out-of-range
            // index fails in mSquares.get.
            assert(index >= 0 && index < mSquares.size());
            Rolodex square = mSquares.get(index);

            cleanSquare(square);

            square.setEmptyView(adapter.getEmptyView());

            square.setAdapter(adapter);

            // Only queued here; the listener is registered with the manager by setupSquares or the
            // next startUpdatingListTypes.
            mRolodexDataPointListeners.add(new DataPointListener(adapter, square));
            SearchDataPointRolodexListener newRolodexListener = null;
            if ( adapter instanceof SearchDataPointAdapter ) { // add Rolodex listener for the search squares
                newRolodexListener = new SearchDataPointRolodexListener(adapter);
                square.addListener(newRolodexListener);
            }
            // Stored even when null, so the tag always reflects the current adapter and
            // cleanSquare never removes a stale listener.
            square.setTag(R.id.tag_rolodex_listener, newRolodexListener);
            // Read back by setupSquareFlippers, which only creates a flip controller for squares
            // whose tag is true.
            square.setTag(R.id.tag_rolodex_autoflip, Boolean.valueOf(addFlipController));
        }
    }

    /**
     * Populates the given square with data pulled from the list type that corresponds to the input string.
     *
     * @param index The key index to store the mapping for.
     * @param type The string of the list type to get a square for.
     * @return The ListType that was processed.
     */
    private ListType setupSquare(int index, String type) {
        // ROUTE and WEATHER are not list types, so those entries, and any unknown name, return
        // null and add nothing to the map icon types.
        for ( final ListType listType : ListType.values() ) {
            if ( listType.toString().equalsIgnoreCase(type) ) {
                SquareStatusAdapter<?, ?> adapter = getAdapterForListType(listType);
                setupSquare(index, adapter, getAutoflipForListType(listType));
                return listType;
            }
            else if(type.equalsIgnoreCase(SQUARES_ID_ROUTE)) {
                if(mTurnInstructionSquareController != null) {
                    mTurnInstructionSquareController.destroy();
                }
                if(mEngine != null) {
                    Rolodex square = mSquares.get(index);
                    cleanSquare(square);
                    // Without an engine the square is left as is and no turn instruction
                    // controller exists.
                    mTurnInstructionSquareController = new TurnInstructionSquareController(square, mTurnInstructionInterface, "TURNINSTRUCTION_SQUARE", mPrefs);
                }
            }
            else if(type.equalsIgnoreCase(SQUARES_ID_WEATHER)) {
                if(mWeatherSquareController != null) {
                    mWeatherSquareController.destroy();
                    mWeatherSquareController = null;
                }
                Rolodex square = mSquares.get(index);
                // Cleaned first so no data point listener from the square's previous type keeps
                // feeding it.
                cleanSquare(square);
                mWeatherSquareController = new WeatherSquareController(getLayoutInflater(), square, SQUARES_ID_WEATHER, null);
                // Start the weather updating running.
                mWeatherSquareController.setVisible(true);
            }
        }
        return null;
    }

    /** Creates RolodexFlipControllers for all squares that are eligible to flip */
    private void setupSquareFlippers() {
        // Clear old flip controllers
        for ( final RolodexFlipController flipController : mFlipControllers ) {
            // Old controllers are destroyed before the list is cleared so none keeps flipping a
            // reconfigured square.
            flipController.destroy();
        }
        mFlipControllers.clear();

        // Create a new list of flip controllers based on the current Rolodex settings.
        if ( mSquares != null ) {
            for ( int i = 0; i < mSquares.size(); i++ ) {
                Rolodex square = mSquares.get(i);
                Boolean autoflip = (Boolean) square.getTag(R.id.tag_rolodex_autoflip);
                // A missing tag counts as no autoflip.
                if ( autoflip != null && autoflip == true ) {
                    mFlipControllers.add(new RolodexFlipController(square));
                }
            }
        }
    }

    protected SearchDataPointAdapter createSearchDataProvider(final int layout_id,
                                                            final int logo_id,
                                                            final int defaultResourceId,
                                                            final ListType listType) {

        // Translation map between square field names and object IDs
        final HashMap<SearchDataPointAdapter.FieldName, Integer> poiProviderFieldIDs = new HashMap<>();
        poiProviderFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_TITLE, R.id.square_bottom_text);
        poiProviderFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_DISTANCEUNIT, R.id.distance_units);
        poiProviderFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_DISTANCEVALUE, R.id.distance_value);
        poiProviderFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_DEAL, R.id.search_result_deal);
        poiProviderFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_IMAGE, R.id.search_result_photo);
        // The price is used in gas find.
        poiProviderFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_PRICE, R.id.gas_square_price);
        // The brand is used in gas find.
        poiProviderFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_BRAND, R.id.square_bottom_text);

        final SearchDataPointAdapter poiProvider =
                new AggregatedSearchAdapter(this,
                        mLocationIconProvider,
                        layout_id,
                        poiProviderFieldIDs,
                        R.string.PREF_KEY_SQUAREUPDATES,
                        R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE,
                        listType,
                        mEmptyViewResources);

        // Need to update the empty view.
        poiProvider.setEmptyView(logo_id,
                                 defaultResourceId,
                                 R.drawable.adp_navigationactivity_squarenodata_icon,
                                 0,
                                 0,
                                 R.string.ID_ALERTS_NO_SERVICE,
                                 R.string.ID_ALERTS_NO_DATA);

        return poiProvider;
    }

    protected SquareStatusAdapter<?, ?> getAdapterForListType(ListType listType) {
        if ( listType == ListType.TRAFFIC ) {
            // Translation map between square field names and object IDs
            final HashMap<AlertDataPointAdapter.FieldName, Integer> alertFieldIDs = new HashMap<>();
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_ICON, R.id.incident_type_icon);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_DELAY, R.id.incident_delay_time);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_ALERT, R.id.square_bottom_text);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_DISTANCEUNIT, R.id.distance_units);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_DISTANCEVALUE, R.id.distance_value);

            final SquareStatusAdapter<AlertDataPoint, AlertDataPointAdapter.FieldName> alertProvider =
                    new AlertDataPointAdapter(this,
                            mLocationIconProvider,
                            R.layout.square_traffic,
                            alertFieldIDs,
                            R.string.PREF_KEY_TRAFFICUPDATES,
                            R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE,
                            ListType.TRAFFIC,
                            mEmptyViewResources);
            alertProvider.setEmptyView(
                    0,
                    R.drawable.adp_localdatapointresources_trafficnone_bkgr,
                    0, 0, R.string.ID_TRAFFIC_DISABLED, 0, R.string.ID_NAVIGATION_NO_TRAFFIC_ALERTS);

            return alertProvider;
        } else if ( listType == ListType.YELP ) {
            // Initialize the YELP Data provider
            return createSearchDataProvider(R.layout.square_yelp, R.drawable.adp_navigationactivity_yelpdefault_logo, R.drawable.adp_navigationactivity_rolodexyelp_bkgr, listType);
        } else if ( listType == ListType.FOURSQUARE ) {
            // Initialize the Foursquare Data provider
            return createSearchDataProvider(R.layout.square_foursquare, R.drawable.adp_navigationactivity_foursquaredefault_logo, R.drawable.adp_navigationactivity_rolodexfoursquare_bkgr, listType);
        } else if ( listType == ListType.MENUMANIA ) {
            // Initialize the MenuMania Data provider
            return createSearchDataProvider(R.layout.square_menumania, R.drawable.adp_navigationactivity_menumaniadefault_logo, R.drawable.adp_navigationactivity_rolodexmenumania_bkgr, listType);
        } else if ( listType == ListType.AGGREGATEDSEARCH) {
            // We default the layout to yelp
            return createSearchDataProvider(R.layout.square_yelp, R.drawable.adp_navigationactivity_yelpdefault_logo, R.drawable.adp_navigationactivity_rolodexyelp_bkgr, listType);
        } else if ( listType == ListType.GAS_PRICES || listType == ListType.MOTORMOUTH ) {
            // Translation map between square field names and object IDs
            final HashMap<SearchDataPointAdapter.FieldName, Integer> gasFieldIDs = new HashMap<>();
            gasFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_PRICE, R.id.gas_square_price);
            gasFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_DISTANCEUNIT, R.id.distance_units);
            gasFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_DISTANCEVALUE, R.id.distance_value);
            gasFieldIDs.put(SearchDataPointAdapter.FieldName.FIELD_BRAND, R.id.square_bottom_text);

            // Initialize the gas data provider
            final SearchDataPointAdapter gasProvider = new SearchDataPointAdapter(this,
                    mLocationIconProvider,
                    R.layout.square_gas,
                    gasFieldIDs,
                    R.string.PREF_KEY_SQUAREUPDATES,
                    R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE,
                    listType,
                    mEmptyViewResources);
            gasProvider.setEmptyView(R.drawable.adp_localdatapointresources_gasgeneric_icon, 0, R.drawable.adp_navigationactivity_squarenodata_icon, 0, 0, R.string.ID_ALERTS_NO_SERVICE, R.string.ID_ALERTS_NO_DATA);
            return gasProvider;
        } else if ( listType == ListType.SAFETYALERTCLOSE ) {
            // Translation map between square field names and object IDs
            final HashMap<AlertDataPointAdapter.FieldName, Integer> alertFieldIDs = new HashMap<>();
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_ICON, R.id.incident_type_icon);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_ALERT, R.id.square_bottom_text);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_DISTANCEUNIT, R.id.distance_units);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_DISTANCEVALUE, R.id.distance_value);
            // Displays the text below the icon.
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_ICONTEXT, R.id.incident_type_icon_title);

            final SquareStatusAdapter<AlertDataPoint, AlertDataPointAdapter.FieldName> alertProvider =
                    new AlertDataPointAdapter(this,
                            mLocationIconProvider,
                            R.layout.square_alerts,
                            alertFieldIDs,
                            R.string.PREF_KEY_SAFETY_ALERT_UPDATES,
                            R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE,
                            listType,
                            mEmptyViewResources);
            alertProvider.setEmptyView(
                    0,
                    R.drawable.adp_localdatapointresources_trafficnone_bkgr,
                    0,
                    0,
                    R.string.ID_ALERTS_DISABLED,
                    0,
                    R.string.ID_NAVIGATION_NO_SAFETY_ALERTS);

            return alertProvider;
        } else if (listType == ListType.AGGREGATEDALERT) {
            // Translation map between square field names and object IDs
            final HashMap<AlertDataPointAdapter.FieldName, Integer> alertFieldIDs = new HashMap<>();
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_ICON, R.id.incident_type_icon);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_DELAY, R.id.incident_delay_time);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_ALERT, R.id.square_bottom_text);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_DISTANCEUNIT, R.id.distance_units);
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_DISTANCEVALUE, R.id.distance_value);
            // Displays the text below the icon.
            alertFieldIDs.put(AlertDataPointAdapter.FieldName.FIELD_ICONTEXT, R.id.incident_type_icon_title);

            final SquareStatusAdapter<AlertDataPoint, AlertDataPointAdapter.FieldName> alertProvider =
                    new AggregatedAlertAdapter(this,
                            mLocationIconProvider,
                            R.layout.square_alerts,
                            alertFieldIDs,
                            R.string.PREF_KEY_SAFETY_ALERT_UPDATES,
                            R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE,
                            listType,
                            mEmptyViewResources);
            alertProvider.setEmptyView(
                    0,
                    R.drawable.adp_localdatapointresources_trafficnone_bkgr,
                    0,
                    0,
                    R.string.ID_ALERTS_DISABLED,
                    0,
                    R.string.ID_NAVIGATION_NO_AGGREGATED_ALERTS);

            return alertProvider;
        }  else {
            // Any other list type yields a null adapter.
            Logger.w(LOG_TAG, "Unhandled list type " + listType + " when setting up squares.");
        }
        return null;
    }

    /**
     * Square is also flipped when this returns true.
     * @return true for every list type except traffic; false for null.
     */
    private static boolean getAutoflipForListType(ListType listType) {
        // Traffic squares are the only list type that never auto-flips.
        return listType != null && listType != ListType.TRAFFIC;
    }

    /** Initialises the list of squares we display. */
    private void setupSquares() {
        mSquares = new ArrayList<Rolodex>();
        initRolodexViews(mSquares);
        // The manager is told the hybrid data is ready before any square listener is registered.
        mLocalDataPointManager.hybridDataInitialized();
        for ( DataPointListener listener : mRolodexDataPointListeners ) {
            // Update the list types based on the list length.
            mLocalDataPointManager.addListener(listener, listener.mAdapter.getListType());
        }
    }

    /**
     * Load/reload the available squares from preferences.
     */
    private void regenerateSquares() {
        // Squares only exist after setupSquares, and the route square needs the engine.
        if (mSquares == null || mEngine == null) {
            return;
        }

        String squareDefault = getResources().getString(R.string.ID_DEFAULT_SQUARE_TYPE);
        // Before onEngineReady there is no provider yet, so a temporary one without an engine
        // supplies the country code.
        final CountryProvider countryProvider = mCountryProvider != null ?
                mCountryProvider : new CountryProvider(this, null,
                        getString(R.string.ID_DEFAULT_COUNTRY_CODE));
        final String countryCode = countryProvider.getCurrentCountry(true);

        final ArrayList<ListType> currentListTypes = new ArrayList<>();

        int index = 0;
        // Each comma-separated entry fills the next square in order, so the string must not list
        // more entries than mSquares holds; "ROUTE,TRAFFIC,WEATHER" sets up squares 0, 1 and 2 and
        // leaves currentListTypes as [TRAFFIC].
        for (String squareName : getSquaresOrderString().split(",")) {
            // Converts to local variant if necessary or returns current if not necessary.
            squareName = SquaresPreferences.mapSquaresStringToLocal(squareName, countryCode, squareDefault);
            final ListType squareType = setupSquare(index++, squareName);

            // If the square has an associated list type, which some don't (i.e. Weather), add it
            if ( squareType != null ) {
                currentListTypes.add(squareType);
            }
        }

        // Must follow the setupSquare calls: the restart registers the new square listeners, and
        // setupSquareFlippers reads the autoflip tags they just set.
        mDataPointListTypeUpdateManager.setMapIconTypes(currentListTypes);
        setupSquareFlippers();
    }

    /**
     * Create runnable to periodically look up the current speed limit
     */
    protected void createSpeedLimitWidgetRunnable(final SpeedLimitWidget speedLimitWidget) {
        mUpdateTask = new Runnable() {
            @Override
            public void run() {
                // Until the engine, guidance manager and location provider all exist, the task
                // only reschedules itself; it keeps polling every 500 ms.
                if ((null == EngineManager.getEngineManager())
                        || (null == EngineManager.getEngineManager().getEngine())
                        || (null == EngineManager.getEngineManager().getEngine().getActiveGuidanceManager())
                        || (null == EngineManager.getEngineManager().getEngine().getLocationProvider())) {
                    mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
                    return;
                }
                // A new lookup is built on every tick from the current location provider.
                SpeedLimitUtil speedLimitSource = new SpeedLimitUtil(null, EngineManager.getEngineManager().getEngine().getLocationProvider());
                SpeedLimitLookup.SpeedLimit speedLimitValue = speedLimitSource.getSpeedLimit();
                speedLimitWidget.setSpeedLimit(speedLimitValue);
                // The widget is hidden rather than removed when no limit is known, so the layout
                // does not shift.
                if ( speedLimitValue != null ) {
                    speedLimitWidget.setVisibility(View.VISIBLE);
                }
                else {
                    speedLimitWidget.setVisibility(View.INVISIBLE);
                }

                mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
            }
        };
        mHandler.post(mUpdateTask);
    }

    /**
     * Stop updating the speed limit
     */
    protected void destroySpeedLimitWidgetRunnable() {
        // Only the speed limit task is removed; other callbacks on mHandler stay queued.
        mHandler.removeCallbacks(mUpdateTask);
    }
    /** Runnable to continuously update the speed limit */
    private Runnable mUpdateTask;

    /** Adjust the map orientation from the user preferences */
    private void setMapOrientation() {
        Assert.assertNotNull(mMapFragment);
        // A missing value is read as "2d"; any value other than "3d", "2d" or "north_up" hits
        // Assert.fail.
        String mapOrientationSetting = mPrefs.getString(getString(R.string.PREF_KEY_MAP_ORIENTATION), "2d");
        CameraController camera = mMapFragment.getMapController().getCamera();
        if (mapOrientationSetting.equals("3d")) {
            camera.set3DMode(true);
            camera.setUseVehicleHeadingInFollowMode(true);
        } else if (mapOrientationSetting.equals("2d")) {
            camera.set3DMode(false);
            camera.setUseVehicleHeadingInFollowMode(true);
        } else if (mapOrientationSetting.equals("north_up")) {
            camera.set3DMode(false);
            camera.setUseVehicleHeadingInFollowMode(false);
        } else {
            Assert.fail();
        }
    }

    /** Set the autozoom settings from the user preferences */
    private void setAutoZoom() {
        Assert.assertNotNull(mMapFragment);
        // Auto zoom is off unless the preference was set.
        boolean autoZoomSetting = mPrefs.getBoolean(getString(R.string.PREF_KEY_AUTOZOOM), false);
        MapController mapController = mMapFragment.getMapController();
        CameraController camera = mapController.getCamera();
        camera.setAutoZoomEnabled(autoZoomSetting);
    }

    /** Removes the current POI's bubble, if it's visible. */
    private void removeBubble() {
        if (mBubbleSearchDataPoint != null) {
            mBubbleSearchDataPoint.release();
            mBubbleSearchDataPoint = null;
        }
        if (mBubbleView != null) {
            getMapFragment().removeOverlayView(mBubbleView);
            mBubbleView = null;
        }
    }

    /**
     * Called when the car icon is tapped in the map view.
     */
    @Override
    public void onCarIconPress() {
    }

    /**
     * Called when a map icon is pressed (touched & released).
     */
    @Override
    public void onMapIconPress(MapIcon mapIcon) {
    }

    /**
     * Called when anything in the map view is pressed (touched, but not released).
     */
    @Override
    public void onPress(float screenX, float screenY) {
        // As a default, if the map is pressed, we'll hide the bubble.
        removeBubble();
    }

    @Override
    public void onLongPress(float x, float y) {
        // We don't do anything with a long tap.
    }

    @Override
    public void onCarStatusChanged(boolean isCarStationary) {
        // Flipping is allowed only while the car is stationary.
        for (RolodexFlipController flipper : mFlipControllers) {
            flipper.enableFlipping(isCarStationary);
        }
    }

    /** Returns the comma-separated order of the squares to display. */
    protected abstract String getSquaresOrderString();

    /** Called when the rolodex views should be set up. */
    protected abstract void initRolodexViews(ArrayList<Rolodex> rolodexes);

    /**
     * Implementation of the data point listener. This class is used to marshal the
     * change and distance update events onto the main thread.
     */
    private final class DataPointListener implements LocalDataPointListener {
        /** The adapter to push messages to */
        private final LocalDataPointAdapter<?,?> mAdapter;

        /** The square showing the data of this listener. */
        private final Rolodex mRolodex;

        /** Handler for the main thread onto which we marshal data changes */
        private final Handler mHandler = new Handler(getMainLooper());

        /** Queue of pending update actions */
        private ArrayList<LDPUpdateAction> updateQueue = new ArrayList<>();

        /** Create a new POI provider listener. */
        public DataPointListener(LocalDataPointAdapter<?,?> adapter, final Rolodex rolodex) {
            mAdapter = adapter;
            mRolodex = rolodex;
        }

        public void destroy() {
            synchronized (this) {
                // Pending actions still own their copied lists, so each is released here before
                // the queue is dropped.
                while (updateQueue.size() > 0) {
                    final LocalDataPointList list = updateQueue.remove(0).mList;
                    if (list != null) {
                        list.release();
                    }
                }
                // A null queue turns any later onChanged or onDistancesUpdated into a no-op, as
                // both check for null under the same lock.
                updateQueue = null;
            }
            // Removes every action already posted to the main thread so none runs after the
            // listener is destroyed.
            mHandler.removeCallbacksAndMessages(null);
            if ( mAdapter != null ) {
                mAdapter.setList(null);
            }
        }

        /**
         * Called when the list changes.
         * This function is called on the caller's thread.
         * @param list The new list contents
         */
        @Override
        public void onChanged(LocalDataPointList list) {
            // The queue is shared with the main thread, where LDPUpdateAction removes itself, so
            // additions are made under the lock.
            synchronized(this) {
                if ( updateQueue != null ) {
                    final LDPUpdateAction action = new LDPUpdateAction(list, true, mRolodex);
                    updateQueue.add(action);
                    // Each event is posted separately, so the main thread applies them in arrival
                    // order.
                    mHandler.post(action);
                }
            }
        }

        /**
         * Called when the distances in the list are updated.
         * This function is called on the caller's thread.
         * @param list The list contents
         */
        @Override
        public void onDistancesUpdated(LocalDataPointList list) {
            synchronized(this) {
                if ( updateQueue != null ) {
                    final LDPUpdateAction action = new LDPUpdateAction(list, false, mRolodex);
                    updateQueue.add(action);
                    mHandler.post(action);
                }
            }
        }

        // Runnable to be posted on the main thread associated with feeding new List data into
        // the adapter. The list is copied to prevent enqueued actions from overwriting prior data.
        class LDPUpdateAction implements Runnable {
            private boolean mInvalidate;

            private LocalDataPointList mList;
            private Rolodex mRolodex;

            public LDPUpdateAction(LocalDataPointList list,
                                   boolean invalidate,
                                   final Rolodex rolodex) {
                mInvalidate = invalidate;
                mRolodex = rolodex;
                // Only invalidating actions copy the list, so a later onChanged cannot overwrite
                // what an earlier queued action will show; distance-only actions keep mList null
                // and run refreshes the adapter's current list instead.
                if ( mInvalidate && list != null ) {
                    mList = new LocalDataPointList(list);
                }
            }

            @Override
            public void run() {
                try {
                    if (mInvalidate) {
                        mAdapter.setList(mList);
                        // When connected to mySPIN, jump to the first item instead of rolling.
                        if (mRolodex != null) {
                            if (!MySpinServerSDK.sharedInstance().isConnected()) {
                                mRolodex.roll(true);
                            } else {
                                mRolodex.flip(0);
                            }
                        }
                    } else {
                        mAdapter.updateList();
                    }
                } finally {
                    // Runs under the same lock as onChanged, onDistancesUpdated and destroy,
                    // because the queue is touched from both the caller's thread and the main
                    // thread.
                    synchronized (DataPointListener.this) {
                        // The copy is released whether or not setList or the roll threw, and the
                        // action leaves the queue so destroy does not release it a second time.
                        if ( mList != null ) {
                            mList.release();
                            mList = null;
                        }
                        updateQueue.remove(this);
                    }
                }
            }
        }

    }

    protected class SearchDataPointRolodexListener implements RolodexListener {
        /** The adapter to get items from. */
        private final Adapter mAdapter;

        public SearchDataPointRolodexListener(Adapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onTap(int currentIndex) {
            // Create the place info activity
            Object item = mAdapter.getItem(currentIndex);
            // The instanceof test alone already excludes null items.
            if ( item != null && (item instanceof SearchDataPoint) ) {
                final SearchDataPoint searchDataPoint = (SearchDataPoint)item;
                // Nested finally blocks release both the location and the search point even when
                // storing the drop or starting the activity throws.
                try {
                    final Location location = searchDataPoint.getLocation();
                    try {
                        // Only the drop ID travels in the intent; the place info screen looks the
                        // location up by that ID.
                        long locationDropID = getMainApp().getReferenceCountableDrop().store(location);
                        Intent intent = new Intent(BaseMapWithSquaresActivity.this, PlaceInfoActivity.class);
                        intent.putExtra("com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity", locationDropID);
                        intent.putExtra("com.melvera.SmartGPS.PlaceInfo.isSearchDataPointLocation", true);
                        // With FLAG_ACTIVITY_SINGLE_TOP an instance already at the top of the task
                        // is reused instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } finally {
                        location.release();
                    }
                }
                finally {
                    searchDataPoint.release();
                }
            }
        }

        @Override
        public void onRollStarted(final int toIndex, boolean initiatedByUser, RolodexMotion rolodexMotion) {

        }


        @Override
        public void onRollCompleted(final int currentIndex, final boolean initiatedByUser) {

        }

        @Override
        public void onInteractionStarted() {

        }
    }
}
