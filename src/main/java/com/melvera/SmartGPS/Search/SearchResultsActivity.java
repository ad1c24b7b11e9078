package com.melvera.SmartGPS.Search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.ActionMenuFragment;
import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Search.SearchHub.IKeywordSearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchHub;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.TwoColourListView;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;

public class SearchResultsActivity extends BaseActivityWithEngine
                                    implements ActionMenuFragment.ActionMenuListener {

    // for choosing the destination
    protected static final int REQUEST_CODE_LOCATION = 0;

    private static final String TAG = "SearchResultsActivity";

    public static final String INTENT_EXTRA_SEARCH_KEYWORD =
            "SearchResultsActivity.keywordToSearchFor";
    public static final String INTENT_EXTRA_SEARCH_CATEGORY =
            "SearchResultsActivity.categoryToSearchFor";

    // Key for the bundle
    private static final String BUNDLE_SORTER =
            "SearchResultsActivity.Sorter";

    private static final String BUNDLE_FILTER =
            "SearchResultsActivity.Filter";

    private static final String BUNDLE_RESULTS =
            "SearchResultsActivity.ResultList";

    private static final String BUNDLE_PRESERVE_RESULTS =
            "SearchResultsActivity.PreserveResults";

    /**
     * Lower keyword match rank sorts first: ranks 2 and 5 give 2 - 5 = -3, so the rank-2 result
     * comes first.
     */
    private static final Sorter mSorterByRank = new Sorter() {
        @Override
        public int compare(ISearchResult lhs, ISearchResult rhs) {
            return (int) (lhs.getKeywordMatchRank() - rhs.getKeywordMatchRank());
        }

        @Override
        public SortMode getMode() {
            return SortMode.RANK;
        }
    };

    private static final Sorter mSorterByDistance = new Sorter() {
        @Override
        public int compare(ISearchResult lhs, ISearchResult rhs) {
            // Nearer results come first: distances 300 and 1200 give -900, so the 300 result
            // leads.
            return lhs.getDistanceFromOrigin() - rhs.getDistanceFromOrigin();
        }

        @Override
        public SortMode getMode() {
            return SortMode.DISTANCE;
        }
    };

    private static final Sorter mSorterByRating = new Sorter() {
        private float getRating(ISearchResult match) {
            // Results whose "rating" is missing or doesn't parse as a float keep -1, so they sort
            // below any parsed rating above -1.
            float ratingValue = -1.f;
            try {
                ratingValue = Float.parseFloat(match.valueForKeyAtIndex("rating", 0));
            } catch (Exception e) {
                // Rating value stays the lowest
            }
            return ratingValue;
        }
    
        @Override
        public int compare(ISearchResult lhs, ISearchResult rhs) {
            float leftRating = getRating(lhs);
            float rightRating = getRating(rhs);
            
            int returnValue = 0;
            // The comparison is reversed to give descending order: ratings 4.5 and 3.0 put 4.5
            // first. Equal ratings, including two unrated results, compare as 0.
            if(leftRating < rightRating) {
                returnValue = 1; // The best is on the top
            } else if (leftRating > rightRating) {
                returnValue = -1;
            } else {
                returnValue = 0;
            }
            return returnValue;
        }
        
        @Override
        public SortMode getMode() {
            return SortMode.RATING;
        }
    };

    /**
     * This is the exact complement of mFilterPlaces, so every result passes exactly one of the two
     * filters.
     */
    private static final Filter mFilterAddresses = new Filter() {
        @Override
        public boolean include(ISearchResult item) {
            SearchResultType type = item.getType();
            return type != SearchResultType.SEARCH_RESULT_POI &&
                    type != SearchResultType.SEARCH_RESULT_POI_CATEGORY;
        }

        @Override
        public FilterMode getMode() {
            return FilterMode.ADDRESSES;
        }
    };

    private static final Filter mFilterPlaces = new Filter() {
        @Override
        public boolean include(ISearchResult item) {
            SearchResultType type = item.getType();
            return type == SearchResultType.SEARCH_RESULT_POI ||
                    type == SearchResultType.SEARCH_RESULT_POI_CATEGORY;
        }

        @Override
        public FilterMode getMode() {
            return FilterMode.PLACES;
        }
    };

    /**
     * Adapter use to display the search results
     */
    private SearchResultWithProviderIconAdapter mSearchResultAdapter;

    /**
     * Wrap the SearchResult adapter to add a row in the list view showing the progress of the search
     */
    private ProgressAdapterWrapper mProgressAdapterWrapper;

    private TwoColourListView mResultsListView;

    /**
     * Connection used to run the keyword search and receive its results.
     */
    private SearchConnection mSearchConnection;

    /**
     * Interface to CloudMade keyword search
     */
    private IKeywordSearchConnection mKeywordSearchConnection;
    
    /**
     * Keyword for the search
     */
    private String mCurrentKeyword;
    
    private int mFilterAllButtonId;
    private int mFilterAddressButtonId;
    private int mFilterPlacesButtonId;

    /**
     * Category to search for, can be null
     */
    private SearchResult mCategory;

    /**
     * Called as soon as the SearchConnection has data
     */
    private final SearchConnection.ISearchResultListener mSearchResultListener =
            new SearchConnection.ISearchResultListener() {
        // Each call replaces the whole list in the adapter, so partial results are shown while the
        // search is still running.
        @Override
        public void onResultsReady(SearchProgress progress,
                                   float distance,
                                   SearchResultList searchResults) {
            // Update the adapter
            mProgressAdapterWrapper.setProgress(progress);
            mProgressAdapterWrapper.setDistance(distance);
            mSearchResultAdapter.changeSearchResultList(searchResults);
        }
    };

    /**
     * Listener of the list view, to handle when the user click on a address
     */
    private AdapterView.OnItemClickListener mListViewListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Selected item from the list
                    ISearchResult result = (ISearchResult) mProgressAdapterWrapper.getItem(position);
                    // The location to start the destination screen with
                    try {
                        // The nested finally blocks release the location and the result even if
                        // starting the destination screen throws. Both are released as soon as the
                        // call returns, so the destination screen must take what it needs during
                        // the call.
                        Location location = result.getLocation();
						// Start the destination activity
						try {
							FlowHandler.startDestinationActivity(SearchResultsActivity.this, location, REQUEST_CODE_LOCATION);
						} finally {
							location.release();
						}
					} finally {
						result.release();
					}
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // prepare saving the category for configuration changes
        addObjectSaver("mCategory", new ObjectSaver.Client<SearchResult>() {
            @Override
            public SearchResult provideFallbackObject() {

                // if we were started with an extra for the category, return it from the drop box
                if (getIntent().hasExtra(INTENT_EXTRA_SEARCH_CATEGORY)) {
                    // The category extra is a long id into the reference-countable drop, not the
                    // object itself.
                    return (SearchResult) getMainApp()
                            .getReferenceCountableDrop()
                            .retrieve(getIntent().getLongExtra(INTENT_EXTRA_SEARCH_CATEGORY, 0));
                }

                return null;
            }

            @Override
            public void onObjectDetermined(SearchResult object) {
                mCategory = object;
                // This retain is balanced by the release in onDestroy.
                mCategory.retain();
            }
        });

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_search_results);

        // Create the inner adapter to link search result data to their representation
        Map<BaseNameAndAddressAdapter.FieldName, Integer> nameAndAddressFieldMap = new HashMap<>();
        nameAndAddressFieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_TITLE, R.id.title);
        nameAndAddressFieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_DISTANCE, R.id.distance);
        nameAndAddressFieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ADDRESS, R.id.details);
        nameAndAddressFieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_YELP_PROVIDER_ICON, R.id.searchresultitem_yelpIcon);
        nameAndAddressFieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_SQUARES_PROVIDER_ICON, R.id.searchresultitem_foursquareIcon);
        nameAndAddressFieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_MENUMANIA_PROVIDER_ICON, R.id.searchresultitem_menumaniaIcon);
        nameAndAddressFieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ICON, R.id.icon);
        mSearchResultAdapter = new SearchResultWithProviderIconAdapter(this,
                getMainApp().getPoiTypeManager(),
                getMainApp().getResourceProvider(),
                R.layout.view_search_list_item,
                nameAndAddressFieldMap);

        // Wrap the inner adapter to show the progress
        mProgressAdapterWrapper = new ProgressAdapterWrapper(SearchResultsActivity.this,
                mSearchResultAdapter,
                R.layout.view_search_list_item,
                R.id.title);

        // Configure the listview
        mResultsListView = (TwoColourListView) findViewById(R.id.resultsListView);
        mResultsListView.setAdapter(mProgressAdapterWrapper);
        mResultsListView.setOnItemClickListener(mListViewListener);

        // configure the view that gets shown in place of the list when no results are found
        View emptyListView = findViewById(R.id.emptySearchResultsList);
        // The list view switches this view's visibility once it is set as the empty view.
        emptyListView.setVisibility(View.VISIBLE);
        mResultsListView.setEmptyView(emptyListView);

        // Configure the up and down button visible for bosch car
        ImageButton mButtonUp = (ImageButton)findViewById(R.id.buttonUp);
        ImageButton mButtonDown = (ImageButton) findViewById(R.id.buttonDown);

        // Manage the moving at the click of the button
        mButtonDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = mResultsListView.getFirstVisiblePosition();
                // Scrolls down one row only while the last row is not yet visible. With 10 rows
                // and row 9 already visible, 9 + 1 < 10 fails and nothing moves.
                if (mResultsListView.getLastVisiblePosition() + 1 < mResultsListView.getCount()){
                    mResultsListView.setSelection(index + 1);
                }
            }
        });
        mButtonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = mResultsListView.getFirstVisiblePosition();
                // Stops at the first row, so the selection never goes below 0.
                if (index > 0){
                    mResultsListView.setSelection(index - 1);
                }
            }
        });

        // Manage the visibility of the buttons depending or not if we use car bosch
        if (!MySpinServerSDK.sharedInstance().isConnected()){
            mButtonUp.setVisibility(View.GONE);
            mButtonDown.setVisibility(View.GONE);
        }

        // create the buttons on the controlbar
        populateControls();

        // Read the keyword to search for from the intent
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            mCurrentKeyword = intentExtras.getString(INTENT_EXTRA_SEARCH_KEYWORD);
        }
        // A missing keyword doesn't stop the activity; the search runs with an empty string.
        if (mCurrentKeyword == null) {
            Logger.e(TAG, "No keyword search received when creating the activity. Finishing the activity.");
            mCurrentKeyword = new String("");
        }

        if (savedInstanceState != null) {

            // get the controlbar each time we get a new bundle, because we get
            // created from fresh layout when coming from a bundle passed to onCreate
            ControlBar controlBar = (ControlBar) findViewById(R.id.bottomControlBar);

            // Restore the state of the list
            int sorterOrdinal = savedInstanceState.getInt(BUNDLE_SORTER);
            if (sorterOrdinal == SortMode.RANK.ordinal()) {
                mSearchResultAdapter.setSorter(mSorterByRank);
            } else if (sorterOrdinal == SortMode.DISTANCE.ordinal()) {
                mSearchResultAdapter.setSorter(mSorterByDistance);
            } else if (sorterOrdinal == SortMode.RATING.ordinal()) {
                mSearchResultAdapter.setSorter(mSorterByRating);
            }

            // figure out the correct alignment of our radio buttons
            ControlBar.Alignment alignment = getResources().getConfiguration().orientation ==
                                        Configuration.ORIENTATION_LANDSCAPE ?
                                            ControlBar.Alignment.CENTRE : ControlBar.Alignment.RIGHT;

            // Restore the state of the list
            int filterOrdinal = savedInstanceState.getInt(BUNDLE_FILTER);
            // The radio button is checked along with the filter so the control bar matches the
            // restored list. A missing key gives 0 (ALL), which leaves the default.
            if (filterOrdinal == FilterMode.ADDRESSES.ordinal()) {
                controlBar.setCheckedRadioAction(mFilterAddressButtonId, alignment);
                mSearchResultAdapter.setFilter(mFilterAddresses);
            } else if (filterOrdinal == FilterMode.PLACES.ordinal()) {
                controlBar.setCheckedRadioAction(mFilterPlacesButtonId, alignment);
                mSearchResultAdapter.setFilter(mFilterPlaces);
            }

            // Restore the results if needed
            if (savedInstanceState.getBoolean(BUNDLE_PRESERVE_RESULTS)) {
                // 0 means no list was stored, because the adapter had none when the state was
                // saved.
                long saveId = savedInstanceState.getLong(BUNDLE_RESULTS);
                if (saveId != 0) {
                    ISearchResultList results = (ISearchResultList)
                            getMainApp().getReferenceCountableDrop().retrieve(saveId);
                    try {
                        mSearchResultAdapter.changeSearchResultList(results);
                        // Marking progress completed makes startSearch skip a new search, so the
                        // restored list is not replaced.
                        mProgressAdapterWrapper.setProgress(SearchProgress.SearchProgressCompleted);
                    } finally {
                        if (results != null) {
                            // Balances the reference handed back by retrieve.
                            results.release();
                        }
                    }
                }
            }
        }
    }

    private void populateControls() {
        ControlBar controlBar = (ControlBar) findViewById(R.id.topControlBar);
        // close button on the right
        controlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON),
                ControlBar.Alignment.RIGHT,
                FlowHandler.getCloseButtonListener(this));
        // title is centered
        controlBar.setTitle(getString(R.string.ID_SEARCH_RESULTS_TITLE));

        // pop-up menu button on the left
        controlBar = (ControlBar) findViewById(R.id.bottomControlBar);
        controlBar.addAction(getString(R.string.ID_SEARCH_SORT_BUTTON),
                ControlBar.Alignment.LEFT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionMenuFragment.show(getSupportFragmentManager(), R.id.rootLayout,
                                null, false);
                    }
                });

        // if we are using landscape mode, center the radio buttons instead of aligning them right
        boolean isLandscapeMode = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;

        // in landscape mode, use a larger divisor for the radio button size
        if (isLandscapeMode) {
            // Landscape uses 6 and portrait uses 4 as the divisor for radio button size.
            controlBar.setRadioActionSizeDivisor(6);
        } else {
            controlBar.setRadioActionSizeDivisor(4);
        }

        // only add category radio buttons if we are not searching for a category
        if (mCategory == null) {

            ControlBar.Alignment radioAlignment = isLandscapeMode ? ControlBar.Alignment.CENTRE : ControlBar.Alignment.RIGHT;

            // add the "All" radio button and set if to checked
            mFilterAllButtonId = controlBar.addRadioAction(
                    getString(R.string.ID_SEARCH_ALL_BUTTON),
                    radioAlignment,
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // A null filter shows every result.
                            mSearchResultAdapter.setFilter(null);
                        }
                    });

            // add the "addresses" filter button
            mFilterAddressButtonId = controlBar.addRadioAction(
                    getString(R.string.ID_SEARCH_ADDRESS_BUTTON),
                    radioAlignment,
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            mSearchResultAdapter.setFilter(mFilterAddresses);
                        }
                    });

            // add the "places" filter button
            mFilterPlacesButtonId = controlBar.addRadioAction(
                    getString(R.string.ID_SEARCH_PLACES_BUTTON),
                    radioAlignment,
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            mSearchResultAdapter.setFilter(mFilterPlaces);
                        }
                    });

            // set the all button to be checked by default
            controlBar.setCheckedRadioAction(mFilterAllButtonId, radioAlignment);
        }
    }

    @Override
    protected void onDestroy() {

        // Balances the retain in onObjectDetermined.
        if (mCategory != null) {
            mCategory.release();
            mCategory = null;
        }

        // Unsubscribe the list observer
        mSearchResultAdapter.changeSearchResultList(null);
        // startSearch sets both connection fields together, or clears mSearchConnection when the
        // keyword connection is null. So mKeywordSearchConnection is non-null here.
        if (mSearchConnection != null) {
            mKeywordSearchConnection.unsubscribeFromResults(mSearchResultListener);
            mSearchConnection.closeConnection();
        }

        super.onDestroy();
    }

    @Override
    protected void onEngineReady() {

        super.onEngineReady();

        // Start the search once CloudMade has finished its initialisation
        EngineManager.getEngineManager().registerCloudMadeInitListener(
            new EngineManager.CloudMadeInitialisationListener() {

                @Override
                public void onCloudMadeValidationStarted() {
                    // ignore
                }

                @Override
                public void onCloudMadeInitialisationComplete() {
                    // startSearch touches the adapters and views, so it is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startSearch();
                        }
                    });
                }
            },
                true
        );
    }

    /**
     * When selecting destination, finish the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: request code:" + requestCode + ", result code:" + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                // Destination user has selected
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the current sorter and filter to the bundle
        Sorter sorter = (Sorter) mSearchResultAdapter.getSorter();
        if (sorter != null) {
            outState.putInt(BUNDLE_SORTER, sorter.getMode().ordinal());
        }
        Filter filter = (Filter) mSearchResultAdapter.getFilter();
        if (filter != null) {
            outState.putInt(BUNDLE_FILTER, filter.getMode().ordinal());
        }

        // Save results, there is no point in saving results while we are still loading
        // The completed results are placed in a drop box
        if (mProgressAdapterWrapper.getProgress() == SearchProgress.SearchProgressCompleted) {

            ISearchResultList results = mSearchResultAdapter.getSearchResultList();

            if (results != null) {
                try {
                    // Only the id goes into the bundle; the drop holds the list until onCreate
                    // retrieves it. The local reference is released once the drop has it.
                    long dropID =
                            getMainApp().getReferenceCountableDrop().store(results);
                    outState.putLong(BUNDLE_RESULTS, dropID);

                } finally {
                    results.release();
                }
            }

            // Set even when no list was stored. onCreate then sees an id of 0 and restores
            // nothing.
            outState.putBoolean(BUNDLE_PRESERVE_RESULTS, true);
        }
    }

    private void startSearch() {

        // Skipped when onCreate restored a completed list.
        if (mProgressAdapterWrapper.getProgress() != SearchProgress.SearchProgressCompleted) {

            // Use the SearchHub to create the keyword search connection
            mSearchConnection = SearchHub.getSharedInstance().createKeywordConnection(
                    EngineManager.getEngineManager().getEngine());

            // Search can now connect
            mSearchConnection.openConnection();

            // Set up connection to engine
            mKeywordSearchConnection = mSearchConnection.getKeywordSearchConnection();
            // The connection is closed and cleared so onDestroy does not unsubscribe through a
            // null keyword connection.
            if (mKeywordSearchConnection == null) {
                // Unexpectedly the connection object is null, this is unexpected
                mSearchConnection.closeConnection();
                mSearchConnection = null;
                finish();

            } else {

                // Observe the result ones available
                mKeywordSearchConnection.subscribeToResults(mSearchResultListener);

                // Enqueue the search using the current keyword.
                GPSLocation location = null;
                try {
                    // This resource flag decides whether results are limited to the country of the
                    // current position.
                    boolean restrictToCountryOfOrigin = getApplicationContext().getResources()
                            .getBoolean(R.bool.KEYWORD_SEARCH_RESTRICT_RESULTS_TO_ORIGIN_COUNTRY);
                    location = EngineManager.getEngineManager().getEngine()
                            .getLocationProvider().getLocation();
                    mKeywordSearchConnection.enqueueSearch(
                            mCurrentKeyword,
                            location.getPosition(),
                            mCategory,
                            restrictToCountryOfOrigin);
                } finally {
                    location.release();
                }
            }
        }
    }

    /**
     * Create the menu depending on the used filter
     */
    @Override
    public void onCreateActionMenu(final ActionMenuFragment menu) {
        menu.getControlBar().addAction(
                getString(R.string.ID_SEARCH_SORT_BUTTON),
                ControlBar.Alignment.LEFT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                    }
                });

        menu.addItem(R.string.ID_SEARCH_SORT_MATCH, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSearchResultAdapter.setSorter(mSorterByRank);
            }
        });

        menu.addItem(R.string.ID_SEARCH_SORT_DISTANCE, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSearchResultAdapter.setSorter(mSorterByDistance);
            }
        });

        // The rating sort is offered only when the Addresses filter is not active.
        if (mSearchResultAdapter.getFilter() != mFilterAddresses) {
            menu.addItem(R.string.ID_SEARCH_SORT_RATING, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSearchResultAdapter.setSorter(mSorterByRating);
                }
            });
        }
    }

    /**
     * The base filter passes everything and reports ALL. The subclasses above override both
     * methods, and getMode is what gets saved in the bundle.
     */
    private static class Filter implements SearchResultAdapter.SearchResultFilter {

        @Override
        public boolean include(ISearchResult item) {
            return true;
        }

        public FilterMode getMode() {
            return FilterMode.ALL;
        }
    }

    /**
     * The base sorter leaves the order as it is and reports UNSORTED.
     */
    private static class Sorter implements SearchResultAdapter.SearchResultSort {

        @Override
        public int compare(ISearchResult lhs, ISearchResult rhs) {
            return 0;
        }

        public SortMode getMode() {
            return SortMode.UNSORTED;
        }
    }

    /**
     * Ordinals are saved in the bundle. ALL must stay at 0 so a missing key restores no filter.
     */
    private enum FilterMode {
        ALL,
        ADDRESSES,
        PLACES,
    }

    /**
     * Ordinals are saved in the bundle. UNSORTED must stay at 0 so a missing key restores no
     * sorter.
     */
    private enum SortMode {
        UNSORTED,
        RANK,
        DISTANCE,
        RATING,
    }
}
