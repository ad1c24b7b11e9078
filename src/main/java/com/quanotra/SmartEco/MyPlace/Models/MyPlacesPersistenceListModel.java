/*
 * Runs list searches through the shared search client and keeps the latest result list for indexed
 * lookup and deletion. startSearch releases the previous results, asks the subclass for a fresh
 * strategy and enqueues it. Runner callbacks are honoured only when they come from that most
 * recent strategy, and are then passed on to the base class's dispatch methods. The model retains
 * its own reference to the results, separate from the base class's, and releases it on the next
 * search or on destroy. Deleting an item or clearing the associated safe goes through DataStore
 * transactions, and item removal is deferred as a cache modifier handed to the search client.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import android.content.res.Resources;
import android.util.Log;

import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.MyPlacesPersistenceResults;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchStrategy;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Util.Assert;

public abstract class MyPlacesPersistenceListModel
  extends MyPlacesBaseModel
  implements PersistenceSearchRunner.ISearchProgressListener
{
	private static final String TAG = "MyPlacesPersistenceListModel";
	/**
	 * Identifies the search whose callbacks count; it is replaced on each startSearch and cleared
	 * on destroy.
	 */
	private PersistenceSearchStrategy mMostRecentSearchStrategy;
	/**
	 * A retained reference kept separately from the base class's private field of the same name.
	 */
	private MyPlacesPersistenceResults mMostRecentSearchResults;

  /**
   * Returns null when no results have arrived yet or the index has no preload data.
   */
  public PersistenceSearchResult getPersistenceResult(int index)
  {
    MyPlacesPersistenceResults results = mMostRecentSearchResults;
    if (results != null)
    {
      PreloadData data = results.getPreloadData(index);
      if (data != null) {
        return data.getSearchResult();
      }
    }
    return null;
  }

  public MyPlacesPersistenceListModel(MyPlacesConfiguration.ConfigurationMode initialConfigurationMode) {}

  public void resultListInitialized(PersistenceSearchStrategy searchStrategy, MyPlacesPersistenceResults results, HighlightedItem.HighlightedItemIndex highlightedItemIndex)
  {
    // Callbacks from a strategy superseded by a later startSearch, or by destroy, fail this
    // identity check and are ignored.
    if (searchStrategy == mMostRecentSearchStrategy)
    {
      // startSearch cleared the field, so at most one initialization per strategy is expected.
      Assert.assertNull(mMostRecentSearchResults);
      Log.i(TAG, "====resultListInitialized, search result is not null");
      mMostRecentSearchResults = results;
      // Released by the next startSearch or by destroy; the base class takes its own separate
      // retain in dispatchResultListInitialized.
      mMostRecentSearchResults.retain();
      dispatchResultListInitialized(results, highlightedItemIndex);
      Log.i(TAG, "====resultListInitialized, dispatchResultListInitialized end"); 
    }
  }

  public void searchCompleted(PersistenceSearchStrategy searchStrategy)
  {
    if (searchStrategy == mMostRecentSearchStrategy) {
      dispatchSearchCompleted();
    }
  }

  protected abstract PersistenceSearchStrategy getSearchStrategy(HighlightedItem.HighlightItemIdentifier highlightedItemID);

  protected void startSearch(HighlightedItem.HighlightItemIdentifier highlightedItemID, PersistenceSearchRunner.ICacheModifier queuedCacheModifier)
  {
	Log.i(TAG, "====start search, release search results");
    // Releasing and nulling before the new strategy is installed keeps the assertion in
    // resultListInitialized valid.
    if (mMostRecentSearchResults != null){
    	mMostRecentSearchResults.release();
    }
    mMostRecentSearchResults = null;
    // From here on, callbacks from the previous strategy no longer match and are dropped; the
    // queued modifier travels with the new search.
    mMostRecentSearchStrategy = getSearchStrategy(highlightedItemID);
    getSharedState().mSearchClient.enqueueSearch(mMostRecentSearchStrategy, this, queuedCacheModifier);
  }

  protected void abortSearch()
  {
    // Before the first search, or after destroy, there is no strategy and nothing is aborted.
    if (mMostRecentSearchStrategy != null) {
      mMostRecentSearchStrategy.abortSearch();
    }
  }

  protected void enqueueCacheModifier(PersistenceSearchRunner.ICacheModifier cacheModifier)
  {
    getSharedState().mSearchClient.enqueueCacheModifier(cacheModifier);
  }
  
  public void destroy()
  {
    // Cleared first so that late runner callbacks are ignored; super.destroy runs last because it
    // still reads shared state.
    mMostRecentSearchStrategy = null;
    Log.i(TAG, "====destroy, release search results");
    if (mMostRecentSearchResults != null){
    	mMostRecentSearchResults.release();
    }
    mMostRecentSearchResults = null;
    super.destroy();
  }
  
  public final void clearSafe()
  {
	  final String safeName = getAssociatedSafeName();
	  // A model with no associated safe cannot be cleared.
	  if(safeName == null)
	  {
		  throw new IllegalStateException();
	  }
	  final DataStore dataStore = getSharedState().mDataStore;
	  final DataStore.Transaction transaction = dataStore.beginTransaction();
	  // accept runs only if clearSafe returns normally, while endTransaction runs either way.
	  try
	  {
		  dataStore.clearSafe(transaction, safeName);
		  transaction.accept();
	  }
	  finally
	  {
		  transaction.endTransaction();
	  }
  }
  
  public String getClearSafeConfirmationMessage(Resources res)
  {
	  return null;
  }
  
  /**
   * Holds its own retain on the item from construction until updateCache ends; the release in the
   * outer finally happens even if beginning or committing the transaction throws.
   */
  protected static class ItemRemovalCacheModifier
    implements PersistenceSearchRunner.ICacheModifier
  {
    final PersistenceSearchResult mItem;
    final DataStore mDataStore;
    final String mAssociatedSafeName;

    ItemRemovalCacheModifier(PersistenceSearchResult item, DataStore dataStore, String associatedSafeName)
    {
      mItem = item;
      mItem.retain();
      mDataStore = dataStore;
      mAssociatedSafeName = associatedSafeName;
    }

    public void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor)
    {
      try
      {
        final DataStore.Transaction transaction = mDataStore.beginTransaction();
        try
        {
        	mItem.removeFromSafe(transaction, mAssociatedSafeName);
        	transaction.accept();
        }
        finally
        {
        	transaction.endTransaction();
        }
      }
      finally
      {
        mItem.release();
      }
    }
  }

  public void deleteItem(PersistenceSearchResult item)
  {
    // The removal is not done here but enqueued on the search client as a cache modifier.
    getSharedState().mSearchClient.enqueueCacheModifier(new ItemRemovalCacheModifier(item, getSharedState().mDataStore, getAssociatedSafeName()));
  }

  public void deleteItem(HighlightedItem.HighlightedItemIndex itemIndex)
  {
    // A missing result list or missing preload data makes this a no-op.
    PersistenceSearchResult result = getPersistenceResult(itemIndex.mResultListIndex);
    if (result == null) {
      return;
    }
    // The modifier takes its own retain, so the reference from getPersistenceResult is released in
    // finally even if enqueueing throws.
    try
    {
      deleteItem(result);
    }
    finally
    {
      result.release();
    }
  }

  protected abstract String getAssociatedSafeName();

  /**
   * As an inner class, each strategy reaches the outer model's shared data store and search
   * runner.
   */
  protected abstract class BaseSearchStrategy
    extends PersistenceSearchStrategy
  {
    private final MyPlacesConfiguration.ConfigurationMode mConfigMode;

    protected BaseSearchStrategy(HighlightedItem.HighlightItemIdentifier highlightedItemID, MyPlacesConfiguration.ConfigurationMode configMode)
    {
      super(highlightedItemID);
      mConfigMode = configMode;
    }

    /**
     * Forwards to the four-argument runQuery, passing the shared data store and the configuration
     * mode captured at construction.
     */
    public void runQuery(PersistenceItemCache.CacheAccessor cacheAccessor, PersistenceSearchStrategy.IProgressListener progressListener)
    {
      runQuery(getSharedState().mDataStore, cacheAccessor, progressListener, mConfigMode);
    }

    protected HighlightedItem.HighlightItemIdentifier getUpdatedHighlightedItemID()
    {
      HighlightedItem.HighlightItemIdentifier retVal = super.getUpdatedHighlightedItemID();
      // A faked local ID is swapped for the one the runner now maps it to. For example, a faked ID
      // that maps to a stored ID yields a clone carrying the stored ID; if unfakeLocalID returns
      // the same value, the original identifier is returned.
      if (retVal != null)
      {
        long oldLocalID = retVal.mLocalID;
        if (PersistenceSearchRunner.isFakedLocalID(oldLocalID))
        {
          long newLocalID = mSharedState.mSearchRunner.unfakeLocalID(oldLocalID);
          if (newLocalID != oldLocalID)
          {
            retVal = retVal.cloneWithNewLocalID(newLocalID);
          }
        }
      }
      return retVal;
    }
  }
}
