package com.melvera.SmartGPS.TurnList;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.DistributedRoute.DistributedRouteActivity;
import com.melvera.SmartGPS.GuidanceUtility;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MapFragment;
import com.melvera.SmartGPS.NavigationActivity;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Settings.SettingsActivity;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.SlidingDrawer;
import com.melvera.SmartGPS.Widget.TwoColourListView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;
import com.quanotra.mutable.MutableLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The TurnList screen of navigation mode.
 *
 */
public final class TurnListActivity extends BaseActivityWithEngine
{
    public static final String TAG = TurnListActivity.class.getName();

    /**
     * The fields of the binding adapter.
     *
     */
    public enum FieldName
    {
        /**
         * The title field.
         */
        FIELD_TITLE,

        /**
         * The distance digits field.
         */
        FIELD_DISTANCE_DIGITS,

        /**
         * The distance units field.
         */
        FIELD_DISTANCE_UNITS,

        /**
         * The turn icon field.
         */
        FIELD_ICON
    }

    /** The turn list update interval while driving in milliseconds */
    private static final long TURN_LIST_UPDATE_INTERVAL_WHILE_DRIVING_MS = 5 * DateUtils.SECOND_IN_MILLIS;
    /** The turn list update interval while the turn list is not yet complete in milliseconds */
    private static final long TURN_LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MS = 1 * DateUtils.SECOND_IN_MILLIS;

    /** The current active guidance manager. */
    private ActiveGuidanceManager mActiveGuidanceManager;
    
    /** Holds information about current guidance. */
    private ActiveGuidanceManager.GuidanceInfo mGuidanceInfo;

    /** The map fragment. */
    private MapFragment mMapFragment;

    /** The list of turn information displayed in the activity. */
    private final List<TurnListItemInfo> mTurnList = new ArrayList<TurnListItemInfo>();

    /** The turn list adapter. */
    private TurnListAdapter mTurnListAdapter;

    /** Flag that indicates if a route has been added to MapController. */
    private boolean mHasAddedRoute = false;

    /** Used for posting updates to the TurnList on the main thread. */
    private Handler mHandler;

    /**
     * This method is called when the activity is starting. Performs initialization of the activity that is shared for
     * every orientation.
     *
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being shut down then this Bundle contains the
     *            data it most recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single GuidanceInfo is filled on every refresh and released in onDestroy.
        mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();

        setContentView(R.layout.activity_turnlist);
    }

    /**
     * Callback function when the engine is ready
     *
     */
    @Override
    protected void onEngineReady() {
        super.onEngineReady();
    	mActiveGuidanceManager = ((MainApplication) getApplication()).getEngine().getActiveGuidanceManager();

        // Needed to display the map.
        mMapFragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.turnListMapFragment);

        // Show the zoom buttons when a car head unit is connected.
    	if (MySpinServerSDK.sharedInstance().isConnected()){
    		mMapFragment.enableZoomButtons(true);
    		mMapFragment.setAlignZoomButtons(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
    	} 

        mMapFragment.onEngineReady(((MainApplication) getApplication()).getEngine(), 
        		EngineManager.getEngineManager().getLocationListener()); 

        populateControls();

        // The handler runs on the main looper so the runnable can touch views directly.
        mHandler = new Handler(getMainLooper());
        // The first update runs only after populateControls, because populateTurnList needs
        // mTurnListAdapter.
        mHandler.post(mUpdateTurnList);
    }

