/*
 * Runs the screen shown during active turn-by-turn guidance: onCreate wires the guidance bar,
 * sliding drawer, control bar buttons and map fragment, and onEngineReady adds the
 * engine-dependent parts (simulation controls, navigation info choice, route download progress,
 * car-mode route checks). While the activity is resumed, two self-rescheduling runnables on
 * mHandler poll the engine: the download progress every 150 ms and the centre info button every
 * 500 ms. Each stops once getResumed() is false, and onResume starts both again. A
 * GuidanceController lives from onStart to onStop, and its state listener swaps the pause/resume
 * icon or finishes the activity when guidance becomes inactive. Cancelling a route, by button or
 * back key, always goes through a confirmation dialog.
 */
package com.melvera.SmartGPS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.DistributedRoute.DistributedRouteActivity;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.Settings.SettingsActivity;
import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.melvera.SmartGPS.TurnList.TurnListActivity;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.GuidanceBar;
import com.melvera.SmartGPS.Widget.RoutingOptionProgressBar;
import com.melvera.SmartGPS.Widget.SlidingDrawer;
import com.melvera.SmartGPS.Widget.SpeedLimitWidget;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.Util.RouteCalcHandler;

import java.util.ArrayList;

public final class NavigationActivity extends BaseMapWithSquaresActivity implements ActionMenuFragment.ActionMenuListener
{

    /**
     * Tag used both to show the action menu and to find it again in updateNavigationInfo; the two
     * uses must stay the same string.
     */
    private static final String NAVIGATION_MENU = "menu";
    /**
     * Milliseconds between updateNavigationInfo refreshes while the activity is resumed.
     */
    private static final int NAVIGATION_ICONS_UPDATE_DELAY = 500;
    
    /**
     * Exists only between onStart and onStop; onStop destroys it and sets it to null.
     */
    private GuidanceController mGuidanceController;
    private ControlBar mControlBar;
    /**
     * Action ids returned by ControlBar.addAction in onCreate, kept for later updateAction and
     * setVisibleAction calls on the same bar.
     */
    private int mRoutePauseButtonId;
    private int mGuidanceInfoButtonId;
    /**
     * Id of the centre action in the action menu's own control bar, assigned in
     * onCreateActionMenu; updateNavigationInfo uses it only after finding that menu by tag.
     */
    private int mGuidanceBottomIcon;
    private GuidanceBar mGuidanceBar;
    private RoutingOptionProgressBar mDownloadProgressBar;
    /**
     * Registered in setupSimulationControls and unregistered in onDestroy; it stays null if the
     * engine never became ready, which is why onDestroy checks it.
     */
    private BroadcastReceiver mSimulationControlsReceiver;
    /**
     * Created lazily from the ViewStub: in setupSimulationControls when the preference is on, or
     * else on the first SHOW_VIEW broadcast.
     */
    private SimulationControlsManager mSimulationControlsManager;
    /**
     * The info kind shown on the centre button. It is set in onEngineReady and replaced by menu
     * picks or preference changes, and both updateNavigationInfo and onCreateActionMenu read it.
     */
    private NavigationInfo mCurrentNavigationInfoType;
    /**
     * Main-thread handler created in onCreate; every delayed refresh in this class is posted
     * through it.
     */
    private Handler mHandler;
    private ArrivalScreenController mArrivalScreenController;
    private StoreInstance mStoreInstance;
    private ImageView mCancelRouteBtn;

