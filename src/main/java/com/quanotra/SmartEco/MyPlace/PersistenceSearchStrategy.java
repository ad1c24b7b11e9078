package com.quanotra.SmartEco.MyPlace;

import android.os.Handler;
import android.os.Looper;

import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem;
import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache;
import com.quanotra.SmartEco.MyPlace.Models.PreloadData;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A list search of the data store that the {@link PersistenceSearchRunner} runs: the query that a
 * subclass names, each item read through the runner's cache, and the item to highlight found in
 * the results. Each strategy reports its completion exactly once, aborted or not: at the end of
 * its run, or, when aborted before it has started (the runner then drops or skips it), at once to
 * its owner, on the main thread.
 */
public abstract class PersistenceSearchStrategy {

    /** Told by the search, on the runner's thread. */
    public interface IProgressListener {
        /** The results found, with the index of the item to highlight (null without one). */
        void resultListInitialized(MyPlacesPersistenceResults results, HighlightedItem.HighlightedItemIndex highlightedItemIndex);

        void searchCompleted();
    }

    private final HighlightedItem.HighlightItemIdentifier mHighlightedItemID;
    private PersistenceSearchRunner.ISearchProgressListener mOwner;
    private volatile boolean mAborted;
    private boolean mStarted;
    private boolean mCompleted;

    protected PersistenceSearchStrategy(HighlightedItem.HighlightItemIdentifier highlightedItemID) {
        mHighlightedItemID = highlightedItemID;
    }

    /** The listener told of the completion of a search aborted before it started. */
    protected void setOwner(PersistenceSearchRunner.ISearchProgressListener owner) {
        mOwner = owner;
    }

    /** Runs the search on the runner's thread. */
    public abstract void runQuery(PersistenceItemCache.CacheAccessor cacheAccessor, IProgressListener progressListener);

    /** The query of the store that the search runs, for the configuration. */
    protected abstract DataStore.Query getQuery(MyPlacesConfiguration.ConfigurationMode configurationMode);

    /** The item to highlight, or null. */
    protected HighlightedItem.HighlightItemIdentifier getUpdatedHighlightedItemID() {
        return mHighlightedItemID;
    }

    /** Stops the search at its next item; one that has not started reports its completion now. */
    public void abortSearch() {
        boolean completedNow;
        synchronized (this) {
            mAborted = true;
            completedNow = !mStarted && !mCompleted;
            mCompleted = true;
        }
        final PersistenceSearchRunner.ISearchProgressListener owner = mOwner;
        if (completedNow && owner != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    owner.searchCompleted(PersistenceSearchStrategy.this);
                }
            });
        }
    }

    /**
     * Runs the query, unless the search has already completed (aborted before it started), and
     * hands over the results unless aborted meanwhile; then reports completion.
     */
    protected void runQuery(DataStore dataStore, PersistenceItemCache.CacheAccessor cacheAccessor,
                            IProgressListener progressListener, MyPlacesConfiguration.ConfigurationMode configurationMode) {
        synchronized (this) {
            if (mCompleted) {
                return;
            }
            mStarted = true;
        }
        try {
            if (!mAborted) {
                MyPlacesPersistenceResults results = query(dataStore, cacheAccessor, configurationMode);
                try {
                    if (!mAborted) {
                        progressListener.resultListInitialized(results, findHighlightedItem(results));
                    }
                } finally {
                    results.release();
                }
            }
        } finally {
            synchronized (this) {
                mCompleted = true;
            }
            progressListener.searchCompleted();
        }
    }

    private MyPlacesPersistenceResults query(DataStore dataStore, PersistenceItemCache.CacheAccessor cacheAccessor,
                                             MyPlacesConfiguration.ConfigurationMode configurationMode) {
        List<PreloadData> items = new ArrayList<PreloadData>();
        DataStore.Transaction transaction = dataStore.beginTransaction();
        try {
            ISearchResultList found = dataStore.runQuery(transaction, getQuery(configurationMode));
            try {
                for (int i = 0; i < found.getResultCount() && !mAborted; i++) {
                    PersistenceSearchResult item = (PersistenceSearchResult) found.getResultItem(i);
                    try {
                        items.add(cacheAccessor.preload(item));
                    } finally {
                        item.release();
                    }
                }
            } finally {
                found.release();
            }
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
        return new MyPlacesPersistenceResults(items);
    }

    private HighlightedItem.HighlightedItemIndex findHighlightedItem(MyPlacesPersistenceResults results) {
        HighlightedItem.HighlightItemIdentifier highlightedItemID = getUpdatedHighlightedItemID();
        for (int i = 0; highlightedItemID != null && i < results.getResultCount(); i++) {
            PersistenceSearchResult item = results.getPreloadData(i).getSearchResult();
            try {
                if (item.getLocalUUID() == highlightedItemID.mLocalID) {
                    return new HighlightedItem.HighlightedItemIndex(i);
                }
            } finally {
                item.release();
            }
        }
        return null;
    }
}