    /**
     * Runnable that updates information in the activity.
     */
    private final Runnable mUpdateTurnList = new Runnable() {

        private boolean mIsTurnListComplete;

        @Override
        public void run() {
        	// The guidance info is refreshed in place before both setupMapView and
        	// populateTurnList read it.
        	mActiveGuidanceManager.getGuidanceInfo(mGuidanceInfo);

            // Set the route to the map view.
            if(!mHasAddedRoute) {
                // The route is added to the map at most once. The call is repeated on every tick
                // until the route has its first guidance.
                mHasAddedRoute = setupMapView();
            }

            // Once the list has ended in a destination, mIsTurnListComplete never returns to
            // false. Polling then stays at the five second rate until guidance becomes inactive.
            if (!mIsTurnListComplete) {
                mIsTurnListComplete = populateTurnList();
                mHandler.postDelayed(this, TURN_LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MS);
            } else {
                // When guidance is inactive the activity finishes and the runnable is not posted
                // again. This check only runs after the list was complete once.
                if (mActiveGuidanceManager.getState() == ActiveGuidanceManager.State.STATE_INACTIVE) {
                	finish();
                }
                else {
                	// The completion result is ignored here, since the list already reached the
                	// destination once.
                	populateTurnList();
                    mHandler.postDelayed(this, TURN_LIST_UPDATE_INTERVAL_WHILE_DRIVING_MS);
                }
            }
        }

    };

    /**
     * Setup the map fragment, add a route to it and other necessary preparations before updating
     * the turn list.
     *
     * @return true if set up is successful
     */
    private boolean setupMapView() {
        boolean isSuccessful = false;
        final RouteDirector routeDirector = mActiveGuidanceManager.getActive();
        if (routeDirector != null) {
            RouteResult routeResult = null;
            try {
                // routeResult and routeDirector are released in the finally block on every path,
                // including exceptions.
                routeResult = routeDirector.getRegistered();

                if (routeResult != null && routeResult.hasFirstGuidance()) {
                    // Pass the route to the map fragment.
                    mMapFragment.getMapController().addRouteWithManeuvers(routeResult, MapController.RouteType.MainRoute, false);

                    SmartList<Location> destinations = new SmartList<Location>();
                    try {
                        destinations.addAllNonRetained(routeResult.getDestinations());
                        mMapFragment.getMapController().setDestinations(destinations);
                    } finally {
                        // The destination list is released even if setDestinations throws.
                        destinations.release();
                    }

                    GPSLocation location = ((MainApplication) getApplication()).getEngine().getLocationProvider().getLocation();
                    if (location != null) {
                        try {
                            GeographicRect viewRect = new GeographicRect();

                            // The camera rectangle grows to include every path point returned for
                            // the current GPS position.
                            for (GeographicCoord point : routeResult.getPathPoints(location.getPosition())) {
                                viewRect.expandToIncludeCoord(point);
                            }

                            mMapFragment.setDefaultCameraMode(CameraMode.SHOW, viewRect);
                            // This applies the default camera mode that was just set.
                            mMapFragment.resetCameraMode();
                        } finally {
                            location.release();
                        }
                    }
                    isSuccessful = true;
                }
            } finally {
                if (routeResult != null) {
                    routeResult.release();
                }
                routeDirector.release();
            }
        }

        return isSuccessful;
    }

    /**
     * Hijack Back Press button
     */
    @Override
    public void onBackPressed() {
    	
    	// This uses the state from the last refresh. When guidance is paused, Back asks whether to
    	// cancel the route instead of leaving the screen.
    	if(mGuidanceInfo.getState() != ActiveGuidanceManager.State.STATE_PAUSED){
    		super.onBackPressed();
    	}
    	else {
    		showCancelRouteDialog();
    	}
    }
    
    /**
     * Populates the controls (List, buttons etc.) in this activity.
     */
    private void populateControls() {
        // Title bar controls
        final ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);

        // Display title
        topControlBar.setTitle(getString(R.string.ID_TURNLIST_TITLE));

