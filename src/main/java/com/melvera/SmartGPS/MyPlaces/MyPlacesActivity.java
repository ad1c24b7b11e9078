/*
 * Shows two tabbed lists of saved places, a wishlist and recent places, beside a split map, backed
 * by a model container that lives on the application object. onCreate builds the control bars,
 * pager and tabs, and onEngineReady then creates a progress listener and either builds a new
 * container or waits for the previous one to finish clearing. Models report results through that
 * listener, which routes them to the fragment registered for the matching tab; the fragment
 * watches the result range and fills its adapter and map icons on the UI thread. Page changes move
 * search focus and the listener to the selected tab's model. mSynchroniser and mHasBeenDestroyed
 * keep late callbacks away from a destroyed activity, and onDestroy tears the container down on a
 * background thread while an application-wide destroying flag hides the models.
 */
package com.melvera.SmartGPS.MyPlaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melvera.SmartGPS.BaseDialogFragment;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.ModalProgressView;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Search.SearchActivity;
import com.melvera.SmartGPS.SplitMap.BaseSplitMapActivity;
import com.melvera.SmartGPS.TabsAdapter;
import com.melvera.SmartGPS.TabsPagerAdapter;
import com.melvera.SmartGPS.TabsView;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem;
import com.quanotra.SmartEco.MyPlace.Models.MyPlacesBaseModel;
import com.quanotra.SmartEco.MyPlace.Models.MyPlacesModelContainer;
import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache;
import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.MyPlacesItemAdapter;
import com.quanotra.SmartEco.MyPlace.MyPlacesPersistenceResults;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconProvider;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The map side comes from the base split-map activity, and this class adds the paged list view
 * into its custom layout. The tab constants at the end of the class serve as pager positions, tab
 * ids and fragment-type ordinals.
 */
public class MyPlacesActivity extends BaseSplitMapActivity {

    //
    // STATIC MEMBERS
    //

    private static final String TAG = "MyPlacesActivity";

    /**
     * Request codes for activities started from this screen. They are matched in onActivityResult,
     * and any code not handled there is passed to the base class.
     */
    public static class ActivityRequestCode {
        static final int ADD_SEARCHRESULT_TO_PLACES = 1;
        static final int ADD_SEARCHRESULT_TO_WISHLIST = 2;
        static final int START_NAVIGATION = 3;
    }

    //
    // PUBLIC STATIC MEMBERS
    //

    public static final String INTENT_EXTRA_SEARCH_RESULT = "com.melvera.SmartGPS.MyPlaces.SearchResult";
    /**
     * Also used as the key under which onSaveInstanceState stores the current tab and onCreate
     * reads it back.
     */
    public static final String INTENT_EXTRA_ACTIVE_TAB =  "ActiveTab";


    //
    // PRIVATE MEMBERS
    //

    private TabsView mTabsView;
    private TabsAdapter mTabsAdapter;
    private ViewPager mViewPager;
    private ControlBar mBottomControlBar;
    /**
     * Action id returned by addAction for the Add button. Zero means it has not been added yet,
     * and page changes only toggle it when it is above zero.
     */
    private int mAddButton = 0;
    private TabsPagerAdapter mPagerAdapter;
    /**
     * Created in onEngineReady, handed to each new model container and moved to the selected tab's
     * model on page change and on resume.
     */
    private MyPlacesBaseModel.ISearchProgressListener mProgressListener;
    /**
     * Set by the fragments' onAttach and null until then. getFragment returns these, and result
     * callbacks drop results while the field is null.
     */
    private MyPlacesListFragment mRecentsFragment = null;
    private MyPlacesListFragment mWishListFragment = null;

    /**
     * Lock for mHasBeenDestroyed. Callbacks and the sync receiver check the flag under it, so
     * onDestroy cannot set it while one of them is touching the activity.
     */
    private final Object mSynchroniser = new Object();
    private boolean mHasBeenDestroyed = false;

    /**
     * Called from the recents fragment's onAttach. The pager check is needed because fragments
     * restored by super.onCreate attach before mViewPager is assigned.
     */
    public void setRecentsFragment(MyPlacesListFragment fragment) {
        mRecentsFragment = fragment;
        // The shown tab's results that came before its fragment were dropped: its search runs again.
        if (mViewPager != null && mViewPager.getCurrentItem() == TAB_RECENT)
            startResultsSearchOnTab(TAB_RECENT);
    }

    /**
     * The wishlist counterpart of setRecentsFragment, called from the wishlist fragment's onAttach
     * with the same null guard for the pager.
     */
    public void setWishlistFragment(MyPlacesListFragment fragment) {
        mWishListFragment = fragment;
        if (mViewPager != null && mViewPager.getCurrentItem() == TAB_WISHLIST)
            startResultsSearchOnTab(TAB_WISHLIST);
    }

    //
    // public: overridden from Activity
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Restored fragments can attach during this call, before any of the fields below are set.
        super.onCreate(savedInstanceState);

        // Add the paged view to SplitMap view
        getLayoutInflater().inflate(R.layout.view_pagedtabs, getCustomViewLayout());

