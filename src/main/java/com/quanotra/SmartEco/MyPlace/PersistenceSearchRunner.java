package com.quanotra.SmartEco.MyPlace;

import android.os.Handler;
import android.util.Log;

import com.quanotra.EML.Engine;
import com.quanotra.EML.ITaskExecutor;
import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem;
import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Runs persistence searches and cache modifications on a dedicated thread.
 *
 * This implementation aborts any existing search on a client, if a new search is enqueued for the same client.
 */
public class PersistenceSearchRunner {

  private static final String LOG_TAG = "PersistenceSearchRunner";
  private static final boolean SEARCH_TRACKING = false;
  private static final boolean CLIENT_TRACKING = false;

  // Faked local IDs are negative numbers, with the first one starting at -2
  // (-1 is returned for unknown IDs).
  // Any ID equal or less than FIRST_FAKE_LOCAL_ID is a faked local ID.
  private static final long FIRST_FAKE_LOCAL_ID = -2;


  /**
   * One op may carry both a cache modifier and a search. The modifier runs first.
   */
  private static class QueuedOp {
    private ICacheModifier mCacheModifier;  // Set if operation is used to modify the cache.
    private SearchClient mSearchClient;  // Client that enqueued the operation; may be null.

    // The following fields are non-null unless operation is aborted.
    private PersistenceSearchStrategy mSearchStrategy; // Set if operation executes as part of a search.
    private ISearchProgressListener mSearchListener;
  };


  /**
   * Client class - instances of this class are the entity looking to do queries, and the object
   * to be used to initiate new queries and to stop existing queries.
   */
  public class SearchClient {

    private PersistenceSearchStrategy mRunningSearchStrategy;  // Only set if a search request is running.
    private QueuedOp mMostRecentSearchOp;  // Set from call of enqueueSearch() until search request starts.
    private boolean mDestroyed;


    private SearchClient() {
      if (mActiveClients != null)
        mActiveClients.add(new WeakReference<SearchClient>(this));
    }

    /**
     * Shuts down this client, canceling any search that is enqueued but doesn't run.
     * If a search is running from this client, it is stopped, and this method won't return
     * until the search is complete.  If only enqueued operations are outstanding, this method
     * returns immediately.
     */
    public void destroy() {
      // Later enqueue calls assert on this flag. Queued cache modifiers from this client are kept;
      // only its searches are dropped.
      mDestroyed = true;
      removeSearchesForClient(this);
      PersistenceSearchStrategy runningSearchStrategy;
      // Read under the monitor because the search thread sets and clears mRunningSearchStrategy
      // while holding it.
      synchronized (mNextSearchStrategyMonitor) {
        runningSearchStrategy = mRunningSearchStrategy;
        if (runningSearchStrategy != null)
          Assert.assertEquals(runningSearchStrategy, mGlobalRunningSearchStrategy);
      }
      if (runningSearchStrategy != null) {
        runningSearchStrategy.abortSearch();
        synchronized (mNextSearchStrategyMonitor) {
          // The waiter count tells the search thread to notify the monitor when the running search ends.
          while (runningSearchStrategy == mGlobalRunningSearchStrategy) {
            ++mGlobalRunningSearchWaiterCount;
            try {
              mNextSearchStrategyMonitor.wait();
            } catch (InterruptedException e) {
              Logger.e(LOG_TAG, "Unexpected interruption on non-search thread.");
              Thread.currentThread().interrupt();
            } finally {
              --mGlobalRunningSearchWaiterCount;
            }
          }
        }
      }

      // Does nothing while client tracking is off, since mActiveClients is null.
      if (mActiveClients != null) {
        Iterator<WeakReference<SearchClient>> clientIter = mActiveClients.iterator();
        while (clientIter.hasNext())
          if (clientIter.next().get() == this)
            clientIter.remove();
      }
    }