        // Display "X" cancel button
        topControlBar.addAction(R.drawable.adp_global_cancel_bton, ControlBar.Alignment.RIGHT, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCancelRouteDialog();
				}
		});

        // Turn list
        final TwoColourListView turnListView = (TwoColourListView) findViewById(R.id.turnListTurnList);

        // Binding adapter for turn list
        final Map<FieldName, Integer> turnListFields = new HashMap<FieldName, Integer>();
        // Each FieldName is tied to a view id in view_turnlist_item; bindView is then called once
        // per field.
        turnListFields.put(FieldName.FIELD_TITLE, R.id.turnListItemText);
        turnListFields.put(FieldName.FIELD_DISTANCE_DIGITS, R.id.turnListItemDistanceDigits);        
        turnListFields.put(FieldName.FIELD_DISTANCE_UNITS, R.id.turnListItemDistanceUnits);
        turnListFields.put(FieldName.FIELD_ICON, R.id.turnListItemIcon);

        mTurnListAdapter = new TurnListAdapter(this, R.layout.view_turnlist_item, turnListFields);
        turnListView.setAdapter(mTurnListAdapter);
        
        final SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.turnListSlidingDrawer);
        
        turnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				slidingDrawer.animateOpenDrawer();
				final TurnListItemInfo turnInfo = mTurnListAdapter.getItem(position);
				mMapFragment.getMapController().zoomTo(turnInfo.getPosition());
				// The instruction index is stored as a long and narrowed to int for highlighting.
				mGuidanceInfo.highlightInstruction((int)turnInfo.getInstructionIndex());
			}
		});
        
        // the RelativeLayout encompassing the turn list and its background
        final RelativeLayout turnListLayout = (RelativeLayout) findViewById(R.id.turnListLayout);
        // up and down buttons next to turn list
        final ImageButton mButtonUp = (ImageButton) findViewById(R.id.buttonUp);
        final ImageButton mButtonDown = (ImageButton) findViewById(R.id.buttonDown);

        mButtonDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index = turnListView.getFirstVisiblePosition();
				// we want to scroll down but not move the last item to the top.
				if (turnListView.getLastVisiblePosition() + 1 < turnListView.getCount()) {
					turnListView.setSelection(index + 1);
				}	
			}
		});
		
		mButtonUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index = turnListView.getFirstVisiblePosition();
				
				// Scrolling up stops at the first item.
				if (index > 0) {
					turnListView.setSelection(index - 1);
				}	
			}
		});
		
		// The scroll buttons are shown only while a head unit is connected.
		if (!MySpinServerSDK.sharedInstance().isConnected()) { // don't show buttons when not connected
			mButtonUp.setVisibility(View.GONE);
			mButtonDown.setVisibility(View.GONE);
		}
        
        // Title bar controls for the sliding drawer that contains the turn list
        ControlBar bottomControlBar = (ControlBar) findViewById(R.id.turnListSlidingDrawerHandle);

        // Display title
        bottomControlBar.setTitle(getString(R.string.ID_TURNLIST_ROUTE_OVERVIEW));

		// Display "Settings" button
		final int actionSettings = bottomControlBar.addAction(R.drawable.adp_controlbar_settings_bton, ControlBar.Alignment.RIGHT, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(TurnListActivity.this, SettingsActivity.class));
			}
		});
		// disable "Settings" button when in connected mode
		bottomControlBar.enableAction(actionSettings, !MySpinServerSDK.sharedInstance().isConnected());
		
		
	    // This listener is set on the map when the sliding drawer is closed. It opens the drawer
	    // when the user clicks on the map.
	    final View.OnClickListener slidingDrawerOpeningListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
		    // Remove the click-listener from the map, the click shall go
		    // through to the drawer to be able to drag it!
		    mMapFragment.setOnClickListener(null);
		    
		    if (!slidingDrawer.isFullyOpened()) {
				slidingDrawer.animateOpenDrawer();
		    }
			}
	    };
	    
	    // The drawer starts closed, so a map click first opens it.
	    mMapFragment.setOnClickListener(slidingDrawerOpeningListener);
	    
		// Setup the dynamic size change for the list view when the sliding drawer is opened/closed.
		slidingDrawer.setOnDrawerSizeChangedListener(new SlidingDrawer.OnDrawerSizeChangedListener() {
			
			@Override
			public void onDrawerSizeChanged(int layoutHeight, boolean contentswitch, int content) {
			    // The map listener changes only on a content switch; plain size changes only
			    // resize the list.
			    if (contentswitch) {
				    // -10002 is the drawer's fully opened state
				    if (layoutHeight != SlidingDrawer.OFFSET_OPENED) {
						mMapFragment.setOnClickListener(slidingDrawerOpeningListener);
				    } else {
						mMapFragment.setOnClickListener(null);
				    }
			    } 

				// Compute turn list height based on sliding drawer's size.
			    RelativeLayout rootView = (RelativeLayout) findViewById(R.id.turnListActivity);
				// The list takes the space left below the top bar and above the drawer content.
				// For example, a 800 px root, a 60 px bar and 200 px of content give 540 px. The
				// list view and its enclosing layout get the same height so the background matches
				// the list.
				int twolistheight = rootView.getHeight() - topControlBar.getHeight() - content;

				// Dynamically resize view to fit screen resolution.
				ViewGroup.LayoutParams lp = turnListView.getLayoutParams();
				lp.height = twolistheight;
				turnListView.setLayoutParams(lp);

				ViewGroup.LayoutParams lp1 = turnListLayout.getLayoutParams();
				lp1.height = twolistheight;
				turnListLayout.setLayoutParams(lp1);
			}
		});
    }
    
    /**
     * Shows a user confirmation dialog to cancel or continue the current route.
     */
    private void showCancelRouteDialog() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The shared route dialog appears only when no head unit is connected and the preference
        // is set. A missing preference counts as false.
        boolean isSharingRoute = !MySpinServerSDK.sharedInstance().isConnected()
        		&& pref.getBoolean(
        		getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING) , false);
        
        if (isSharingRoute) {
            DistributedRouteActivity.CancelSharedRouteDialog cancelSharedRouteDialog = new DistributedRouteActivity.CancelSharedRouteDialog();
            cancelSharedRouteDialog.show(getSupportFragmentManager(), null);
        } else {
            NavigationActivity.CancelRouteDialog cancelRouteDialog = new NavigationActivity.CancelRouteDialog();
            cancelRouteDialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Populates the turn list.
     *
     * @return True if the calculation of the turn list is complete.
     */
    private boolean populateTurnList() {
        boolean isTurnListComplete = false;

        // The list is rebuilt from scratch on every call; the adapter keeps its own copy.
        mTurnList.clear();        
        // While guidance is calculating, no instructions are read and only the status item is
        // shown.
        if (mGuidanceInfo != null && mGuidanceInfo.getState() != ActiveGuidanceManager.State.STATE_CALCULATING) {
            final long firstIx = mGuidanceInfo.getNextInstructionIx();

            // fall back to the first instruction if the index is invalid
            long startIx = ((firstIx < Integer.MAX_VALUE) ? firstIx : 1);

            // populate list of instructions
            long prevDist = 0;
            // getTimeAndDistanceToInstruction gives totals measured from the current position, so
            // each item shows only the leg since the previous instruction. For example, totals of
            // 1200 m and 3500 m become items of 1200 m and 2300 m. The first item starts from 0
            // and so keeps its full total.
            long prevTime = 0;
            
            for (long ix = startIx; ix < mGuidanceInfo.getInstructionCount(); ix++) {
            	final GuidanceInstruction guidanceInstruction = mGuidanceInfo.getInstruction(ix);

                // A null instruction is skipped without touching prevDist or prevTime, so the next
                // item's leg also covers it.
                if(guidanceInstruction != null) {

                    try {
						final MutableLong time = new MutableLong();
						final MutableLong distance = new MutableLong();

						// Calculate distance and time to this instruction. 
						mGuidanceInfo.getTimeAndDistanceToInstruction(ix, time, distance);

		                final TurnListItemInfo twoColourTurnListItem = new TurnListItemInfo(
		                		guidanceInstruction, ix, time.mValue - prevTime, distance.mValue - prevDist, this);
		                mTurnList.add(twoColourTurnListItem);

		                // set up for next instruction:
		                prevDist = distance.mValue;
		                prevTime = time.mValue;

		                // the list is complete only if the last instruction is the destination
		                isTurnListComplete = guidanceInstruction.getType() == GuidanceInstruction.Type.TYPE_DESTINATION;
                    } finally {
                    	// The instruction is released even if building the item throws.
                    	guidanceInstruction.release();
                    }
                }
            }
        }

        // Any list that does not end in a destination gets a trailing "calculating" item. This
        // includes an empty list and one built while guidance is still calculating.
        if (!isTurnListComplete) {
            // add an item that displays activity status
            final TurnListItemInfo activityTurnListItem = new TurnListItemInfo(
            		getString(R.string.ID_MYROUTE_TURN_TEXT_CALCULATING), this);
            mTurnList.add(activityTurnListItem);
        }

        mTurnListAdapter.changeList(mTurnList);
        
        return isTurnListComplete;
    }

    /**
     * Must be called when activity is about to be destroyed.
     */
    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Pending updates are removed before mGuidanceInfo is released, so run() cannot read
            // it after release.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mGuidanceInfo != null) {
        	mGuidanceInfo.release();
        	mGuidanceInfo = null;
        }

        super.onDestroy();
    }

    /**
     * The turn list adapter.
     */
    public final class TurnListAdapter extends BaseBindingAdapter<TurnListItemInfo, FieldName> {

        /** The list of turns displayed in the turn list. */
        private final ArrayList<TurnListItemInfo> mTurnList = new ArrayList<TurnListItemInfo>();

        /**
         * Simple constructor. Saves all given values and data as member values.
         *
         * @param context
         *            The context the binding adapter is running in.
         * @param viewLayoutId
         *            The layout id of the view layout for this binding adapters items
         * @param fields
         *            A map containing the views that should be bound with the fields of instances.
         */
        public TurnListAdapter(final Context context, final int viewLayoutId,
                final Map<FieldName, Integer> fields) {
            super(context, viewLayoutId, fields);
        }

        public void changeList(final List<TurnListItemInfo> turnList) {
            if (mTurnList != turnList) {
                // if we change a list with itself, we'll get a list with no elements
                mTurnList.clear();
                if (turnList != null) {
                    // A null list leaves the adapter empty.
                    mTurnList.addAll(turnList);
                }
            }

            // The adapter notifies even when handed its own list, so the views are redrawn.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTurnList.size();
        }

        @Override
        public TurnListItemInfo getItem(final int position) {
            // Positions outside the list fail the assertion.
            Assert.assertFalse((position < 0) || (position >= mTurnList.size()));
            return mTurnList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            Assert.assertFalse((position < 0) || (position >= mTurnList.size()));
            // The item id is just the position.
            return position;
        }

        @Override
        protected void bindView(final int position, final View v,
                final FieldName field, final TurnListItemInfo item) {
            switch (field) {
                case FIELD_TITLE:
                    ((TextView) v).setText(item.getName());
                    break;

                case FIELD_DISTANCE_DIGITS:
                    // The trailing space separates the digits from the units view.
                    final String distanceDigits = GuidanceUtility.getDistanceText(item.getDistance())
                        + " ";
                    ((TextView) v).setText(distanceDigits);
                    break;

                case FIELD_DISTANCE_UNITS:
                    final String distanceUnit = GuidanceUtility.getDistanceUnit(item.getDistance());
                    ((TextView) v).setText(distanceUnit);
                    break;

                case FIELD_ICON:
                    final int icon = GuidanceUtility.getInstructionTurnIcon(item.getType(), item.getDirection(),
                        GuidanceUtility.TurnIconGroup.SMALL);
                    // An icon value of 0 means no icon. Visibility is set in both branches, so a
                    // view bound earlier without an icon shows the next item's icon.
                    if (icon != 0) {
                        v.setVisibility(View.VISIBLE);
                        ((ImageView) v).setImageResource(icon);
                    } else {
                        v.setVisibility(View.GONE);
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
