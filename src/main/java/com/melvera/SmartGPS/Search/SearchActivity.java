/*
 * Shows a searchable list of POI categories and hands the chosen keyword, and optionally a
 * category, to a results screen. After the engine is ready, onEngineReady opens a search
 * connection and subscribes a listener. It builds a sorted category adapter, optionally wrapped
 * with an extra My Places row, and enables category-only searches; the listener fills the adapter
 * and hides the loading spinner. The start button, the keyboard search action and a category tap
 * all go through startSearch, which records a search event and launches the results activity. An
 * OK result from there is passed back to this activity's caller, and onDestroy unsubscribes and
 * closes the connection only if it is still held.
 */
package com.melvera.SmartGPS.Search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.ModalProgressView;
import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;
import com.melvera.SmartGPS.POITypeManager;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Search.SearchHub.IPOISearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchHub;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.SearchWidget;
import com.melvera.SmartGPS.Widget.TwoColourListView;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.SmartData.SmartDataAttributeTypes;
import com.quanotra.EML.SmartData.SmartDataSearchEventBuilder;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.SearchResultAdapter;

import java.text.Collator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This activity shows the options to start a POI search, so by choosing a category or by entering a search string.
 * You can extend this class to customize the look of activity.
 */
public class SearchActivity extends BaseActivityWithEngine
{
  static final String TAG = "SearchActivity";
  /**
   * Request code for the results screen; onActivityResult matches it to forward a picked
   * destination.
   */
  protected static final int REQUEST_CODE_LOCATION  = 0;
  /**
   * Bundle key under which the typed search text survives activity recreation.
   */
  private static final String SEARCH_STRING = "SearchString";
  /**
   * Intent extra; when true, onEngineReady adds a My Places row above the categories.
   */
  public static final String SHOW_MY_PLACES = "ShowMyPlaces";
  
  /**
   * Overlay spinner shown from onCreate until the first category results reach
   * mCategorySearchListener.
   */
  private ModalProgressView mProgressView;