    /**
     * Enqueues a new search request.  Enqueuing the request does not guarantee the search
     * will execute, since a request may be superseded by another request of the same client.
     *
     * @param searchStrategy the strategy to be used to run this search.
     * @param progressListener gets notified of changes to the match list along the way
     * @param currentCacheModifier the cache modifier that, if non-null, performs cache operations to be executed
     *    before the search runs.
     */
    public void enqueueSearch(PersistenceSearchStrategy searchStrategy, ISearchProgressListener progressListener,
        ICacheModifier currentCacheModifier) {
      Assert.assertFalse(mDestroyed);
      PersistenceSearchRunner.this.enqueueSearch(this, searchStrategy, progressListener, currentCacheModifier);
    }

    public void enqueueCacheModifier(ICacheModifier cacheModifier) {
      Assert.assertFalse(mDestroyed);
      PersistenceSearchRunner.this.enqueueCacheModifier(this, cacheModifier);
    }
  };


  class UpdatableLocalID {
    private FakedLocalIDUpdater mUpdater;
    private long mCurrentLocalID;


    UpdatableLocalID(FakedLocalIDUpdater updater, long currentLocalID) {
      mUpdater = updater;
      mCurrentLocalID = currentLocalID;
    }

    /**
     * Once the updater returns a non-faked ID, the updater is dropped and later calls return that
     * cached ID.
     */
    long updateAndGetLocalID() {
      if (mUpdater != null) {
        mCurrentLocalID = mUpdater.getUpdatedLocalID(mCurrentLocalID);
        if (!isFakedLocalID(mCurrentLocalID))
          mUpdater = null;
      }
      return mCurrentLocalID;
    }
  }


  /**
   * Resolves a faked local ID to its current local ID.
   */
  public interface FakedLocalIDUpdater {
    /**
     * Returns the current local ID for the passed in local ID.  Once a non-faked ID is
     * returned, no further updates are requested.
     */
    long getUpdatedLocalID(long fakedLocalID);
  }



  /**
   * Callback used to query the status of a running search.
   * Callbacks are posted to the handler of the thread that created the runner.
   */
  public interface ISearchProgressListener {

    /**
     * Initial part of the list has been found.
     * @param searchStrategy the search strategy involved in this callback.
     * @param initialResults the initial list of results found by the search,
     *  Users of this object must call retain() before relying on this object's
     *  content beyond the scope of this method.
     * @param mostSpecificItemIndex the index of the most specific item in the list of results.
     */
    public void resultListInitialized(PersistenceSearchStrategy searchStrategy,
        MyPlacesPersistenceResults initialResults, HighlightedItem.HighlightedItemIndex mostSpecificItemIndex);

    /**
     * Search of this strategy has completed
     * @param searchStrategy the search strategy involved in this callback.
     */
    public void searchCompleted(PersistenceSearchStrategy searchStrategy);
  }


  public interface ICacheModifier {

