/*
 * Runs the search lifecycle for one list model and passes its progress to a single listener. A
 * caller takes focus through setSearchFocus. If no search is running, the subclass's startSearch
 * runs at once. Otherwise the request is queued, the running search is aborted, and
 * dispatchSearchCompleted starts the queued search when the old one reports completion. Subclasses
 * report back through dispatchResultListInitialized and dispatchSearchCompleted. The latest
 * results are held with retain/release so that a listener attached later can be sent them again.
 * Faked local IDs registered through the search runner are collected and unregistered on destroy.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import android.content.res.Resources;
import android.util.Log;

import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.MyPlacesPersistenceResults;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;

import java.util.Set;
import java.util.TreeSet;

public abstract class MyPlacesBaseModel
{
    private static final String TAG = "MyPlacesBaseModel";
    /**
     * Holds IDs added by registerFakedLocalID; destroy hands the whole set back to the search
     * runner to unregister.
     */
    protected final Set<Long> mRegisteredFakedIDs = new TreeSet<Long>();
    /**
     * Assigned from elsewhere in the package; destroy sets it to null as its last step.
     */
    ModelSharedState mSharedState;
    private MyPlacesConfiguration.ConfigurationMode mConfigurationMode;
    private MyPlacesModelContainer.ModelType mModelType;
    private ISearchProgressListener mSearchProgressListener;
    private boolean mSearchIsRunning;
    private boolean mHasSearchFocus;
    /**
     * True while a restart waits for the running search to finish; while it is set, result-list
     * callbacks are held back from the listener.
     */
    private boolean mQueuedSearchStart;
    private HighlightedItem.HighlightItemIdentifier mQueuedHighlightedItemID;
    /**
     * Replaced through setQueuedCacheModifier, which enqueues a displaced modifier instead of
     * dropping it; dispatchSearchCompleted takes it directly and hands it to the restarted search.
     */
    private PersistenceSearchRunner.ICacheModifier mQueuedCacheModifier;
    private MyPlacesPersistenceResults mMostRecentSearchResults;
    /**
     * Stored as given, with no check against the size of any result list.
     */
    private int mSelectedIndex = 0;

    public int getSelectedIndex()
    {
        return mSelectedIndex;
    }

    public void setSelectedIndex(int index)
    {
        mSelectedIndex = index;
    }

    /**
     * The returned ID is added to the caller's set so that it can later be unregistered, as
     * destroy does with mRegisteredFakedIDs.
     */
    protected static long registerFakedLocalID(PersistenceSearchRunner searchRunner, PersistenceSearchRunner.FakedLocalIDUpdater fakedLocalIDUpdater, Set<Long> outRegisteredFakedLocalIDs)
    {
        long fakeLocalID = searchRunner.registerFakedLocalID(fakedLocalIDUpdater);
        outRegisteredFakedLocalIDs.add(fakeLocalID);
        return fakeLocalID;
    }

    /**
     * The new value is retained before the old one is released, so passing the object already held
     * never lets its count reach zero in between; passing null just drops the held reference.
     */
    private void setMostRecentSearchResults(MyPlacesPersistenceResults value)
    {
    	Log.i(TAG, "====set Most Recent Search Results");
        if (value != null) {
        	Log.i(TAG, "====input Search Results are not null");
            value.retain();
        }
        if (mMostRecentSearchResults != null){
        	Log.i(TAG, "====previous Search Results are not null");
            mMostRecentSearchResults.release();
        }
        mMostRecentSearchResults = value;
    }

    /**
     * The old modifier is handed to enqueueCacheModifier so its change still reaches the cache;
     * setting null therefore flushes the pending modifier rather than discarding it.
     */
    private void setQueuedCacheModifier(PersistenceSearchRunner.ICacheModifier value)
    {
        PersistenceSearchRunner.ICacheModifier oldQueuedModifier = mQueuedCacheModifier;
        mQueuedCacheModifier = value;
        if (oldQueuedModifier != null)
        {
            enqueueCacheModifier(oldQueuedModifier);
        }
    }

    public final ModelSharedState getSharedState()
    {
        return mSharedState;
    }

    public final ISearchProgressListener getSearchProgressListener()
    {
        return mSearchProgressListener;
    }

    /**
     * Results are stored even while a restart is queued, but the listener only hears about them
     * when no restart is pending, since the queued search will replace them.
     */
    protected void dispatchResultListInitialized(MyPlacesPersistenceResults currentSearchResults, HighlightedItem.HighlightedItemIndex highlightedItemIndex)
    {
        setMostRecentSearchResults(currentSearchResults);
        if ((mSearchProgressListener != null) && (!mQueuedSearchStart)) {
            mSearchProgressListener.resultListInitialized(this, currentSearchResults, highlightedItemIndex);
        }
    }

    protected void dispatchSearchCompleted()
    {
        // With a restart queued, the running flag stays true and the saved identifier and modifier
        // start the next search; the modifier field is cleared directly so it goes to startSearch
        // rather than being enqueued on its own.
        if (mQueuedSearchStart)
        {
            mQueuedSearchStart = false;
            PersistenceSearchRunner.ICacheModifier queuedCacheModifier = mQueuedCacheModifier;
            mQueuedCacheModifier = null;
            startSearch(mQueuedHighlightedItemID, queuedCacheModifier);
        }
        else
        {
            mSearchIsRunning = false;
        }
        // searchCompleted is sent only when no search follows, so the completion of an aborted
        // search is never reported.
        if ((mSearchProgressListener != null) && (!mSearchIsRunning)) {
            mSearchProgressListener.searchCompleted(this);
        }
    }

    /**
     * A null listener makes this a no-op.
     */
    public static void dispatchSearchNeedsRestart(MyPlacesBaseModel searchModel, ISearchProgressListener searchProgressListener, HighlightedItem.HighlightItemIdentifier highlightedItemIdentifier, PersistenceSearchRunner.ICacheModifier cacheModifier)
    {
        if (searchProgressListener != null) {
            searchProgressListener.searchNeedsRestart(searchModel, highlightedItemIdentifier, cacheModifier);
        }
    }

    public abstract PersistenceSearchResult getPersistenceResult(int index);

    protected final void initConfiguration(MyPlacesConfiguration.ConfigurationMode configurationMode, MyPlacesModelContainer.ModelType modelType)
    {
        mConfigurationMode = configurationMode;
        mModelType = modelType;
    }

    public final MyPlacesConfiguration.ConfigurationMode getConfigurationMode()
    {
        return mConfigurationMode;
    }

    public final MyPlacesModelContainer.ModelType getModelType()
    {
        return mModelType;
    }

    /**
     * Order matters: flushing the queued modifier calls the subclass's enqueueCacheModifier, which
     * reads shared state, and unregistering also uses the runner, so mSharedState is cleared last.
     */
    public void destroy()
    {
        setMostRecentSearchResults(null);
        setQueuedCacheModifier(null);
        mSharedState.mSearchRunner.unregisterAllFakedLocalID(mRegisteredFakedIDs);
        mSharedState = null;
    }

    /**
     * A listener attached after results arrived gets them at once, with no highlighted index;
     * passing null detaches the listener and sends nothing.
     */
    public void setSearchProgressListener(ISearchProgressListener listener)
    {
        mSearchProgressListener = listener;
        if ((mSearchProgressListener != null) && (mMostRecentSearchResults != null)) {
            mSearchProgressListener.resultListInitialized(this, mMostRecentSearchResults, null);
        }
    }

    /**
     * Drops a pending restart but does not abort the running search; the queued modifier is
     * enqueued, and the running flag is reset when that search reports completion.
     */
    public void clearSearchFocus()
    {
        if (mHasSearchFocus)
        {
            mHasSearchFocus = false;
            mQueuedSearchStart = false;
            setQueuedCacheModifier(null);
        }
    }

    public void setSearchFocus(HighlightedItem.HighlightItemIdentifier highlightedItemIdentifier, SearchFocusStyle searchFocusStyle, PersistenceSearchRunner.ICacheModifier queuedCacheModifier)
    {
        // Only a plain focus request with neither a highlighted item nor a cache modifier skips the restart.
        boolean isInitialSearchStart = !((searchFocusStyle == SearchFocusStyle.FOCUS_SET) && (queuedCacheModifier == null) && (highlightedItemIdentifier == null));
        // Enters when focus is not yet held, or for any request other than a bare plain focus request.
        if ((!mHasSearchFocus) || (isInitialSearchStart))
        {
            // Focus is taken, and any previously queued modifier is flushed, before choosing how
            // to start.
            mHasSearchFocus = true;
            setQueuedCacheModifier(null);
            // No search is running, so one starts now and stays marked as running until
            // dispatchSearchCompleted clears the flag.
            if (!mSearchIsRunning)
            {
                mSearchIsRunning = true;
                startSearch(highlightedItemIdentifier, queuedCacheModifier);
            }
            else if (isInitialSearchStart)
            {
                // A search is running and this request needs fresh results, so it is remembered
                // and the search aborted. For example, FOCUS_SET_FORCE_RESTART during a search
                // sets the queue flag, and dispatchSearchCompleted later restarts with these
                // values.
                mQueuedSearchStart = true;
                mQueuedHighlightedItemID = highlightedItemIdentifier;
                setQueuedCacheModifier(queuedCacheModifier);
                abortSearch();
            }
            else if (mSearchProgressListener != null)
            {
                // Reached only when focus was not held, a search is running, and the request was a
                // plain FOCUS_SET with no item or modifier; the listener gets the last stored
                // results, which may still be null.
                mSearchProgressListener.resultListInitialized(this, mMostRecentSearchResults, null);
            }
        }
    }

    protected abstract void enqueueCacheModifier(PersistenceSearchRunner.ICacheModifier cacheModifier);

    protected abstract void startSearch(HighlightedItem.HighlightItemIdentifier highlightedItemID, PersistenceSearchRunner.ICacheModifier queuedCacheModifier);

    protected abstract void abortSearch();

    public abstract void deleteItem(PersistenceSearchResult item);

    public abstract void deleteItem(HighlightedItem.HighlightedItemIndex highlightedItemIndex);
    public abstract void clearSafe();
    public abstract String getClearSafeConfirmationMessage(Resources resources);

    public Set<Long> getRegisteredFakedIDs()
    {
        return mRegisteredFakedIDs;
    }

    /**
     * Each callback carries the sending model as its source.
     */
    public static abstract interface ISearchProgressListener
    {
        public abstract void resultListInitialized(MyPlacesBaseModel sourceModel, MyPlacesPersistenceResults searchResults, HighlightedItem.HighlightedItemIndex selectedResultIndex);

        public abstract void searchCompleted(MyPlacesBaseModel sourceModel);

        public abstract void searchNeedsRestart(MyPlacesBaseModel sourceModel, HighlightedItem.HighlightItemIdentifier selectedItem, PersistenceSearchRunner.ICacheModifier cacheModifier);
    }

    /**
     * FOCUS_SET_FORCE_RESTART makes setSearchFocus start or queue a new search even when focus is
     * already held.
     */
    public static enum SearchFocusStyle
{
    FOCUS_SET,
    FOCUS_SET_FORCE_RESTART;
}

    /**
     * Groups the data store, search runner and search client; the fields are final, so the group
     * is fixed once built.
     */
    public static class ModelSharedState
{
    public final DataStore mDataStore;
    public final PersistenceSearchRunner mSearchRunner;
    public final PersistenceSearchRunner.SearchClient mSearchClient;

    public ModelSharedState(DataStore dataStore, PersistenceSearchRunner searchRunner, PersistenceSearchRunner.SearchClient searchClient)
    {
        mDataStore = dataStore;
        mSearchRunner = searchRunner;
        mSearchClient = searchClient;
    }
}
}