    /**
     * Maps guidance states to the pause button: STATE_INACTIVE finishes the activity and returns
     * before touching the control bar, STATE_PAUSED shows the resume icon, and every other state
     * shows the pause icon, matching the toggle in the pause button's click handler.
     */
    private GuidanceController.GuidanceStateListener mGuidanceStateListener = new GuidanceController.GuidanceStateListener()
    {
        @Override
        public void onGuidanceStateChanged(ActiveGuidanceManager.State newState)
        {
            int icon;
            switch (newState)
            {
                case STATE_INACTIVE:
                {
                    finish();
                    return;
                }
                case STATE_PAUSED:
                {
                    icon = R.drawable.adp_navigationactivity_resume_bton;
                    break;
                }
                default:
                {
                    icon = R.drawable.adp_navigationactivity_pause_bton;
                    break;
                }
            }
            mControlBar.updateAction(mRoutePauseButtonId, null, icon);
        }
    };
	

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);  
        mHandler = new Handler();

        setContentView(R.layout.activity_navigation);
        SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
        drawer.setOnDrawerSizeChangedListener(new SlidingDrawer.OnDrawerSizeChangedListener()
        {
            @Override
            public void onDrawerSizeChanged(int oldSize, boolean isVertical, int sizeMajor)
            {
                // The drawer size feeds the map paddings. In landscape sizeMajor goes to the
                // second padding argument and becomes the bar's right margin; in portrait it goes
                // to the fourth argument. The guidance bar's bottom edge is always the third, so
                // the map keeps clear of both the bar and the drawer.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mGuidanceBar.getLayoutParams();
                    //  in landscape, we place the guidance bar right next to the drawer
                    layout.rightMargin = sizeMajor;
                    mGuidanceBar.setLayoutParams(layout);
                    getMapFragment().setMapPaddings(0, sizeMajor, mGuidanceBar.getBottom(), 0);
                }
                else
                {
                    getMapFragment().setMapPaddings(0, 0, mGuidanceBar.getBottom(), sizeMajor);
                }
            }
        });

        mGuidanceBar = (GuidanceBar) findViewById(R.id.guidanceBar);
        // Starts the guidance bar with no right margin; the drawer listener sets the real margin
        // once the drawer reports its size in landscape.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mGuidanceBar.getLayoutParams();
        layout.rightMargin = 0;
        mGuidanceBar.setLayoutParams(layout);

        mDownloadProgressBar = (RoutingOptionProgressBar)findViewById(R.id.downloadProgress);
 
        // The cancel button and the back key both lead to showCancelRouteDialog, so a route is
        // never dropped without confirmation.
        mCancelRouteBtn = mGuidanceBar.getCancelButton();
        mCancelRouteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCancelRouteDialog();
            }
        });
        
        mGuidanceBar.getImageView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The turn list opens only when guidance is not paused; a tap while paused does
                // nothing.
                if (getEngine().getActiveGuidanceManager().getState() != ActiveGuidanceManager.State.STATE_PAUSED)
                {
                    Intent intent = new Intent(NavigationActivity.this, TurnListActivity.class);
                    startActivity(intent);
                }
            }
        });


        mControlBar = (ControlBar)findViewById(R.id.handleControlBar);

        // Starts with the pause icon, and the guidance state listener swaps it to resume and back.
        // A tap resumes when paused and pauses in any other state.
        mRoutePauseButtonId = mControlBar.addAction(R.drawable.adp_navigationactivity_pause_bton, ControlBar.Alignment.LEFT,
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        ActiveGuidanceManager activeGuidance = getEngine().getActiveGuidanceManager();

                        if (activeGuidance.getState() == ActiveGuidanceManager.State.STATE_PAUSED)
                        {
                            activeGuidance.resume();
                        }
                        else
                        {
                            activeGuidance.pause();
                        }
                    }
                }
        );

        // Starts with empty text and icon 0; updateNavigationInfo fills it once the engine is
        // ready and the activity is resumed. A tap shows the action menu under NAVIGATION_MENU,
        // the tag updateNavigationInfo later looks it up by.
        mGuidanceInfoButtonId = mControlBar.addAction("", 0, ControlBar.Alignment.CENTRE, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ActionMenuFragment.show(getSupportFragmentManager(), R.id.rootLayout, NAVIGATION_MENU, true);
            }
        });

        int actionSettings = mControlBar.addAction(R.drawable.adp_controlbar_settings_bton, ControlBar.Alignment.RIGHT,
                new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FlowHandler.startActivityOnClick(NavigationActivity.this, new Intent(NavigationActivity.this, SettingsActivity.class));
            }
        });
        // hide buttons listed below when connected to car
        mControlBar.setVisibleAction(actionSettings, (MySpinServerSDK.sharedInstance().isConnected()) ? View.INVISIBLE : View.VISIBLE);

        setMapFragment((MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment));
        getMapFragment().setAlignZoomButtons(9, 15);
    }

    @Override
    protected void onEngineReady()
    {
        // Work that needs the engine runs here rather than in onCreate, because getEngine is used
        // throughout.
        super.onEngineReady();

        // onResume reads mStoreInstance only when getEngine() is non-null, so it relies on this
        // assignment having run first.
        mStoreInstance = getMainApp().getStoreInstance();
        //  init simulation controls
        setupSimulationControls();

        //  navigation info
        mArrivalScreenController = new ArrivalScreenController(this);
        final String navigationInfoPrefKey = getString(R.string.PREF_KEY_NAVIGATION_INFO_TYPE);
        // HEADING is the fallback passed to NavigationInfo.get whenever the stored value is
        // absent, and the value forced in place of SPEED while connected.
        final NavigationInfo defafultNavigationInfo = NavigationInfo.HEADING;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener ignores every key except the navigation info key and applies the new value
        // at once through updateNavigationInfoType.
        prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences pref, String key)
            {
                if (key.equals(navigationInfoPrefKey))
                {
                    updateNavigationInfoType(NavigationInfo.get(pref.getString(key, null), defafultNavigationInfo));
                }
            }
        });
        NavigationInfo prefNavigationInfo = NavigationInfo.get(prefs.getString(navigationInfoPrefKey, null), defafultNavigationInfo);
        boolean isMySpinServerSDKConnected = MySpinServerSDK.sharedInstance().isConnected();
        // Example: stored SPEED while connected gives HEADING, stored SPEED while not connected
        // stays SPEED, and any other stored value is kept either way. This matches both menus,
        // which hide SPEED while connected.
        mCurrentNavigationInfoType = isMySpinServerSDKConnected && prefNavigationInfo.equals(NavigationInfo.SPEED) ? defafultNavigationInfo : prefNavigationInfo;

        // First progress check; onResume starts it again after every pause.
        showCacheDownloadProgress();

        // While connected, a stored pedestrian route option is switched back to the last driving
        // option before the walk-mode dialog is offered.
        if(isMySpinServerSDKConnected)
        {
            // connected to car
            this.checkRouteOption();
        }

        showChangeToWalkModeDialog();
    }

    /**
     * Stores the new kind and refreshes only the centre button. Unlike updateNavigationInfo, it
     * neither touches the action menu nor schedules another refresh.
     */
    private void updateNavigationInfoType(NavigationInfo infoType)
    {
        mCurrentNavigationInfoType = infoType;
        mControlBar.updateAction(mGuidanceInfoButtonId,
                mCurrentNavigationInfoType.formatInfo(this, getEngine(), mControlBar.getIsVerticalOrientation()),
                mCurrentNavigationInfoType.getWhiteIcon());
    }

    private void setupSimulationControls()
    {
        //  SIMULATION CONTROLS
        if (getPrefs().getBoolean(getString(R.string.PREF_KEY_SIMULATION_CONTROLS), false))
        {
            // The stub is inflated at most once per manager: the SHOW_VIEW path inflates only
            // while mSimulationControlsManager is still null.
            ViewStub stub = (ViewStub)findViewById(R.id.simulationControlsStub);
            mSimulationControlsManager = new SimulationControlsManager((ViewGroup)stub.inflate(), getEngine());
        }
        mSimulationControlsReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();

                // These action strings must match the two added to the filter below. HIDE_VIEW
                // before any manager exists is ignored, and hiding uses GONE so the controls take
                // no layout space.
                if (action.equals("com.melvera.SmartGPS.Util.SimulationControlsManager.SHOW_VIEW"))
                {
                    if (mSimulationControlsManager == null)
                    {
                        ViewStub stub = (ViewStub) findViewById(R.id.simulationControlsStub);
                        mSimulationControlsManager = new SimulationControlsManager((ViewGroup)stub.inflate(), getEngine());
                    }

                    mSimulationControlsManager.getViewGroup().setVisibility(View.VISIBLE);
                }
                else if (action.equals("com.melvera.SmartGPS.Util.SimulationControlsManager.HIDE_VIEW"))
                {
                    if (mSimulationControlsManager != null)
                    {
                        mSimulationControlsManager.getViewGroup().setVisibility(View.GONE);
                    }
                }
            }
        };

        IntentFilter simulationControlsIntentFilter = new IntentFilter();
        simulationControlsIntentFilter.addAction("com.melvera.SmartGPS.Util.SimulationControlsManager.HIDE_VIEW");
        simulationControlsIntentFilter.addAction("com.melvera.SmartGPS.Util.SimulationControlsManager.SHOW_VIEW");
        registerReceiver(mSimulationControlsReceiver, simulationControlsIntentFilter);
    }

    /**
     * Reads the route option, defaulting to Fastest. Only when it is Pedestrian does it read the
     * last driving option (also defaulting to Fastest) and reroute with it. Example: stored
     * Pedestrian with no last driving option reroutes as Fastest. The stored route option itself
     * is not rewritten here.
     */
    private void checkRouteOption()
    {
        SharedPreferences sharedPreferences = getPrefs();

        if(sharedPreferences != null)
        {
            final String key = getString(R.string.PREF_KEY_NAVIGATION_ROUTE_OPTION);

            String routeOptionString = sharedPreferences.getString(key, RouteCalcHandler.RouteOptType.Fastest.toString());

            RouteCalcHandler.RouteOptType routeOptType = RouteCalcHandler.RouteOptType.valueOf(routeOptionString);

            if(routeOptType == RouteCalcHandler.RouteOptType.Pedestrian)
            {
                // connected to car in pedestrian mode
                final String lastDrivingModeKey = getString(R.string.PREF_KEY_NAVIGATION_LAST_DRIVING_ROUTE_OPTION);
                String lastDrivingModeString = sharedPreferences.getString(lastDrivingModeKey, RouteCalcHandler.RouteOptType.Fastest.toString());

                RouteCalcHandler.RouteOptType lastDrivingModeType = RouteCalcHandler.RouteOptType.valueOf(lastDrivingModeString);

                // update route option to driving mode if it is pedestrian mode
                this.rerouteForModeChanged(lastDrivingModeType);
            }
        }
    }

    /**
     * Reroutes the active guidance with a new preset. It copies the first preferences entry from
     * the active route, taken from the registered calculation and falling back to the full one,
     * then sets the preset and starts a recalculation. A null option, manager, preset, director or
     * an empty list silently skips the reroute.
     */
    private void rerouteForModeChanged(RouteCalcHandler.RouteOptType routeOptType)
    {
        if(routeOptType != null)
        {
            ActiveGuidanceManager activeGuidanceManager = getEngine().getActiveGuidanceManager();
            if (activeGuidanceManager != null)
            {
                RouteUserPreferences.Preset preset = RouteCalcHandler.getPreset(routeOptType);
                if (preset != null)
                {
                    RouteUserPreferences newPref = null;
                    RouteDirector routeDirector = activeGuidanceManager.getActive();
                    if (routeDirector != null)
                    {
                        // The finally block releases the director even if getPrefs throws; the
                        // copied preference entry is used after that release.
                        try
                        {
                            RouteUserPreferencesVector prefs = routeDirector.getPrefs(Routing.CalcType.CALC_TYPE_REGISTERED);
                            if (prefs == null || prefs.isEmpty())
                            {
                                prefs = routeDirector.getPrefs(Routing.CalcType.CALC_TYPE_FULL);
                            }
                            if (prefs != null && !prefs.isEmpty())
                            {
                                newPref = prefs.get(0);
                                // Only the preset of the first entry changes; its other fields
                                // keep their values from the current route.
                                newPref.mPreset = preset;
                            }
                        }
                        finally
                        {
                            //	Release the RouteDirector once it is no longer needed
                            routeDirector.release();
                        }
                    }

                    if (newPref != null)
                    {
                        // The returned director is released at once, because only the
                        // recalculation it starts is needed here.
                        RouteDirector newRouteDirector = activeGuidanceManager.startRecalcWithPrefs(newPref);
                        if (newRouteDirector != null)
                        {
                            newRouteDirector.release();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        //  SIMULATION CONTROLS
        if (mSimulationControlsReceiver != null)
        {
            // Unregistered before super.onDestroy, and only when setupSimulationControls actually
            // ran.
            unregisterReceiver(mSimulationControlsReceiver);
        }
        super.onDestroy();

    }

    /**
     * Polls the registered route's download progress. It stops when not resumed, polls again every
     * 150 ms while the route is still calculating, and reschedules while progress is below 1.0.
     * With no active director or no registered result it stops without changing the bar. The
     * result and then the director are released on every path through the nested finally blocks.
     */
    private void showCacheDownloadProgress()
    {
        //  In case we're still calculating route, update download progress once we have the route
        final ActiveGuidanceManager activeGuidanceManager = getEngine().getActiveGuidanceManager();
        Runnable updateDownload = new Runnable()
        {
            @Override
            public void run()
            {
                if (!getResumed()) return;
                if (activeGuidanceManager.getState() == ActiveGuidanceManager.State.STATE_CALCULATING)
                {
                    mHandler.postDelayed(this, 150);
                    return;
                }

                final RouteDirector routeDirector = activeGuidanceManager.getActive();
                if (routeDirector != null)
                {
                    try
                    {
                        final RouteResult registeredResult = routeDirector.getRegistered();

                        if (registeredResult != null)
                        {
                            try
                            {
                                double progress = registeredResult.getDownloadProgress();
                                setDownloadProgress(registeredResult.getUserPrefs().mPreset, progress);

                                if (progress < 1.0)
                                {
                                    mHandler.postDelayed(this, 150);  // reschedule
                                }
                            }
                            finally
                            {
                                registeredResult.release();
                            }
                        }
                    }
                    finally
                    {
                        routeDirector.release();
                    }
                }
            }
        };
        // The first check runs synchronously on the caller's thread; only the later ones go
        // through mHandler.
        updateDownload.run();
    }

    /**
     * Progress below 1.0 shows the bar coloured by preset; 1.0 or more hides it with GONE.
     * Example: 0.4 with PRESET_AVOID_FREEWAYS uses the leastfreeway colour, sets 0.4f and makes
     * the bar visible. Any preset other than the two named ones gets the fastest colour, and a
     * null bar makes this a no-op.
     */
    private void setDownloadProgress(RouteUserPreferences.Preset routeType, double progress)
    {
        if(progress < 1.0 && mDownloadProgressBar != null)
        {
            switch (routeType)
            {
                case PRESET_CAR_SHORTEST:
                    mDownloadProgressBar.setBackgroundColor(getResources().getColor(R.color.routing_option_background_shortest));
                    break;
                case PRESET_AVOID_FREEWAYS:
                    mDownloadProgressBar.setBackgroundColor(getResources().getColor(R.color.routing_option_background_leastfreeway));
                    break;
                default:
                    mDownloadProgressBar.setBackgroundColor(getResources().getColor(R.color.routing_option_background_fastest));
                    break;
            }
            mDownloadProgressBar.setProgress((float)progress);
            mDownloadProgressBar.setVisibility(View.VISIBLE);
        }
        else if(mDownloadProgressBar != null)
        {
            mDownloadProgressBar.setVisibility(View.GONE);
        }
    }



    /**
     * Refreshes the centre button and, if the action menu is open, its centre action and item
     * texts. Each call while resumed posts the next one NAVIGATION_ICONS_UPDATE_DELAY ms later, so
     * the chain ends at the first call made while not resumed.
     */
    private void updateNavigationInfo()
    {
        mControlBar.updateAction(mGuidanceInfoButtonId,
                mCurrentNavigationInfoType.formatInfo(this, getEngine(), mControlBar.getIsVerticalOrientation()),
                mCurrentNavigationInfoType.getWhiteIcon());
        ActionMenuFragment actionMenu = (ActionMenuFragment)getSupportFragmentManager().findFragmentByTag(NAVIGATION_MENU);
        if (actionMenu != null)
        {
            actionMenu.getControlBar().updateAction(mGuidanceBottomIcon,
                    mCurrentNavigationInfoType.formatInfo(this, getEngine(), mControlBar.getIsVerticalOrientation()),
                    mCurrentNavigationInfoType.getWhiteIcon());
            // pos counts only the items actually shown, so it lines up with the order
            // onCreateActionMenu added them, which skips SPEED under the same connection test.
            int pos = 0;
            for (NavigationInfo type : NavigationInfo.values())
            {
                // if connected to car, hide speed navigation option
                if(!MySpinServerSDK.sharedInstance().isConnected() || !type.equals(NavigationInfo.SPEED))
                {
                    // Menu items are always formatted with false for the orientation flag, the
                    // same as when onCreateActionMenu created them.
                    String info = type.formatInfo(getBaseContext(), getEngine(), false);
                    actionMenu.updateItem(pos++, info);
                }
            }
            actionMenu.notifyDataSetChanged();

        }
        if (getResumed())
        {
            //  schedule the update again
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    updateNavigationInfo();
                }
            }, NAVIGATION_ICONS_UPDATE_DELAY);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The arrival controller exists only after onEngineReady; before that, only super.onResume
        // runs in effect.
        if (mArrivalScreenController != null)
        {
            mArrivalScreenController.startUpdate();
        }
        if (getEngine() != null)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The dirty flag is cleared only after a refresh of an initialised store; an
            // uninitialised store leaves it set for a later resume.
            boolean dirty = preferences.getBoolean(getString(R.string.PREF_KEY_INAPPSTORE_DIRTY), false);
            if(mStoreInstance.isInitialised() && dirty)
            {
                //  refresh the store if purchases have changed in the background
                mStoreInstance.refresh();
                preferences.edit().putBoolean(getString(R.string.PREF_KEY_INAPPSTORE_DIRTY), false).commit();
            }
            //  enable safety alerts if the feature is available
            boolean purchasePlatform = SkuSpecific.isSafetyAlertsFeatureAvailable(this, mStoreInstance);
            getMainApp().enableSafetyAlerts(purchasePlatform);

            // Restarts both polling loops, which stopped themselves once getResumed() became
            // false.
            showCacheDownloadProgress();
            updateNavigationInfo();
            
            // if guidance is no longer active, exit
            if (!isViewCyclerRunning() && (getEngine().getActiveGuidanceManager().getState() == ActiveGuidanceManager.State.STATE_INACTIVE))
            {
                finish();
            }
            
            // Make sure current fix runnable is running with the SpeedLimitWidget
            SpeedLimitWidget speedLimitIndicationWidget = (SpeedLimitWidget) findViewById(R.id.speedLimitIndicationWidget);
            createSpeedLimitWidgetRunnable(speedLimitIndicationWidget);
        }
    }

    @Override
    protected void onPause()
    {
        // Make sure current fix runnable is stopped during Pause for the SpeedLimitWidget
        destroySpeedLimitWidgetRunnable();
        
        if (mArrivalScreenController != null)
        {
            mArrivalScreenController.stopUpdate();
        }
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A new controller is bound to mGuidanceBar on each start. The next-future instruction is
        // enabled only if the orientation is portrait when onStart runs.
        mGuidanceController = new GuidanceController(this, mGuidanceBar);
        mGuidanceController.addListener(mGuidanceStateListener);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            mGuidanceController.enableNextFutureInstruction(true);
        }
    }

    @Override
    protected void onStop()
    {
        // The listener is removed before destroy and the reference cleared, so the next onStart
        // builds a fresh controller.
        if (mGuidanceController != null)
        {
            mGuidanceController.removeListener(mGuidanceStateListener);
            mGuidanceController.destroy();
            mGuidanceController = null;
        }
        super.onStop();
    }
    
    @Override
    public void onBackPressed() {
        // The back key never leaves directly; it opens the same confirmation as the cancel button.
        showCancelRouteDialog();
    }

    /**
     * The shared-route dialog is used only when not connected and the participation preference is
     * true. Example: connected while participating still gets the plain CancelRouteDialog.
     */
    private void showCancelRouteDialog()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if(!MySpinServerSDK.sharedInstance().isConnected() && prefs.getBoolean(getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING), false))
        {
            new DistributedRouteActivity.CancelSharedRouteDialog().show(getSupportFragmentManager(), null);
        }
        else
        {
            new CancelRouteDialog().show(getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void initRolodexViews(ArrayList<Rolodex> rolodexes)
    {
        // Adds the two Rolodex views in a fixed order, each under the name given here.
        Rolodex squareView1 = (Rolodex) findViewById(R.id.rolodex_aggregated_search);
        squareView1.setName("AGGREGATED_SEARCH");
        rolodexes.add(squareView1);

        Rolodex squareView2 = (Rolodex) findViewById(R.id.rolodex_aggregated_alert);
        squareView2.setName("AGGREGATED_ALERT");
        rolodexes.add(squareView2);
    }

    @Override
    protected String getSquaresOrderString()
    {
        // The default order of squares on this screen comes from a string resource.
        return getResources().getString(R.string.ID_DEFAULT_SQUARES_NAVIGATION);
    }

    /**
     * Builds the action menu: a centre action that dismisses the menu, then one item per
     * NavigationInfo value in enum order, skipping SPEED while connected.
     */
    @Override
    public void onCreateActionMenu(final ActionMenuFragment actionMenu)
    {
        ControlBar bar = actionMenu.getControlBar();
        mGuidanceBottomIcon = bar.addAction("", 0, ControlBar.Alignment.CENTRE, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actionMenu.dismiss();
            }
        });
        // The centre action starts with the current kind's text and icon so the menu matches the
        // main control bar at once.
        bar.updateAction(mGuidanceBottomIcon,
                mCurrentNavigationInfoType.formatInfo(this, getEngine(), mControlBar.getIsVerticalOrientation()),
                mCurrentNavigationInfoType.getWhiteIcon());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String navigationInfoPrefKey = getString(R.string.PREF_KEY_NAVIGATION_INFO_TYPE);
        for (final NavigationInfo info : NavigationInfo.values())
        {
            // if connected to car, hide speed navigation option
            if(!MySpinServerSDK.sharedInstance().isConnected() || !info.equals(NavigationInfo.SPEED))
            {
                View.OnClickListener listener = new View.OnClickListener()
                {
                    // Each listener keeps its own enum value, so every item applies the kind it
                    // was built for.
                    private final NavigationInfo mInfo = info;

                    @Override
                    public void onClick(View view)
                    {
                        // Applies the choice immediately, then persists it. The committed change
                        // can also reach the listener registered in onEngineReady, which applies
                        // the same value again.
                        updateNavigationInfoType(mInfo);
                        SharedPreferences.Editor mutablePrefs = prefs.edit();
                        mutablePrefs.putString(navigationInfoPrefKey, mInfo.toString());
                        mutablePrefs.commit();
                    }
                };
                actionMenu.addItem(info.getBlackIcon(), info.formatInfo(getBaseContext(), getEngine(), false), listener);
            }
        }
    }

    @Override
    protected void setPurchaseNotificationViewVisibility(boolean visible)
    {
        // A layout without this view makes the call a no-op; hiding uses GONE so it frees its
        // space.
        View purchaseNotification = findViewById(R.id.purchase_notification);
        if (purchaseNotification != null)
        {
            purchaseNotification.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible)
            {
                purchaseNotification.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    }
                });
            }
        }
    }

    /**
     * Offers a switch to walking through the ChangeToWalkModeManager singleton; on acceptance it
     * stores Pedestrian as the route option and reroutes with it.
     */
    private void showChangeToWalkModeDialog()
    {
        ChangeToWalkModeManager changeToWalkModeManager = ChangeToWalkModeManager.getInstance();
        changeToWalkModeManager.showDialog(getSupportFragmentManager(), new ChangeToWalkModeManager.ChangeToWalkModeManagerListener() {
            @Override
            public void onChangeToWalkMode()
            {
                SharedPreferences sharedPreferences = getPrefs();

                if(sharedPreferences != null)
                {
                    final String key = getString(R.string.PREF_KEY_NAVIGATION_ROUTE_OPTION);

                    SharedPreferences.Editor editablePreferences = sharedPreferences.edit();
                    // update route option to walking mode
                    editablePreferences.putString(key, RouteCalcHandler.RouteOptType.Pedestrian.toString());
                    // Committed before the reroute, so the stored option already says Pedestrian
                    // when recalculation starts.
                    editablePreferences.commit();
                }

                rerouteForModeChanged(RouteCalcHandler.RouteOptType.Pedestrian);
            }
        });
    }

    /**
     * Public static, as Android needs to recreate fragments on its own. Continue only closes the
     * dialog. The cancel button clears the active route and stops distributed route participation,
     * each step skipped when its object is null.
     */
    public static class CancelRouteDialog extends BaseDialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Read when the dialog is built, so the click handler does not need the activity
            // later.
            final MainApplication mainApplication = (MainApplication) getActivity().getApplication();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ID_NAVIGATION_CANCEL_TITLE);
            builder.setMessage(R.string.ID_NAVIGATION_CANCEL_MESSAGE);
            builder.setNegativeButton(R.string.ID_COMMON_CONTINUE_BUTTON, null);
            builder.setPositiveButton(R.string.ID_CANCEL_ROUTE_BUTTON, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // A static nested class has no outer activity, so the engine is fetched from
                    // the EngineManager singleton.
                    Engine engine = EngineManager.getEngineManager().getEngine();
                    if (engine != null)
                    {
                        ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
                        if (activeGuidanceManager != null)
                        {
                            activeGuidanceManager.setActive(null);
                        }
                    }
                    if(mainApplication != null)
                    {
                        DistributedRouteManager distributedRouteManager = mainApplication.getDistributedRouteManager();
                        if(distributedRouteManager != null)
                        {
                            distributedRouteManager.participate(false);
                        }
                    }
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // While connected, the back key is consumed by returning true, so the dialog
                    // cannot be closed that way; otherwise default key handling applies.
                    return MySpinServerSDK.sharedInstance().isConnected() && keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            return builder.create();
        }
    }
}