    void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor);
  };

  /**
   * Stateless, so one instance is shared by every caller.
   */
  private static final ICacheModifier mCacheFlusher = new ICacheModifier() {

    public void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor) {
      cacheAccessor.flush();
    }
  };


  private static class NestedFlushCacheModifier implements ICacheModifier {

    private final ICacheModifier mNestedModifier;


    NestedFlushCacheModifier(ICacheModifier nestedModifier) {
      mNestedModifier = nestedModifier;
    }

    public void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor) {
      // The nested changes go first so the flush that follows includes them.
      mNestedModifier.updateCache(cacheAccessor);
      cacheAccessor.flush();
    }
  }


  private class SearchRequestProcessor implements Runnable,
    PersistenceSearchStrategy.IProgressListener {

    ISearchProgressListener mCurrentProgressListener;

    /** @see PersistenceSearchStrategy.IProgressListener#resultListInitialized. */
    public void resultListInitialized(final MyPlacesPersistenceResults searchResults, 
        final HighlightedItem.HighlightedItemIndex highlightedItemIndex) {
      // The results are retained here and released after the posted callback has run.
      final PersistenceSearchStrategy currentSearchStrategy = mGlobalRunningSearchStrategy;
      final ISearchProgressListener currentProgressListener = mCurrentProgressListener;
      searchResults.retain();
      if (mCurrentProgressListener != null) {
        mUIThreadHandler.post(new Runnable() {

          public void run() {
            Log.i("SearchRequestProcessor", "====start run resultListInitialized");
            currentProgressListener.resultListInitialized(currentSearchStrategy, searchResults,
                highlightedItemIndex);
            Log.i("SearchRequestProcessor", "====resultListInitialized finished");
            searchResults.release();
          }
          
        });
      }
    }

    public void searchCompleted() {
      final PersistenceSearchStrategy currentSearchStrategy = mGlobalRunningSearchStrategy;
      final ISearchProgressListener currentProgressListener = mCurrentProgressListener;
      if (mCurrentProgressListener != null) {
        mUIThreadHandler.post(new Runnable() {

          public void run() {
            currentProgressListener.searchCompleted(currentSearchStrategy);
          }
          
        });
      }
    }


    /**
     * All drained modifiers share one accessor, which is destroyed once they have run.
     */
    public void runAllCacheModifiers(PersistenceItemCache itemCache) {
      List<QueuedOp> operations = null;
      synchronized (mNextSearchStrategyMonitor) {
        if (mQueuedOperations.size() != 0) {
          // Copied and cleared under the lock so the modifiers can run without blocking threads
          // that are enqueueing.
          operations = new ArrayList<QueuedOp>(mQueuedOperations);
          mQueuedOperations.clear();
        }
      }
      if (operations != null) {
        PersistenceItemCache.CacheAccessor cacheAccessor = itemCache.getAccessor();
        for (QueuedOp currentOp : operations) {
          // Search parts of the drained ops are ignored here.
          if (currentOp.mCacheModifier != null)
            currentOp.mCacheModifier.updateCache(cacheAccessor);
        }
        cacheAccessor.destroy();
      }
    }


    public void run() {
     Engine.checkJNIThreadInit();
      Engine.setPriorityAndPolicy(ITaskExecutor.Priority.PRIORITY_NORMAL);
      // The cache is used only on the search thread. Each operation gets its own accessor, which
      // is destroyed afterwards.
      final PersistenceItemCache itemCache = new PersistenceItemCache();
      try {
        searchLoop:
        while (!Thread.interrupted()) {
          SearchClient runningSearchClient = null;
          ICacheModifier runningCacheModifier = null;
          synchronized (mNextSearchStrategyMonitor) {
            while (true) {
              if (mQueuedOperations.size() == 0) {
                try {
                  mNextSearchStrategyMonitor.wait();
                } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                  break searchLoop;
                }
              } else {
                QueuedOp firstOp = mQueuedOperations.getFirst();
                // A cache modifier on the head op always runs before that op's search. The op
                // stays at the head with its modifier cleared, so the next pass starts its search
                // or drops it.
                if (firstOp.mCacheModifier != null) {
                  // Process the modifier first.
                  runningCacheModifier = firstOp.mCacheModifier;
                  firstOp.mCacheModifier = null;
                  break;
                } else if (firstOp.mSearchStrategy != null) {
                  // A live search op is always its client's most recent one, because
                  // enqueueSearch() clears the search part of any op it supersedes.
                  Assert.assertEquals(firstOp.mSearchClient.mMostRecentSearchOp, firstOp);
                  firstOp.mSearchClient.mRunningSearchStrategy = firstOp.mSearchStrategy;
                  // Cleared so that a later enqueueSearch() aborts this search through
                  // mRunningSearchStrategy instead of clearing an op that has left the queue.
                  firstOp.mSearchClient.mMostRecentSearchOp = null;
                  runningSearchClient = firstOp.mSearchClient;
                  mGlobalRunningSearchStrategy = firstOp.mSearchStrategy;
                  mCurrentProgressListener = firstOp.mSearchListener;
                  mQueuedOperations.removeFirst();
                  break;
                } else {
                  // Aborted or fully processed operation - drop it.
                  mQueuedOperations.removeFirst();
                  break;
                }
              }
            }
          }
          if (runningCacheModifier != null) {
            PersistenceItemCache.CacheAccessor cacheAccessor = itemCache.getAccessor();
            try {
              runningCacheModifier.updateCache(cacheAccessor);
            } finally {
              cacheAccessor.destroy();
            }
          }

          // Only run a query if a search was dequeued.
          if (mGlobalRunningSearchStrategy != null) {
            PersistenceItemCache.CacheAccessor cacheAccessor = itemCache.getAccessor();
            try {
              mGlobalRunningSearchStrategy.runQuery(cacheAccessor, this);
              // Cleared under the monitor, and waiters in destroy() are woken only after the
              // running strategy no longer matches theirs.
              synchronized (mNextSearchStrategyMonitor) {
                runningSearchClient.mRunningSearchStrategy = null;
                mGlobalRunningSearchStrategy = null;
                mCurrentProgressListener = null;
                if (mGlobalRunningSearchWaiterCount > 0) {
                  mNextSearchStrategyMonitor.notifyAll();
                }
              }
            } finally {
              cacheAccessor.destroy();
            }
          }
        }
      } finally {
        // On shutdown, queued searches are skipped but pending cache modifiers still run. The
        // cache is then flushed even if a modifier throws.
        try {
          runAllCacheModifiers(itemCache);
        } finally {
          PersistenceItemCache.CacheAccessor cacheAccessor = itemCache.getAccessor();
          if (cacheAccessor == null) {
            Logger.e(LOG_TAG, "Could not get cache accessor - some stored items may be discarded.");
          } else {
            cacheAccessor.flush();
            cacheAccessor.destroy();
          }
        }
      }
    }
  }


  // Client tracking is disabled, so no client list is kept.
  private final Set<WeakReference<SearchClient>> mActiveClients = null;

  private final LinkedList<QueuedOp> mQueuedOperations = new LinkedList<QueuedOp>();
  private final Map<Long, UpdatableLocalID> mFakedLocalIDs = new HashMap<Long, UpdatableLocalID>();
  private long mNextFakedLocalID = FIRST_FAKE_LOCAL_ID;

  // Newly queued operations are signalled by calling notifyAll() on mNextSearchStrategyMonitor.
  private PersistenceSearchStrategy mGlobalRunningSearchStrategy;
  /**
   * The monitor is the runner itself, so any outside code that synchronizes on the runner shares
   * this lock.
   */
  private final Object mNextSearchStrategyMonitor = this;  // making the variable self-documenting.

  private Thread mSearchThread;  // Set by startThread().

  // The mGlobalRunningSearchWaiterCount > 0 test allows us to avoid notifications if no
  // destroy() operations are outstanding.
  private int mGlobalRunningSearchWaiterCount;

  // Progress callbacks are posted to the thread that created this runner.
  private final Handler mUIThreadHandler = new Handler();


  /**
   * Registers a new faked local ID whose real local ID is resolved later through the given updater.
   */
  public long registerFakedLocalID(FakedLocalIDUpdater updater) {
    // IDs count down from FIRST_FAKE_LOCAL_ID: -2, then -3, then -4.
    synchronized (mFakedLocalIDs) {
      long retVal = mNextFakedLocalID;
      --mNextFakedLocalID;
      mFakedLocalIDs.put(retVal, new UpdatableLocalID(updater, retVal));
      return retVal;
    }
  }

  public void unregisterFakedLocalID(long fakedLocalID) {
    synchronized (mFakedLocalIDs) {
      mFakedLocalIDs.remove(fakedLocalID);
    }
  }



  /**
   * The ID is also recorded in the caller's set so unregisterAllFakedLocalID() can release the
   * whole group.
   */
  public long registerFakedLocalID(FakedLocalIDUpdater updater, Set<Long> fakeLocalIDs) {
    long retVal = registerFakedLocalID(updater);
    fakeLocalIDs.add(retVal);
    return retVal;
  }


  public void unregisterFakedLocalID(long fakedLocalID, Set<Long> fakeLocalIDs) {
    unregisterFakedLocalID(fakedLocalID);
    fakeLocalIDs.remove(fakedLocalID);
  }


  /**
   * The set is cleared only after the loop, because the one-argument overload used inside it never
   * touches the set.
   */
  public void unregisterAllFakedLocalID(Set<Long> fakeLocalIDs) {
    for (long fakedLocalID : fakeLocalIDs)
      unregisterFakedLocalID(fakedLocalID);
    fakeLocalIDs.clear();
  }


  public static boolean isFakedLocalID(long localID) {
    // For example, -2 and -5 are faked, while -1 and 0 are not.
    return localID <= FIRST_FAKE_LOCAL_ID;
  }


  /**
   * @return the current local ID for the passed in faked local ID, or -1 if it is not registered.
   */
  public long unfakeLocalID(long fakedLocalID) {
    UpdatableLocalID updater;
    synchronized (mFakedLocalIDs) {
      updater = mFakedLocalIDs.get(fakedLocalID);
    }
    if (updater == null)
      return -1L;
    else
      return updater.updateAndGetLocalID();
  }

  // Lock accesses to the queued operation list using the next search strategy monitor.
  private void removeSearchesForClient(SearchClient searchClient) {
    synchronized (mNextSearchStrategyMonitor) {
      for (QueuedOp operation : mQueuedOperations) {
        if (operation.mSearchClient == searchClient) {
          operation.mSearchStrategy = null;
          operation.mSearchListener = null;
        }
      }
    }
  }

  /**
   * Creates a new search client.
   */
  public SearchClient createClient() {
    return new SearchClient();
  }


  /**
   * Starts the search thread.
   * @throws IllegalStateException if the thread has been started before.
   */
  public void startThread() {
    // The thread can be started only once per runner.
    if (mSearchThread != null)
      throw new IllegalStateException();
    Log.i(LOG_TAG,"====create new thread");
    mSearchThread = new Thread(new SearchRequestProcessor(), LOG_TAG);
    Log.i(LOG_TAG,"====thread is ready to start");
    mSearchThread.start();
  }

  /**
   * Stops the search thread, aborting any pending search.
   * This method blocks until the search thread has finished.
   */
  public void stopThread() throws InterruptedException {
    // The interrupt ends the loop at its next check or wait. Aborting the running search lets
    // runQuery() return, and join() then waits for the shutdown flush.
    mSearchThread.interrupt();
    // Mark all queued searches as aborted and abort the currently running search.
    PersistenceSearchStrategy currentSearchStrategy;
    synchronized (mNextSearchStrategyMonitor) {
      // Only search parts are cleared. Queued cache modifiers still run during the thread's
      // shutdown.
      for (QueuedOp operation : mQueuedOperations) {
        operation.mSearchStrategy = null;
        operation.mSearchListener = null;
      }
      currentSearchStrategy = mGlobalRunningSearchStrategy;
    }
    if (currentSearchStrategy != null)
      currentSearchStrategy.abortSearch();  // stop the search so the thread stops, if any search is in progress.
    mSearchThread.join();
  }


  /**
   * Enqueues a search request.
   */
  private void enqueueSearch(SearchClient searchClient, PersistenceSearchStrategy searchStrategy,
        ISearchProgressListener progressListener, ICacheModifier cacheModifier) {
    QueuedOp newOp = new QueuedOp();
    newOp.mSearchClient = searchClient;
    newOp.mCacheModifier = cacheModifier;
    newOp.mSearchStrategy = searchStrategy;
    newOp.mSearchListener = progressListener;
    PersistenceSearchStrategy currentSearchStrategy;
    synchronized (mNextSearchStrategyMonitor) {
      currentSearchStrategy = searchClient.mRunningSearchStrategy;
      // The superseded op stays queued with only its search part cleared, so any cache modifier it
      // carries still runs.
      if (searchClient.mMostRecentSearchOp != null) {
        searchClient.mMostRecentSearchOp.mSearchStrategy = null;
        searchClient.mMostRecentSearchOp.mSearchListener = null;
        searchClient.mMostRecentSearchOp = null;
      }
      searchClient.mMostRecentSearchOp = newOp;
      mQueuedOperations.add(newOp);
      // Wakes the search thread if it waits on an empty queue.
      mNextSearchStrategyMonitor.notifyAll();
    }

    // The client's running search is aborted after the new op is queued, so the search thread
    // moves on to the new request.
    if (currentSearchStrategy != null)  // abort the client's search in progress.
      currentSearchStrategy.abortSearch();
  }


  public static ICacheModifier getCacheFlushModifier(ICacheModifier nestedModifier) {
    // A null nested modifier yields the shared flusher. Otherwise the wrapper runs the nested
    // modifier and then flushes.
    return (nestedModifier == null ? mCacheFlusher : new NestedFlushCacheModifier(nestedModifier));
  }

  /**
   * Cache modifiers are never superseded. Every one is queued in order and runs on the search
   * thread.
   */
  public void enqueueCacheModifier(SearchClient searchClient, ICacheModifier cacheModifier) {
    QueuedOp newOp = new QueuedOp();
    newOp.mSearchClient = searchClient;
    newOp.mCacheModifier = cacheModifier;
    synchronized (mNextSearchStrategyMonitor) {
      mQueuedOperations.add(newOp);
      mNextSearchStrategyMonitor.notifyAll();
    }
  }

  public void enqueueCacheModifier(ICacheModifier cacheModifier) {
    enqueueCacheModifier(null, cacheModifier);
  }

  private void flushCache(SearchClient searchClient) {
    enqueueCacheModifier(searchClient, getCacheFlushModifier(null));
  }


  private static void dumpClientList(Set<WeakReference<SearchClient>> clientList) {
    Logger.i(LOG_TAG, "Active client list:");
    if (clientList.size() == 0) {
      Logger.i(LOG_TAG, "  (no active clients)");
    } else {
      for (WeakReference<SearchClient> currentClientRef : clientList) {
        SearchClient currentClient = currentClientRef.get();
        if (currentClient == null)
          Logger.i(LOG_TAG, "  Client found that has been dealloced but not destroyed.");
        else
          Logger.i(LOG_TAG, "  Client " + currentClient + ": runningSearchStrategy = " + currentClient.mRunningSearchStrategy +
              ", mostRecentSearchOp = " + currentClient.mMostRecentSearchOp + ", destroyed = " + currentClient.mDestroyed);
      }
    }
  }

  private static void dumpOperationList(List<QueuedOp> queuedOperations) {
    Logger.i(LOG_TAG, "Queued operations:");
    if (queuedOperations.size() == 0) {
      Logger.i(LOG_TAG, "  (no queued operations)");
    } else {
      for (QueuedOp currentOperation : queuedOperations) {
        Logger.i(LOG_TAG, "  Operation " + currentOperation + ": searchClient = " + currentOperation.mSearchClient +
            ", cacheModifier = " + currentOperation.mCacheModifier + ", searchStrategy = " + currentOperation.mSearchStrategy +
            ", searchStrategy = " + currentOperation.mSearchStrategy);
      }
    }
  }


  private static void dumpFakedLocalIDs(Map<Long, UpdatableLocalID> fakedIDs) {
    Logger.i(LOG_TAG, "Faked local IDs:");
    if (fakedIDs.size() == 0) {
      Logger.i(LOG_TAG, "  (no faked local IDs)");
    } else {
      for (Map.Entry<Long, UpdatableLocalID> currentFakedID : fakedIDs.entrySet())
        Logger.i(LOG_TAG, "  " + currentFakedID.getKey() + " -> (" + currentFakedID.getValue().mCurrentLocalID + ", " + currentFakedID.getValue().mUpdater + ')');
    }
  }

  private void dumpState() {
    synchronized (mNextSearchStrategyMonitor) {
      // Locks are taken monitor first, then the ID map. Nesting them in the other order elsewhere
      // could deadlock.
      synchronized (mFakedLocalIDs) {
        dumpClientList(mActiveClients);
        dumpOperationList(mQueuedOperations);
        dumpFakedLocalIDs(mFakedLocalIDs);
      }
    }
  }
}