  private InputMethodManager mInputMethodManager;
  private ListView mListView;
  private ListAdapter mListAdapter;
  /**
   * Non-null only between a successful onEngineReady and onDestroy; onDestroy uses this to decide
   * whether to unsubscribe and close.
   */
  private SearchConnection mSearchConnection;
  private IPOISearchConnection mPoiCategoriesConnection;
  /**
   * Created in onEngineReady, so it stays null if the engine never becomes ready or no POI
   * connection is available.
   */
  private SearchResultAdapter mSearchResultAdapter;
  private SearchWidget mSearchCommandWidget;
  

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);

    RelativeLayout progressSpinnerContainer = (RelativeLayout) findViewById(R.id.progressSpinnerContainer);
    mProgressView = new ModalProgressView(progressSpinnerContainer, getLayoutInflater());
    // The spinner starts visible because categories arrive asynchronously after the engine loads.
    mProgressView.setText(R.string.ID_SEARCH_POI_CATEGORY_LOADING);
    mProgressView.setVisibility(true);

    mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    mListView = (TwoColourListView) findViewById(R.id.searchOptionsListView);
    mListView.setOnItemClickListener(mListViewListener);
    mListView.setOnScrollListener(mOnScrollListener);

    ControlBar startSearchBar = (ControlBar) findViewById(R.id.startSearchBar);
    startSearchBar.addAction(getString(R.string.ID_SEARCH_START_BUTTON), ControlBar.Alignment.RIGHT, mStartSearchButtonListener);
    
    ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
    topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT,
                                      FlowHandler.getCloseButtonListener(this));
    
    final ImageButton mButtonUp = (ImageButton) findViewById(R.id.buttonUp);
    final ImageButton mButtonDown = (ImageButton) findViewById(R.id.buttonDown);

    mButtonDown.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Scrolls one row down only while rows remain below the view; for example, with 10 rows
        // and row 9 last visible, 9 + 1 < 10 fails and nothing moves.
        int index = mListView.getFirstVisiblePosition();
        if (mListView.getLastVisiblePosition() + 1 < mListView.getCount()) mListView.setSelection(index + 1);
      }
    });

    mButtonUp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        int index = mListView.getFirstVisiblePosition();
        // Scrolling up stops at the first row, so the index never goes below zero.
        if( index > 0 ) mListView.setSelection(index - 1);
      }
    });

    // The arrow buttons are hidden unless the MySpin server SDK reports a connection.
    if (!MySpinServerSDK.sharedInstance().isConnected())
    {
        mButtonUp.setVisibility(View.GONE);
        mButtonDown.setVisibility(View.GONE);
    }

    // Create the input field
    mSearchCommandWidget = (SearchWidget)topControlBar.addView(R.layout.view_searchbar, ControlBar.Alignment.LEFT);
    mSearchCommandWidget.setOnActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        boolean handled = false;
        // Only the keyboard's search action starts a keyword-only search; returning false for
        // other actions leaves them to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          startSearch(null);
          handled = true;
        }
        return handled;
      }
    });

    if (null != savedInstanceState)
    {
      // Restores the text saved by onSaveInstanceState, but only when it is non-empty.
      if (! savedInstanceState.getString(SEARCH_STRING).isEmpty())
      {
        mSearchCommandWidget.setSearchText(savedInstanceState.getString(SEARCH_STRING));
      }
    }
  }

  /**
  * This button listener starts a new activity that will perform the search.
  */
  private android.view.View.OnClickListener mStartSearchButtonListener = new View.OnClickListener() {
    @Override
    public void onClick(final View theViewClicked)
    {
      // A null category makes this a keyword-only search using the text in the search field.
      startSearch(null);
    }
  };

  /**
   * This method launches an intent with the search string.
   * @param searchResult the category to search for
   */
  public void startSearch(final SearchResult searchResult) {
    // The keyword is always taken from the search field, even when a category row was tapped.
    final Intent intent = new Intent(SearchActivity.this, SearchResultsActivity.class);
    final String keywordToSearchFor = mSearchCommandWidget.getSearchText();
    SmartDataSearchEventBuilder eventBuilder = new SmartDataSearchEventBuilder(EngineManager
        .getEngineManager().getEngine());
    // The finally block releases the event builder even if setting attributes or recording throws.
    try
    {
      eventBuilder.setSearchLocationReference(SmartDataAttributeTypes.SearchLocationReferences.SEARCH_LOC_REF_NEARBY);
      eventBuilder.setSearchKeyword(keywordToSearchFor);
      // A category's POI type IDs are attached to the event only when a category was chosen.
      if (searchResult != null) {
        eventBuilder.setSearchCategory(searchResult.getPOITypeIDs());
      }
      eventBuilder.recordEvent();
    }
    finally
    {
      // Need to release it!
      eventBuilder.release();
    }

    intent.putExtra("SearchResultsActivity.keywordToSearchFor", keywordToSearchFor);
    if (searchResult != null) {
      // The result object is not put into the intent; the value returned by the drop's store call
      // is passed instead.
      intent.putExtra("SearchResultsActivity.categoryToSearchFor",
    	      getMainApp().getReferenceCountableDrop().store(searchResult));
    }
    
    // Starting with REQUEST_CODE_LOCATION makes the results screen's outcome come back to
    // onActivityResult.
    FlowHandler.startNextActivity(this, intent, REQUEST_CODE_LOCATION);
  }

  @Override
  protected void onDestroy() {
    // Detaches the adapter from its result list before the activity goes away.
    if (mSearchResultAdapter != null) mSearchResultAdapter.changeSearchResultList(null);
    // mPoiCategoriesConnection is unsubscribed only when mSearchConnection is set; the failure
    // path in onEngineReady nulls mSearchConnection, so a null POI connection is never used here.
    if (null != mSearchConnection) {
      mPoiCategoriesConnection.unsubscribeFromCategoryResults(mCategorySearchListener);
      mSearchConnection.closeConnection();
    }

    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState)
  {
    // Written before the superclass call so onCreate can restore the text after recreation.
    savedInstanceState.putString(SEARCH_STRING, mSearchCommandWidget.getSearchText());
    super.onSaveInstanceState(savedInstanceState);
  }

  /* (non-Javadoc)
   * @see com.melvera.SmartGPS.Activity.BaseActivityWithEngine#onEngineReady()
   */
  @Override
  protected void onEngineReady() {
    super.onEngineReady();
    // Engine is loaded an ready. Now get the search categories.
    mSearchConnection = SearchHub.getSharedInstance().createPOIConnection(EngineManager.getEngineManager().getEngine());
    mSearchConnection.openConnection();
    mPoiCategoriesConnection = mSearchConnection.getPOISearchConnection();
    // Without a POI connection, categories cannot be listed, so the connection is closed, nulled
    // for onDestroy, and the screen finishes.
    if (null == mPoiCategoriesConnection) {
      mSearchConnection.closeConnection();
      mSearchConnection  = null;
      finish();
      return;
    }
    // The listener writes into mSearchResultAdapter, which is assigned below, before category
    // searches are enabled at the end of this method.
    mPoiCategoriesConnection.subscribeToCategoryResults(mCategorySearchListener);

    // Set up the adapter for POI search
    Map<BaseNameAndAddressAdapter.FieldName, Integer> fieldMap = new HashMap<BaseNameAndAddressAdapter.FieldName, Integer>();
    fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_TITLE, R.id.title);
    fieldMap.put(BaseNameAndAddressAdapter.FieldName.FIELD_ICON,  R.id.icon);
    
    MainApplication app = (MainApplication) getApplication();
    final POITypeManager typeManager = app.getPoiTypeManager();
    mSearchResultAdapter = new SearchResultWithProviderIconAdapter(this, typeManager, app.getResourceProvider(),
                                                                   R.layout.view_search_list_item, fieldMap);
    mSearchResultAdapter.setSorter(new SearchResultAdapter.SearchResultSort() {
      @Override
      public int compare(final ISearchResult lhs, final ISearchResult rhs) {
        // Orders categories by ascending sort key and breaks ties by locale-aware name order; for
        // example, keys 2 and 5 give -3, so the first sorts earlier.
        final List<Integer> lhsPOITypeIDs = lhs.getPOITypeIDs();
        final List<Integer> rhsPOITypeIDs = rhs.getPOITypeIDs();
        int lhsSortKey = typeManager.getSortKey(lhsPOITypeIDs);
        int rhsSortKey = typeManager.getSortKey(rhsPOITypeIDs);
        int result = 0;
        if (lhsSortKey != rhsSortKey) {
          result = lhsSortKey - rhsSortKey;
        }
        else {
          final String lhsName = typeManager.getName(lhsPOITypeIDs);
          final String rhsName = typeManager.getName(rhsPOITypeIDs);
          // Collator uses the default locale, so names with equal keys sort as that locale orders
          // them.
          result = Collator.getInstance().compare(lhsName, rhsName);
        }
        return result;
      }
    });
    
    if (getIntent().getBooleanExtra(SHOW_MY_PLACES, false)) {
      // The wrapper adds the inflated My Places view to the list; the click listener treats a null
      // item as that row.
      mListAdapter = new ExtraViewsAdapterWrapper(mSearchResultAdapter,
                                                  Arrays.asList(getNewEntryForMyPlaces()));
    }
    else {
      mListAdapter = mSearchResultAdapter;
    }
    mListView.setAdapter(mListAdapter);

    // Category searches are enabled and item searches disabled, so the subscribed listener
    // receives category lists rather than individual places.
    mPoiCategoriesConnection.setCategorySearchesEnabled(true);
    mPoiCategoriesConnection.setItemSearchesEnabled(false);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only results from the search flow are handled here; other request codes go to the
    // superclass.
    if (requestCode == REQUEST_CODE_LOCATION) {
      // If search returned destination is picked, send it back to the calling activity
      if (resultCode == Activity.RESULT_OK) {
        // A picked destination is forwarded unchanged to this activity's caller, and this screen
        // closes so the caller receives it directly.
        setResult(Activity.RESULT_OK, data);
        finish();
      }
    }
    else
      super.onActivityResult(requestCode, resultCode, data);
  }
  
  // This event is triggered when the user scrolls on the list; it hides the soft keyboard.
  private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
      // Hides the keyboard as soon as touch or fling scrolling starts, not when scrolling stops.
      if (scrollState != SCROLL_STATE_IDLE) {
        mInputMethodManager.hideSoftInputFromWindow(mSearchCommandWidget.getWindowToken(), 0);
      }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                          final int totalItemCount) {
      
    }
  };
  

  /**
   * This listener waits for a callback from the SearchHub so we'll have all categories that are available.
   */
  private final SearchConnection.ISearchResultListener mCategorySearchListener = new SearchConnection.ISearchResultListener() {
    @Override
    public void
      onResultsReady(final SearchProgress progress, final float radiusOfSearch, final SearchResultList resultList) {
      // Replaces the adapter's whole list with the new results, then hides the loading spinner.
      mSearchResultAdapter.changeSearchResultList(resultList);
      mProgressView.setVisibility(false);
    }
  };

  /**
   * This listener will check if one of the category search options has been selected -
   * If the My Places entry is selected we'll not search for a category but open the My Places list.
   */
  private AdapterView.OnItemClickListener mListViewListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(final AdapterView< ? > parent, final View view, final int position, final long id) {
      // A null item means the My Places row rather than a category.
      final SearchResult selectedResult = (SearchResult)mListAdapter.getItem(position);
      if (selectedResult != null) {
        try {
          startSearch(selectedResult);
        }
        finally {
          // The selected result is released after startSearch, even if starting the search throws.
          selectedResult.release();
        }
      }
      else {
        // go to MyPlacesActivity with given Intent that include a LaunchProcess of destination.
        Intent intentGo = new Intent(SearchActivity.this, MyPlacesActivity.class);
        Intent intentFrom = new Intent(SearchActivity.this, PlaceInfoActivity.class);
        FlowHandler.startDestinationFlow(SearchActivity.this, intentGo, intentFrom,
                "com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity", -1);
      }
    }
  };
  
  /**
   * Uses the same item layout as the category rows, so the My Places entry matches them.
   */
  private View getNewEntryForMyPlaces() {
    View returnView = getLayoutInflater().inflate(R.layout.view_search_list_item, null);
    TextView title = (TextView) returnView.findViewById(R.id.title);
    title.setText(R.string.ID_SEARCH_MYPLACES_BUTTON);
    ImageView icon  = (ImageView) returnView.findViewById(R.id.icon);
    icon.setImageResource(R.drawable.adp_searchactivity_entrytomyplacesactivity_bton);
    
    return returnView;
  }
}