        // The top bar carries the screen title and a right-aligned Close action whose listener
        // comes from FlowHandler.
        ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_MYPLACES));
        int textID = R.string.ID_COMMON_CLOSE_BUTTON;
        topControlBar.addAction(getString(textID), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));

        // Set up the bottom button bar

        final Intent searchActivityIntent = new Intent(this, SearchActivity.class);
        searchActivityIntent.putExtra("ShowMyPlaces", false);

        mBottomControlBar = (ControlBar)findViewById(R.id.bottomControlBar);

        textID = R.string.ID_MYPLACES_ADD_TEXT;

        // Add starts the destination flow under ADD_SEARCHRESULT_TO_WISHLIST. The chosen result
        // comes back in onActivityResult as an id stored under INTENT_EXTRA_SEARCH_RESULT. The
        // returned action id is kept so page changes can enable or disable the button.
        mAddButton = mBottomControlBar.addAction(getString(textID), ControlBar.Alignment.RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlowHandler.startDestinationFlow(
                        MyPlacesActivity.this,
                        searchActivityIntent,
                        null,
                        INTENT_EXTRA_SEARCH_RESULT,
                        ActivityRequestCode.ADD_SEARCHRESULT_TO_WISHLIST
                );
            }
        });

        textID = R.string.ID_MYPLACES_CLEARALL_TEXT;
        // Clear-all acts on the fragment of the current tab, which opens a confirmation worded for
        // its own model type.
        mBottomControlBar.addAction(getString(textID), ControlBar.Alignment.RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyPlacesListFragment fragment = getFragment( mTabsView.getCurrentItem() );
                fragment.confirmClearAllItems();
            }
        });



        // Initialize the ViewPager and set an adapter
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Pages are created through the support fragment manager, so after a restart they are
        // restored by it rather than recreated here.
        mPagerAdapter = new TabsPagerAdapter( super.getSupportFragmentManager() , this);
        mViewPager.setAdapter(mPagerAdapter);

        mTabsAdapter = new TabsAdapter(this);
        mTabsView = (TabsView)getCustomViewLayout().findViewById(R.id.tabs);
        mTabsView.setAdapter(mTabsAdapter);
        // Wishlist is added first and recents second, matching TAB_WISHLIST = 0 and TAB_RECENT =
        // 1. getFragment also indexes FragmentType.values() with these numbers, so all three
        // orders must agree.
        mTabsView.setViewPager(mViewPager);
        mTabsView.addTab(MyPlacesActivity.TAB_WISHLIST, R.string.ID_MYPLACES_TAB_WISHLIST);
        mTabsView.addTab(MyPlacesActivity.TAB_RECENT, R.string.ID_MYPLACES_TAB_RECENT);

        // On each page change, search focus moves from the old tab's model to the new one, and the
        // new tab's search is restarted.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // keep track of the previous page.
            int mPreviousPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            // Upon a page change, move search focus and progress listener to the new page.
            public void onPageSelected(int position) {
                // mPreviousPage starts at 0, so the first change away from the wishlist clears the
                // wishlist model's focus. The model is null while the container is missing or
                // being destroyed.
                MyPlacesBaseModel currentModel = getModelForTab(mPreviousPage);
                if ( null != currentModel ){
                    currentModel.clearSearchFocus();
                }

                // Adding is only offered outside the recents tab. For example, position 1
                // (recents) disables Add, and position 0 enables it again.
                if ( mAddButton > 0 ) {
                    mBottomControlBar.enableAction(mAddButton, position != MyPlacesActivity.TAB_RECENT);
                }

                mTabsView.selectTab(position);

                // The listener moves to the newly shown model so its results reach that tab's
                // fragment.
                MyPlacesBaseModel model = getModelForTab(position);
                if (null != model)
                    model.setSearchProgressListener(mProgressListener);

                // Runs after the listener is attached, so the restarted search reports to this
                // activity.
                startResultsSearchOnTab(position);

                // Keep track of previous page.
                mPreviousPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // Without saved state the wishlist tab is shown; after a restart, the tab stored by
        // onSaveInstanceState is shown instead.
        int selectedTabIndex = TAB_WISHLIST;

        if (null != savedInstanceState)
            selectedTabIndex = savedInstanceState.getInt(INTENT_EXTRA_ACTIVE_TAB, TAB_WISHLIST);

        mTabsView.selectTab(selectedTabIndex);
    }

    @Override
    protected void onEngineReady(){

        // The flag is reset here as well as initialised, because it is only ever set to true in
        // onDestroy.
        super.onEngineReady();

        //
        // Ensure all state is reset
        //
        mHasBeenDestroyed = false;

        // Results from the models can come on other threads. Each callback checks
        // mHasBeenDestroyed under the lock before using the activity.
        mProgressListener = new MyPlacesBaseModel.ISearchProgressListener() {
            // Maps a model type to its tab, for example wishlist to 0 and recents to 1. Any other
            // type gives -1, and resultListInitialized ignores it.
            private int getTabPosition( MyPlacesBaseModel sourceModel ){
                int tabPosition = -1;

                switch (sourceModel.getModelType()) {
                    case MODEL_TYPE_WISHLIST:
                        tabPosition = MyPlacesActivity.TAB_WISHLIST;
                        break;
                    case MODEL_TYPE_RECENTS:
                        tabPosition = MyPlacesActivity.TAB_RECENT;
                        break;
                }

                return tabPosition;
            }

            @Override
            public void resultListInitialized(MyPlacesBaseModel sourceModel, MyPlacesPersistenceResults searchResults,
                                              HighlightedItem.HighlightedItemIndex selectedResultIndex){
                // Holding the lock for the whole delivery keeps onDestroy from marking the
                // activity destroyed part way through.
                synchronized (mSynchroniser){
                    if ( !mHasBeenDestroyed ){
                        int tabPosition = getTabPosition(sourceModel);

                        if ( tabPosition >= 0 ) {
                            // A fragment that has not attached yet gives null and the results are
                            // dropped; its setter restarts the search once it attaches.
                            MyPlacesListFragment fragment = getFragment(tabPosition);

                            if (fragment != null) {
                                fragment.initializeResultList(sourceModel, searchResults, selectedResultIndex);
                            }
                        }
                    }
                }
            }

            @Override
            public void searchNeedsRestart(MyPlacesBaseModel sourceModel,
                                           HighlightedItem.HighlightItemIdentifier selectedItem,
                                           PersistenceSearchRunner.ICacheModifier cacheModifier) {
                synchronized (mSynchroniser){
                    if ( !mHasBeenDestroyed ){
                        // The model asked for a restart, so focus is set again with forced restart
                        // and the cache modifier the model supplied.
                        sourceModel.setSearchFocus(selectedItem,
                                MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART, cacheModifier);
                    }
                }
            }

            @Override
            public void searchCompleted(MyPlacesBaseModel sourceModel) {
                //No-Op
            }
        };

        // The container is held by the application and can outlive an earlier instance of this
        // activity that is still tearing it down.
        final MyPlacesModelContainer mpmc = getMainApp().getMyPlacesModelContainer();

        if ( mpmc == null ){
            // No container exists, so a new one is created straight away.
            initContianer();
        }
        else {
            // The MyPlacesModelContainer still exists, so wait for it
            // to be cleared before creating a new one.
            getMainApp().setMyPlacesModelContainerStatusListener(new MainApplication.MyPlacesModelContainerStatusListener() {
                @Override
                public void onContainerCleared() {
                    // The listener removes itself first so it acts only once.
                    getMainApp().setMyPlacesModelContainerStatusListener(null);
                    // This instance may have been destroyed while it waited, and then it must not
                    // create a container.
                    synchronized (mSynchroniser){
                        if ( mHasBeenDestroyed )
                            return;
                    }
                    initContianer();
                }
            });
        }

        //
        // Register for Mapsafe-sync results

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMapsafeSyncReceiver,
                new IntentFilter("com.melvera.SmartGPS.NavigatorService.IntentMapsafeSyncPerformed"));
    }

    /**
     * Builds the container on the UI thread, since it can be reached from the container-cleared
     * callback. It is configured without trips and gets the shared search runner, a new search
     * client, the engine's data store and this activity's listener. Storing it on the application
     * is what lets getModelForTab find it.
     */
    private void initContianer(){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PersistenceSearchRunner persistenceSearchRunner = getMainApp().getPersistenceSearchRunner();

                MyPlacesModelContainer myPlacesModelContainer = new MyPlacesModelContainer(
                        MyPlacesConfiguration.ConfigurationMode.CONFIG_MODE_NO_TRIPS,
                        persistenceSearchRunner,
                        persistenceSearchRunner.createClient(),
                        EngineManager.getEngineManager().getDataStore(),
                        mProgressListener
                );

                // From here on, getModelForTab returns models, as long as the destroying flag is
                // clear.
                getMainApp().setMyPlacesModelContainer(myPlacesModelContainer);
            }
        });
    }

    //
    // public: overridden from Activity
    //

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the visible tab, which onCreate restores through the same key.
        super.onSaveInstanceState(outState);
        outState.putInt(INTENT_EXTRA_ACTIVE_TAB, mTabsView.getCurrentItem());
    }

    @Override
    public void onDestroy () {
        // The flag is set before anything else, so listener callbacks and the sync receiver stop
        // acting on this instance.
        synchronized (mSynchroniser){
            mHasBeenDestroyed = true;
        }

        // Pairs with the registration made in onEngineReady.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMapsafeSyncReceiver);

        // A teardown started by an earlier instance is still running, so there is nothing more to
        // release here.
        if ( getMainApp().isMyPlacesModelContainerDestroying() ){
            super.onDestroy();

            return;
        }

        final MyPlacesModelContainer modelContainer = getMainApp().getMyPlacesModelContainer();

        if ( null != modelContainer ) {
            // Only a finishing activity destroys the models. When it is not finishing, the
            // container stays on the application for the next instance.
            if ( this.isFinishing() ) {
                // There is a valid ModelContainer instance and
                // this Activity is being finished, so kick off an
                // AsyncTask now to destroy the ModelContainer on
                // a background thread.
                synchronized ( mSynchroniser ){

                    // Focus is cleared while the models are still reachable. Once the background
                    // task sets the destroying flag, getModelForTab returns null.
                    MyPlacesBaseModel currentModel = getModelForTab(mTabsView.getCurrentItem());
                    if ( null != currentModel ){
                        currentModel.clearSearchFocus();
                    }

                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Setting the flag first makes getModelForTab and the other guarded
                            // methods treat the container as gone while it is being dismantled.
                            getMainApp().setMyPlacesModelContainerDestroying(true);
                            if ( null != modelContainer ) {
                                PersistenceSearchRunner.SearchClient searchClient =
                                        modelContainer.getInitialModelForConfiguration(null, null).getSharedState().mSearchClient;
                                modelContainer.destroyModels();

                                searchClient.destroy();
                            }
                            // The container reference is cleared before the flag is dropped. A new
                            // instance waiting in onEngineReady therefore never sees a non-null
                            // container that is still mid-teardown.
                            getMainApp().setMyPlacesModelContainer( null );
                            getMainApp().setMyPlacesModelContainerDestroying(false);
                            return null;
                        }
                    };

                    // The task runs on the AsyncTask executor, so onDestroy returns without
                    // waiting for the teardown.
                    task.execute();
                }
            } else {
                // The activity is not finishing, so the models are kept;
                // just detach this activity's progress listener from them.
                synchronized ( mSynchroniser ){
                    // The models survive this activity instance, so both tab models drop this
                    // instance's listener to stop results from reaching a dead activity.
                    getModelForTab(TAB_WISHLIST).setSearchProgressListener( null );
                    getModelForTab(TAB_RECENT).setSearchProgressListener(null);
                }
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {

            case ActivityRequestCode.ADD_SEARCHRESULT_TO_WISHLIST:
                if (resultCode == Activity.RESULT_OK) {
                    // The result carries only an id, defaulting to 0. The location itself is
                    // fetched from the application's reference-countable store.
                    long searchResultIdx = data.getLongExtra(INTENT_EXTRA_SEARCH_RESULT, 0);
                    // The retrieved location is released in the finally block below, even if
                    // addItem throws.
                    Location location = (Location) ((MainApplication) getApplication()).getReferenceCountableDrop().retrieve(searchResultIdx);

                    try {
                        if (null != location)
                            addItem(MyPlacesModelContainer.ModelType.MODEL_TYPE_WISHLIST, location);
                    } finally {
                        if (null != location)
                            location.release();
                    }
                }
                break;

            case ActivityRequestCode.START_NAVIGATION:

                // Navigation to this position was requested,
                // so close this activity as well.

                if ( resultCode == Activity.RESULT_OK ) {
                    // A destination picked from the list started navigation with this code. On
                    // success this screen also reports OK and closes.
                    setResult( Activity.RESULT_OK );
                    finish();
                }

                break;

            default:
                // Codes not handled here, ADD_SEARCHRESULT_TO_PLACES included, go to the base
                // activity.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onResumeFragments() {

        // Runs once fragments are resumed. It reattaches the listener to the visible tab's model
        // and restarts its search so the list reflects changes made while away.
        super.onResumeFragments();

        // During teardown the models must not be touched, so resuming does nothing.
        if ( !getMainApp().isMyPlacesModelContainerDestroying() ) {
            MyPlacesBaseModel currentModel = getModelForTab(mTabsView.getCurrentItem());
            if ( null != currentModel ) {
                currentModel.setSearchProgressListener(mProgressListener);
                startResultsSearchOnTab(mTabsView.getCurrentItem());
            }
        }

    }

    //
    // public fragments:
    //

    public static abstract class MyPlacesListFragment extends ListFragment implements
            MyPlacesPersistenceResults.IRangeWatcher {

        public MyPlacesItemAdapter getMyPlacesItemAdapter() {
            return mMyPlacesItemAdapter;
        }

        /**
         * Set in each subclass constructor. It selects the clear-all message and is passed to the
         * item dialogs so the activity acts on the right model.
         */
        protected MyPlacesModelContainer.ModelType mModelType;

        /**
         * Created in onCreateView and filled by watchedRangeChanged. The delete dialog reads items
         * from it by list position.
         */
        private MyPlacesItemAdapter mMyPlacesItemAdapter;

        /**
         * Shown when the view is created and hidden on the first results that arrive while the
         * fragment is visible.
         */
        private ModalProgressView mProgressView;

        /**
         * Created in onActivityCreated and null before that, which setUserVisibleHint checks for.
         */
        private MapListConnector mMapListConnector;

        public MyPlacesListFragment() {
            super();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            // Inflated without attaching to the container; ListFragment adds the returned view
            // itself.
            View returnView = inflater.inflate(R.layout.fragment_view_myplaces, container, false);

            MainApplication app = (MainApplication)getActivity().getApplication();

            mProgressView = new ModalProgressView((RelativeLayout)returnView, inflater);
            mProgressView.show();

            // Tells the adapter which view in each list row shows the title, the address and the
            // icon.
            Map<BaseNameAndAddressAdapter.FieldName,Integer> fieldMap = new HashMap<BaseNameAndAddressAdapter.FieldName, Integer>();

            fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_TITLE, R.id.title);
            fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ADDRESS, R.id.details);
            fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ICON, R.id.icon);

            mMyPlacesItemAdapter = new MyPlacesItemAdapter(
                    getActivity(),
                    app.getPoiTypeManager(),
                    app.getResourceProvider(),
                    R.layout.view_myplaces_list_item,
                    fieldMap
            );

            setListAdapter(mMyPlacesItemAdapter);

            return returnView;
        }

        /**
         * A visible range of 0 to 0 covers no rows, so the connector shows no icons for this list.
         */
        public void clearMapIcons(){
            mMapListConnector.onVisibleItemsChanged(0,0);
        }

        @Override
        public void onDestroyView(){
            // Results are detached from the adapter and the map icons removed before the view goes
            // away.
            mMyPlacesItemAdapter.changeResults(null);
            clearMapIcons();

            super.onDestroyView();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Do super class work.
            super.onListItemClick(l, v, position, id);

            // Launch an ItemActionDialog
            MyPlacesListFragment.ItemActionDialog dialog = new MyPlacesListFragment.ItemActionDialog();

            // The dialog gets only serialisable values and the fragment's tag, not a reference,
            // because it is rebuilt from its arguments and finds the fragment by tag.
            Bundle args = new Bundle();
            args.putSerializable(MyPlacesListFragment.ItemActionDialog.ARG_MODEL_TYPE, mModelType);
            args.putInt(MyPlacesListFragment.ItemActionDialog.ARG_ITEM_POSITION, position);
            // The pager keeps neighbouring pages alive, so the visibility at click time is
            // captured. The dialog acts only if the clicked list was the visible one.
            args.putBoolean(MyPlacesListFragment.ItemActionDialog.ARG_VISIBLE_HINT, getUserVisibleHint());
            args.putString(MyPlacesListFragment.ItemActionDialog.ARG_FRAGMENT_TAG, getTag());
            dialog.setArguments(args);

            dialog.show(getActivity().getSupportFragmentManager(), null);
        }

        /**
         * These values match the order of the items in ItemActionDialog. For example, picking the
         * second item gives which = 1, which means delete.
         */
        public static final int actionNavigate = 0;
        public static final int actionDelete = 1;
        public static final int actionClose = 2;

        /**
         * Handles a choice from ItemActionDialog. Delete asks for confirmation first, Close does
         * nothing, and navigate is also the fallback for any other value.
         */
        public void onSelectItemAction(int selectedValue, int position, MyPlacesModelContainer.ModelType modelType) {
            switch (selectedValue) {
                case actionDelete:
                    MyPlacesListFragment.DeleteItemConfirmationDialog dialog =
                            MyPlacesListFragment.DeleteItemConfirmationDialog.createInstance(modelType, position, getTag());
                    dialog.show(getActivity().getSupportFragmentManager(), null);
                    break;
                case actionClose:
                    // Nothing to do here.
                    break;
                case actionNavigate:
                default:
                    // search result portion of current results
                    PersistenceSearchResult item = mMyPlacesItemAdapter.getItem(position);
                    if (null != item) {
                        try {
                            // Get the item's location
                            Location searchLocation = item.getLocation();

                            if (null != searchLocation) {
                                // Launch navigator
                                try {
                                    // Started under START_NAVIGATION, so on success
                                    // onActivityResult closes My Places as well.
                                    FlowHandler.startDestinationActivity(
                                        getActivity(),
                                        searchLocation,
                                        ActivityRequestCode.START_NAVIGATION);
                                } finally {
                                    searchLocation.release();
                                }
                            }
                        } finally {
                            item.release();
                        }
                    }
                    break;
            }
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

            // The pager can change the hint before onActivityCreated has created the connector.
            if (mMapListConnector != null){
                mMapListConnector.showVisibleItems(isVisibleToUser);
            }
        }

        /**
         * Confirmation for emptying one list. Its arguments carry the model type and message id,
         * and OK calls clearAllItems on the hosting activity.
         */
        public static class ClearAllItemsDialog extends BaseDialogFragment {
            public static final String ARG_MODEL_TYPE = ".ClearAllItemsDialog.ARG_MODEL_TYPE";
            public static final String ARG_MESSAGE_ID = ".ClearAllItemsDialog.ARG_MESSAGE_ID";

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // The message id is chosen by confirmClearAllItems according to the model type.
                int messageID = getArguments().getInt(ARG_MESSAGE_ID);

                final MyPlacesModelContainer.ModelType modelType = (MyPlacesModelContainer.ModelType)getArguments().getSerializable(ARG_MODEL_TYPE);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.ID_MYPLACES_CLEARALL_TITLE);
                builder.setMessage(messageID);

                builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MyPlacesActivity activity = (MyPlacesActivity)getActivity();
                        activity.clearAllItems(modelType);
                    }
                });
                builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);

                return builder.create();
            }
        }

        /**
         * Picks the confirmation text for this fragment's model type; recents, wishlist and saved
         * trips each have their own message.
         */
        protected void confirmClearAllItems(){
            int messageStringID;

            switch (mModelType) {
                case MODEL_TYPE_RECENTS:
                    messageStringID = R.string.ID_MY_PLACE_RECENT_CLEARALL_CONFIRM_MESSAGE;
                    break;
                case MODEL_TYPE_WISHLIST:
                    messageStringID = R.string.ID_MY_PLACE_WISHLIST_CLEARALL_CONFIRM_MESSAGE;
                    break;
                case MODEL_TYPE_SAVED_TRIPS:
                    messageStringID = R.string.ID_MY_PLACE_TRIPS_CLEARALL_CONFIRM_MESSAGE;
                    break;
                default:
                    messageStringID = -1;
                    break;
            }

            MyPlacesListFragment.ClearAllItemsDialog dialog = new MyPlacesListFragment.ClearAllItemsDialog();

            Bundle args = new Bundle();
            args.putSerializable(MyPlacesListFragment.ClearAllItemsDialog.ARG_MODEL_TYPE, mModelType);
            args.putInt(MyPlacesListFragment.ClearAllItemsDialog.ARG_MESSAGE_ID, messageStringID);
            dialog.setArguments(args);

            dialog.show(getActivity().getSupportFragmentManager(), null);
        }

        /**
         * Offers navigate, delete and close for one list row, then passes the choice back to the
         * fragment found by tag.
         */
        public static class ItemActionDialog extends BaseDialogFragment {
            public static final String ARG_MODEL_TYPE = ".ItemActionDialog.ARG_MODEL_TYPE";
            public static final String ARG_ITEM_POSITION = ".ItemActionDialog.ARG_ITEM_POSITION";
            public static final String ARG_VISIBLE_HINT = ".ItemActionDialog.ARG_VISIBLE_HINT";
            public static final String ARG_FRAGMENT_TAG = ".ItemActionDialog.ARG_FRAGMENT_TAG";

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                final boolean userVisibleHint = getArguments().getBoolean(ARG_VISIBLE_HINT);
                final MyPlacesModelContainer.ModelType modelType = (MyPlacesModelContainer.ModelType)getArguments().getSerializable(ARG_MODEL_TYPE);
                final int position = getArguments().getInt(ARG_ITEM_POSITION);
                final String fragmentTag = getArguments().getString(ARG_FRAGMENT_TAG);

                final MyPlacesActivity activity = (MyPlacesActivity)getActivity();

                // The order of these items defines the which values that the action constants
                // expect.
                CharSequence[] items = {
                    activity.getString(R.string.ID_MYPLACES_NAVIGATE_CONTEXT),
                    activity.getString(R.string.ID_MYPLACES_DELETE_PLACE_CONTEXT),
                    activity.getString(R.string.ID_COMMON_CLOSE_BUTTON)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder( activity );

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // A click from a list that was off screen when the row was tapped is
                        // ignored.
                        if (userVisibleHint) {

                            FragmentManager fm = activity.getSupportFragmentManager();

                            // The fragment is looked up by tag, so this still reaches it after the
                            // activity has been recreated.
                            MyPlacesActivity.MyPlacesListFragment fragment =
                                    (MyPlacesListFragment)fm.findFragmentByTag(fragmentTag);

                            fragment.onSelectItemAction(which, position, modelType);
                        }
                    }
                });

                return builder.create();
            }
        }

        /**
         * Asks before deleting one row, then removes the item at the stored position from the
         * model's safe.
         */
        public static class DeleteItemConfirmationDialog extends BaseDialogFragment {
            public static final String ARG_MODEL_TYPE = ".DeleteItemConfirmationDialog.ARG_MODEL_TYPE";
            public static final String ARG_ITEM_POSITION = ".DeleteItemConfirmationDialog.ARG_ITEM_POSITION";
            public static final String ARG_FRAGMENT_TAG = ".DeleteItemConfirmationDialog.ARG_FRAGMENT_TAG";

            /**
             * Packs the model type, row position and fragment tag into arguments, so the dialog
             * can be rebuilt after recreation.
             */
            public static DeleteItemConfirmationDialog createInstance(
                    MyPlacesModelContainer.ModelType modelType, int position, String fragmentTag) {

                MyPlacesActivity.MyPlacesListFragment.DeleteItemConfirmationDialog instance =
                        new MyPlacesActivity.MyPlacesListFragment.DeleteItemConfirmationDialog();

                Bundle bundle = new Bundle();
                bundle.putSerializable(ARG_MODEL_TYPE, modelType);
                bundle.putInt(ARG_ITEM_POSITION, position);
                bundle.putString(ARG_FRAGMENT_TAG, fragmentTag);

                instance.setArguments(bundle);
                return instance;
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                final MyPlacesModelContainer.ModelType modelType =
                        (MyPlacesModelContainer.ModelType)getArguments().getSerializable(ARG_MODEL_TYPE);
                final int position = getArguments().getInt(ARG_ITEM_POSITION);
                final String fragmentTag = getArguments().getString(ARG_FRAGMENT_TAG);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(R.string.ID_MYPLACES_DELETE_ITEM_TITLE);

                builder.setPositiveButton(
                        R.string.ID_COMMON_OKAY_BUTTON,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                FragmentManager fm = getActivity().getSupportFragmentManager();

                                MyPlacesListFragment fragment =
                                        (MyPlacesListFragment)fm.findFragmentByTag(fragmentTag);

                                // The result is released in finally once deleteItem returns;
                                // deleteItem retains its own reference for the deferred removal.
                                PersistenceSearchResult result = fragment.getMyPlacesItemAdapter().getItem(position);

                                try {
                                    MyPlacesActivity activity = (MyPlacesActivity) getActivity();
                                    activity.deleteItem( modelType, result );
                                }
                                finally {
                                    result.release();
                                }
                            }
                        }
                );

                builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);

                return builder.create();
            }
        }

        /**
         * Watches the whole result set, from 0 to the result count, with this fragment as the
         * watcher. A true return means the rows are already available, so the update is delivered
         * at once instead of waiting for a callback.
         */
        public void initializeResultList( MyPlacesBaseModel sourceModel,
                                          MyPlacesPersistenceResults searchResults,
                                          HighlightedItem.HighlightedItemIndex selectedResultIndex) {

            // Set the watched range of the PersistenceSearchResults to be the whole result set.
            if ( searchResults.setWatchedRange(0, searchResults.getResultCount(), this) ){
                // On returning true, the search results were available synchronously, so
                // call "watchedRangedChanged" to indicate that.
                watchedRangeChanged(searchResults);
            }
        }

        /**
         * Called synchronously from initializeResultList or later by the results object when the
         * watched rows change.
         */
        @Override
        public void watchedRangeChanged( final MyPlacesPersistenceResults persistenceResults ){
            // Show results on the UI thread, as this callback may arrive on a background thread.
            Activity cur_activity = getActivity();

            // A fragment detached from its activity has no UI thread to post to, so the update is
            // dropped.
            if (null != cur_activity) {
                cur_activity.runOnUiThread(new Runnable() {
                    public void run() {
                        getMyPlacesItemAdapter().changeResults(persistenceResults);

                        // The adapter always takes the new results. The progress view is hidden
                        // and the map icons are shown only while the fragment is visible.
                        if (isVisible()){
                            mProgressView.hide();

                            mMapListConnector.showVisibleItems(true);
                        }
                    }
                });
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {

            super.onActivityCreated(savedInstanceState);

            // Ties the list's visible rows to icons on the split map. The provider below turns a
            // list position into an icon.
            mMapListConnector = new MapListConnector(
                    ((MyPlacesActivity)getActivity()).getMapController(),
                    new MapIconProvider() {
                        @Override
                        public MapIcon getIcon(int position) {
                            // Positions outside the list, for example -1 or the list count, give
                            // no icon.
                            if (position < 0 || position >= getListView().getCount()) {
                                return null;
                            }

                            // The row's data and its location are each released in finally blocks
                            // after the icon is built.
                            PersistenceSearchResult data = (PersistenceSearchResult) getListView().getItemAtPosition(position);

                            if (data != null) {
                                try {
                                    Location location = data.getLocation();

                                    if (location != null) {
                                        try {
                                            // The icon uses the location's position and an icon
                                            // type chosen by the adapter for this result.
                                            return new MapIcon(
                                                    location.getPosition(),
                                                    getMyPlacesItemAdapter().getMapIconType(data),
                                                    -1);
                                        } finally {
                                            location.release();
                                        }
                                    }
                                } finally {
                                    data.release();
                                }
                            }

                            return null;
                        }
                    },
                    getListView(),
                    true
            );

        }
    }

    /**
     * Wishlist page. It differs from the base only in its model type and in registering itself
     * with the activity.
     */
    public static class MyPlacesWishListFragment extends MyPlacesListFragment {

        public MyPlacesWishListFragment(){
            super();

            // Set in the constructor, so the type is in place before any lifecycle method runs.
            mModelType = MyPlacesModelContainer.ModelType.MODEL_TYPE_WISHLIST;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // Tell the activity which fragment this is
            MyPlacesActivity myPlacesActivity = (MyPlacesActivity)activity;
            // Registration lets result callbacks reach this fragment, and it restarts the search
            // if the wishlist tab is showing.
            myPlacesActivity.setWishlistFragment(this);
        }
    }

    public static class MyPlacesRecentsFragment extends MyPlacesListFragment {

        public MyPlacesRecentsFragment(){
            super();

            mModelType = MyPlacesModelContainer.ModelType.MODEL_TYPE_RECENTS;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // Tell the activity which fragment this is
            MyPlacesActivity myPlacesActivity = (MyPlacesActivity)activity;
            // Registration lets result callbacks reach this fragment, and it restarts the search
            // if the recents tab is showing.
            myPlacesActivity.setRecentsFragment(this);
        }
    }


    //
    // public methods:
    //

    public static String getSafeName( MyPlacesModelContainer.ModelType modelType){

        // Maps a model type to the safe folder used by addItem, deleteItem and clearAllItems. For
        // example, the wishlist maps to "Temporary". Any type not listed, saved trips included,
        // maps to "RecentlySelected", the same folder as recents.
        String safeName;

        switch (modelType) {
            case MODEL_TYPE_CONTACTS:
                safeName = "Contacts";
                break;
            case MODEL_TYPE_WISHLIST:
                safeName = "Temporary";
                break;
            case MODEL_TYPE_RECENTS:
                safeName = "RecentlySelected";
                break;
            default:
                safeName = "RecentlySelected";
                break;
        }

        return safeName;
    }

    //
    // protected: overridden from base activity
    //

    @Override
    protected void setPurchaseNotificationViewVisibility(boolean isVisible) {
        // The notification view may be absent from the layout, in which case nothing happens.
        View purchaseNotificationView = findViewById(R.id.purchase_notification);
        if (purchaseNotificationView != null) {
            purchaseNotificationView.setVisibility(isVisible ? View.VISIBLE : View.GONE);

            // Prevent anything under the notification from having a click registered
            if ( isVisible ) {
                // An empty click listener makes the notification consume taps so they do not reach
                // views beneath it.
                purchaseNotificationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No-Op
                    }
                });
            }
        }
    }

    //
    // private methods:
    //

    private void startResultsSearchOnTab( int tabIndex ) {

        // Does nothing while there is no model, that is, before the container exists or during
        // teardown.
        MyPlacesBaseModel model = getModelForTab(tabIndex);

        if ( model != null ) {
            // Position of newly-selected/created Place may have changed, so
            // re-start search;
            model.setSearchFocus(null,
                    MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET,
                    PersistenceSearchRunner.getCacheFlushModifier(null));
        }
    }

    /**
     * Returns null when the application is missing, the container is being destroyed or is not
     * created yet, or the index is neither TAB_WISHLIST nor TAB_RECENT.
     */
    private MyPlacesBaseModel getModelForTab( int tabIndex ){

        MyPlacesBaseModel model = null;

        MainApplication mainApplication = getMainApp();

        if ( null != mainApplication && !mainApplication.isMyPlacesModelContainerDestroying() ) {
            MyPlacesModelContainer myPlacesModelContainer = mainApplication.getMyPlacesModelContainer();

            if (null != myPlacesModelContainer) {
                switch (tabIndex) {
                    case TAB_WISHLIST:
                        model = myPlacesModelContainer.getModelForType(MyPlacesModelContainer.ModelType.MODEL_TYPE_WISHLIST);
                        break;
                    case TAB_RECENT:
                        model = myPlacesModelContainer.getModelForType(MyPlacesModelContainer.ModelType.MODEL_TYPE_RECENTS);
                        break;
                }
            }
        }

        return model;
    }

    /**
     * Saves the location in the safe folder for the given type, using the location's first
     * "provider" value and no notification request. It then forces the model to restart its search
     * with a flushed cache so the new place appears.
     */
    private void addItem( MyPlacesModelContainer.ModelType modelType, Location location ){

        // Add the location to the specified safe.
        getMainApp().savePlace(
                getSafeName(modelType), // Folder
                location, // Location delegate
                DataStore.getDefaultSearchResultType(location), // searchResultType
                location.valueForKeyAtIndex("provider", 0), // provider
                null); // no NOTIFICATION REQUEST

        // If the model still exists, then signal that a change has been made.
        if ( !getMainApp().isMyPlacesModelContainerDestroying() ) {
            MyPlacesBaseModel model = getMainApp().getMyPlacesModelContainer().getModelForType(modelType);

            model.setSearchFocus(null,
                    MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART,
                    PersistenceSearchRunner.getCacheFlushModifier(null));
        }
    }

    private void deleteItem( final MyPlacesModelContainer.ModelType modelType, final PersistenceSearchResult searchResult ){

        if ( !getMainApp().isMyPlacesModelContainerDestroying() && getMainApp().getMyPlacesModelContainer() != null ) {

            // The removal runs later on the search client, after the caller has released its
            // reference. This retain keeps the result alive until the modifier's finally block
            // releases it.
            searchResult.retain();

            MyPlacesBaseModel model = getMainApp().getMyPlacesModelContainer().getModelForType(modelType);

            // The modifier is queued on the model's search client rather than run here. It removes
            // the result from the type's safe inside a data store transaction, accepts the
            // transaction, and always ends it.
            model.getSharedState().mSearchClient.enqueueCacheModifier(new PersistenceSearchRunner.ICacheModifier() {
                @Override
                public void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor) {
                    try {
                        DataStore dataStore = EngineManager.getEngineManager().getDataStore();

                        DataStore.Transaction transaction = dataStore.beginTransaction();
                        try {
                            searchResult.removeFromSafe(transaction, getSafeName(modelType));
                            transaction.accept();
                        } finally {
                            transaction.endTransaction();
                        }
                    } finally {
                        searchResult.release();
                    }
                }
            });

            // The forced restart with a flushed cache makes the list drop the deleted row.
            model.setSearchFocus(null,
                    MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART,
                    PersistenceSearchRunner.getCacheFlushModifier(null));
        }
    }

    /**
     * Empties the whole safe for the type, under the same conditions as deleteItem, then restarts
     * that model's search.
     */
    private void clearAllItems( final MyPlacesModelContainer.ModelType modelType ){

        if ( !getMainApp().isMyPlacesModelContainerDestroying() && getMainApp().getMyPlacesModelContainer() != null ) {

            MyPlacesBaseModel model = getMainApp().getMyPlacesModelContainer().getModelForType(modelType);

            model.getSharedState().mSearchClient.enqueueCacheModifier(new PersistenceSearchRunner.ICacheModifier() {
                @Override
                public void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor) {
                    DataStore dataStore = EngineManager.getEngineManager().getDataStore();

                    DataStore.Transaction transaction = dataStore.beginTransaction();
                    try {
                        // The clear happens inside a transaction that is accepted only if
                        // clearSafe returns, and it is always ended.
                        dataStore.clearSafe(transaction, getSafeName(modelType));

                        transaction.accept();
                    } finally {
                        transaction.endTransaction();
                    }
                }
            });

            model.setSearchFocus(null,
                    MyPlacesBaseModel.SearchFocusStyle.FOCUS_SET_FORCE_RESTART,
                    PersistenceSearchRunner.getCacheFlushModifier(null));
        }
    }

    private MyPlacesListFragment getFragment(int tabIndex){

        MyPlacesListFragment fragment = null;

        // The tab index is used as a FragmentType ordinal, so tab 0 must be the wishlist fragment
        // type and tab 1 the recents one.
        TabsPagerAdapter.FragmentType selectedFragment = TabsPagerAdapter.FragmentType.values()[tabIndex];
        switch (selectedFragment){
            case RECENTS_FRAGMENT:
                fragment = mRecentsFragment;
                break;
            case WISHLIST_FRAGMENT:
                fragment = mWishListFragment;
                break;
            default:
                Assert.fail();
        }

        return fragment;
    }

    /**
     * On a sync broadcast, restarts the search on the current tab so the lists show synced places.
     * Nothing happens once the activity is destroyed.
     */
    private final BroadcastReceiver mMapsafeSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (mSynchroniser){
                if ( !mHasBeenDestroyed ) {

                    Logger.v(TAG, "Mapsafe sync update, refresh results");

                    startResultsSearchOnTab(mViewPager.getCurrentItem());
                }
            }
        }
    };

    //
    // public static constants
    //

    public final static int TAB_WISHLIST = 0;
    /**
     * These values are pager positions, tab ids and FragmentType ordinals at once, so changing one
     * requires changing all three.
     */
    public final static int TAB_RECENT = 1;

}
