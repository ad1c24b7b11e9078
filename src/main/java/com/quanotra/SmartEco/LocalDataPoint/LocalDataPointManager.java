/*
 * Runs a set of named data-point providers on one low-priority background looper thread, keeping
 * each provider's list of points current and pushing changes to listeners. Public methods may be
 * called from any thread, because they only post Runnables or messages to mHandler. handleMessage
 * or those Runnables then act on mProviders, so that map is only read and changed on the looper
 * thread. After each update, a ProviderMetaData reschedules itself and forwards the update to an
 * aggregate list and a chained list, found by name. It also reacts to connectivity broadcasts.
 * Only one instance may exist until destroy is called.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.ITaskExecutor;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Searching.HybridDataInitializedListener;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Registered as its own Handler.Callback, so every message, as distinct from a posted Runnable, is
 * handled by handleMessage on mEMLHandlerThread.
 */
public final class LocalDataPointManager implements IActiveGuidanceListener, Handler.Callback, HybridDataInitializedListener {

    static final String LOG_TAG = "LocalDataPointProvider";

    public static final int MAX_POINTS_PER_LIST = 10;

    private static final int MSG_UPDATE_LIST = 0;
    private static final int MSG_CLEAR_LIST = 1;
    private static final int MSG_PAUSE_LIST = 2;
    private static final int MSG_RESUME_LIST = 3;
    private static final int MSG_PAUSE_ALL = 4;
    private static final int MSG_RESUME_ALL = 5;
    private static final int MSG_ADD_LISTENER = 6;
    private static final int MSG_REMOVE_LISTENER = 7;
    private static final int MSG_NETWORK_UPDATE_SWITCH = 9;
    private static final int MSG_FORCE_UPDATE_TRAFFIC = 10;
    private static final int MSG_QUIT = 11;

    /**
     * These lists keep running when pauseUpdateAll is called. The strings equal ListType.toString
     * for SAFETYALERTCLOSE, SAFETYALERTFAR and TRAFFIC, and they are compared with
     * ProviderMetaData.mName.
     */
    private static final List<String> smImportantProviders = Arrays.asList("SafetyAlertClose", "SafetyAlertFar", "Traffic");

    /**
     * Set by the constructor and cleared by destroy; constructing a second manager while it is
     * true throws.
     */
    private static boolean sCreated = false;

    /**
     * Maps each provider name to its metadata. It is touched only on the handler thread, which is
     * why addProvider and clearProviders post Runnables instead of changing it directly.
     */
    private final HashMap<String, ProviderMetaData> mProviders = new HashMap<String, ProviderMetaData>();
    /**
     * Holds a strong reference to every live listener wrapper. This keeps the wrapper alive as a
     * key in the provider's weak ListenerList until removeListener takes it out. Access is guarded
     * by synchronizing on the list itself.
     */
    private List<ListenerSynchronizationWrapper> mWrappedListeners = new LinkedList<ListenerSynchronizationWrapper>();
    /**
     * Maps an aggregate list name to the names of the providers registered under it. Unlike
     * mProviders, it is changed at once on the calling thread.
     */
    private final Map<String, Set<String>> mAggregateMap = new HashMap<String, Set<String>>();

    private final Engine mEngine;
    private final Handler mHandler;
    private final IActiveGuidanceListener.NativeAdapter mActiveGuidanceManagerListenerAdapter;
    private final EMLHandlerThread mEMLHandlerThread;

    private boolean mLiveTrafficEnabled;

    private final Context mContext;

    public LocalDataPointManager(Engine engine, Context context) {
        mContext = context;
        if (sCreated) {
            throw new RuntimeException("Only one of these should be created per application.");
        }

        sCreated = true;
        mEngine = engine;

        // The thread must be started before getLooper is called, because getLooper waits until the
        // thread has prepared its looper.
        mEMLHandlerThread = new EMLHandlerThread(LOG_TAG);
        mEMLHandlerThread.start();

        mHandler = new Handler(mEMLHandlerThread.getLooper(), this);

        mActiveGuidanceManagerListenerAdapter = new IActiveGuidanceListener.NativeAdapter(this);
        if (mEngine != null) {
            ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();
            if (activeGuidanceManager != null) {
                activeGuidanceManager.addListener(this);
            }
        }
    }

    public void addProvider(ListType name, ListType aggregated, ListType chained, float timer, Provider provider) {
        Assert.assertNotNull(name);
        Assert.assertNotNull(provider);
        addProvider(name.toString(), aggregated != null ? aggregated.toString() : null, chained != null ? chained.toString() : null, timer, provider);
    }

    public void addProvider(final String name, final String aggregated, final String chained, final float timer, final Provider provider) {
        Assert.assertNotNull(name);
        Assert.assertNotNull(provider);

        // Aggregate membership is recorded at once on this thread, so getProvidersToAggregate can
        // return the new name before the provider exists in mProviders. Adding the same name twice
        // leaves a single entry, because the members are kept in a set.
        if (aggregated != null) {
            if (mAggregateMap.containsKey(aggregated)) {
                mAggregateMap.get(aggregated).add(name);
            } else {
                Set<String> set = new HashSet<String>();
                set.add(name);
                mAggregateMap.put(aggregated, set);
            }
        }

        // When a provider with the same name already exists, it is quit first, which unregisters
        // its receiver, releases its list and destroys its provider. Listeners attached to the old
        // metadata are not moved to the new one.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                ProviderMetaData oldProviderMetaData = mProviders.get(name);
                if (oldProviderMetaData != null) {
                    oldProviderMetaData.quit();
                    mProviders.remove(name);
                }

                ProviderMetaData pmd = new ProviderMetaData(name, aggregated, chained, timer, provider);
                mProviders.put(name, pmd);
            }
        });
    }

    public void clearProviders() {
        // Only aggregate membership is cleared synchronously; the providers are quit and removed
        // later, on the handler thread.
        mAggregateMap.clear();

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Logger.i(LOG_TAG, "clearing Providers");
                Iterator<ProviderMetaData> metaDataIterator = mProviders.values().iterator();
                while (metaDataIterator.hasNext()) {
                    metaDataIterator.next().quit();
                }

                mProviders.clear();
            }
        });
    }

    public Handler getHandler() {
        return mHandler;
    }

    public void clearList(ListType name) {
        clearList(name.toString());
    }

    public void clearList(String name) {
        // The list name travels as obj, and handleMessage ignores names that have no registered
        // provider.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CLEAR_LIST, name));
    }

    public void pauseUpdate(ListType name) {
        pauseUpdate(name.toString());
    }

    public void pauseUpdate(String name) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_PAUSE_LIST, name));
    }

    public void pauseUpdateAll() {
        // Pauses every provider except the ones named in smImportantProviders.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_PAUSE_ALL));
    }

    public void resumeUpdate(ListType name) {
        resumeUpdate(name.toString());
    }

    public void resumeUpdate(String name) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESUME_LIST, name));
    }

    public void resumeUpdateAll() {
        Logger.v(LOG_TAG, "Resume all providers");

        // Resumes every provider, including ones paused individually with pauseUpdate. Providers
        // that are already running are left untouched.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESUME_ALL));
    }

    public void forceUpdateTraffic() {
        // Handled on the handler thread, and does nothing when no provider is registered under
        // "Traffic".
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FORCE_UPDATE_TRAFFIC));
    }

    public void addListener(LocalDataPointListener listener, ListType name) {
        addListener(listener, name.toString());
    }

    public void addListener(LocalDataPointListener listener, String name) {
        // Each call creates a new wrapper, so adding the same listener twice for one list gives
        // two wrappers and two callbacks per change. The provider stores the wrapper, never the
        // bare listener.
        ListenerSynchronizationWrapper wrappedListener = new ListenerSynchronizationWrapper(listener, name);
        synchronized (mWrappedListeners) {
            mWrappedListeners.add(wrappedListener);
        }

        // Posts and messages share one FIFO queue. A listener added after addProvider, on the same
        // thread, is therefore attached to the new provider and at once receives its current list.
        // If no provider exists under this name when the message is handled, the wrapper is never
        // attached but stays in mWrappedListeners.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ADD_LISTENER, new ListenerListTypePair(name, wrappedListener)));
    }

    public void removeListener(LocalDataPointListener listener, ListType name) {
        removeListener(listener, name.toString());
    }

    public void removeListener(LocalDataPointListener listener, String name) {
        ListenerSynchronizationWrapper wrapper;
        synchronized (mWrappedListeners) {
            wrapper = findAndRemove(listener, name, mWrappedListeners);
        }

        // stopNotifications runs on the calling thread before the removal message is queued, so no
        // callback reaches the listener once this method returns, even though the wrapper is
        // detached later. Because both are synchronized on the wrapper, it also waits for a
        // callback that is already running to finish.
        if (wrapper != null) {
            wrapper.stopNotifications();
            mHandler.sendMessage(mHandler.obtainMessage(MSG_REMOVE_LISTENER, new ListenerListTypePair(name, wrapper)));
        }
    }

    public void setAllowedNetworks(NetworkConnectivity.AllowedNetworks allowedNetworks, EnumSet<ListType> listTypes) {
        HashSet<String> list = new HashSet<String>();
        for (ListType type : listTypes) {
            list.add(type.toString());
        }
        setAllowedNetworks(allowedNetworks, list);
    }

    public void setAllowedNetworks(NetworkConnectivity.AllowedNetworks allowedNetworks, HashSet<String> listTypes) {
        // Every queued network switch is removed first, including switches for other list types,
        // so of the switches still queued only this one is applied. The enum travels as its
        // ordinal in arg1 and is rebuilt with fromInt.
        mHandler.removeMessages(MSG_NETWORK_UPDATE_SWITCH);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_NETWORK_UPDATE_SWITCH, allowedNetworks.ordinal(), 0, listTypes));
    }

    public void updateSafetyAlertLists() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Only the close safety-alert list is refreshed here, and scheduleUpdate sends
                // nothing while that provider is paused.
                ProviderMetaData meta = mProviders.get(ListType.SAFETYALERTCLOSE.toString());
                if (meta != null) {
                    meta.requestUpdateNow();
                }
            }
        });
    }

    public void updateAllSearchLists() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator<ProviderMetaData> metaDataIterator = mProviders.values().iterator();
                while (metaDataIterator.hasNext()) {
                    ProviderMetaData meta = metaDataIterator.next();
                    // Aggregates are skipped here; they are refreshed by a member list's
                    // updateListAndNotify when that member changes.
                    if (meta.isSearchProvider() && !meta.isAggregate()) {
                        meta.requestUpdateNow();
                    }
                }
            }
        });
    }

    public Set<String> getProvidersToAggregate(String type) {
        // Reads the map on the caller's thread, and returns null for a name that has no members.
        return mAggregateMap.get(type);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;

        switch (msg.what) {
            case MSG_UPDATE_LIST:
                // obj is the ProviderMetaData queued by scheduleUpdate, so this case does not look
                // the name up in mProviders.
                ProviderMetaData metaData = (ProviderMetaData) msg.obj;
                metaData.updateListAndNotify();
                break;

            case MSG_CLEAR_LIST:
                metaData = mProviders.get(msg.obj);
                if (metaData != null) {
                    metaData.clear();
                }
                break;

            case MSG_PAUSE_LIST:
                metaData = mProviders.get(msg.obj);
                if (metaData != null) {
                    metaData.stop();
                }
                break;

            case MSG_RESUME_LIST:
                metaData = mProviders.get(msg.obj);
                if (metaData != null) {
                    metaData.resume();
                }
                break;

            case MSG_PAUSE_ALL:
                for (ProviderMetaData meta : mProviders.values()) {
                    if (meta != null && !smImportantProviders.contains(meta.mName)) {
                        meta.stop();
                    }
                }
                break;

            case MSG_RESUME_ALL:
                for (ProviderMetaData meta : mProviders.values()) {
                    if (meta != null) {
                        meta.resume();
                    }
                }
                break;

            case MSG_ADD_LISTENER:
                ListenerListTypePair pair = (ListenerListTypePair) msg.obj;
                metaData = mProviders.get(pair.mType);
                if (metaData != null) {
                    metaData.addListener(pair.mListener);
                }
                break;

            case MSG_REMOVE_LISTENER:
                pair = (ListenerListTypePair) msg.obj;
                metaData = mProviders.get(pair.mType);
                if (metaData != null) {
                    metaData.removeListener(pair.mListener);
                }
                break;

            case MSG_NETWORK_UPDATE_SWITCH:
                final NetworkConnectivity.AllowedNetworks allowedNetworks = NetworkConnectivity.AllowedNetworks.fromInt(msg.arg1);
                // The set comes from setAllowedNetworks; names without a registered provider are
                // skipped.
                final HashSet<String> listTypes = (HashSet<String>) msg.obj;

                for (String type : listTypes) {
                    metaData = mProviders.get(type);
                    if (metaData != null) {
                        metaData.setAllowedNetworks(allowedNetworks);
                    }
                }
                break;

            case MSG_FORCE_UPDATE_TRAFFIC:
                metaData = mProviders.get(LocalDataPointManager.ListType.TRAFFIC.toString());
                if (metaData != null) {
                    // The cast throws ClassCastException if a Provider of another class is
                    // registered as "Traffic".
                    TrafficDataPointProvider traffic = (TrafficDataPointProvider) metaData.mProvider;
                    traffic.doFullUpdate();
                }
                break;

            case MSG_QUIT:
                // Providers are quit but stay in mProviders. Quitting the thread stops its looper,
                // so messages sent after this one are not handled.
                for (ProviderMetaData meta : mProviders.values()) {
                    meta.quit();
                }
                mEMLHandlerThread.quit();
                break;

            default:
                // Unknown codes report false back to the Handler.
                result = false;
                Logger.e(LOG_TAG, "Unknown message to handle " + msg.what);
        }

        return result;
    }

    @Override
    public void onActiveRouteChange() {
        // Every provider is asked to refresh at once, aggregates included; paused providers ignore
        // the request.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator<ProviderMetaData> metaIterator = mProviders.values().iterator();
                while (metaIterator.hasNext()) {
                    metaIterator.next().requestUpdateNow();
                }
            }
        });
    }

    @Override
    public void notifyCalculationFailure(RouteDirector routeDirector, Routing.CalcType calcType, Routing.CalcError calcError) {
    }

    @Override
    public NativeAdapter getNativeAdapter() {
        return mActiveGuidanceManagerListenerAdapter;
    }

    @Override
    public void hybridDataInitialized() {
        Logger.d(LOG_TAG, "Hybrid Data Initialized - LocalDataPoinProvider requesting initial update");
        // Only providers with a positive timer get this refresh. Lists with a timer of zero wait
        // for another trigger, such as a route change or a change in one of their member lists.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                for (ProviderMetaData metaData : mProviders.values()) {
                    metaData.requestInitialUpdate();
                }
            }
        });
    }

    /**
     * The engine's per-thread setup has to run on the new thread itself. It runs before super.run
     * prepares the looper and starts dispatching messages.
     */
    private static class EMLHandlerThread extends HandlerThread {

        public EMLHandlerThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            Engine.checkJNIThreadInit();
            Engine.setPriorityAndPolicy(ITaskExecutor.Priority.PRIORITY_LOW);

            super.run();
        }
    }

    /**
     * Stops route callbacks, then queues MSG_QUIT behind any pending work. sCreated is reset at
     * once, so a new manager can be built while this one's thread is still draining its queue.
     */
    public void destroy() {
        mAggregateMap.clear();
        if (mEngine != null) {
            ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();
            if (activeGuidanceManager != null) {
                activeGuidanceManager.removeListener(this);
            }
        }

        mHandler.sendEmptyMessage(MSG_QUIT);
        sCreated = false;
    }

    /**
     * Lets removeListener cut off callbacks from any thread. The handler thread calls onChanged
     * and onDistancesUpdated, and once stopNotifications has set the listener to null under the
     * same lock, later calls do nothing.
     */
    private static class ListenerSynchronizationWrapper implements LocalDataPointListener {

        private final String mType;

        private LocalDataPointListener mWrappedListener;

        ListenerSynchronizationWrapper(LocalDataPointListener listenerToWrap, String type) {
            mWrappedListener = listenerToWrap;
            mType = type;
        }

        @Override
        public synchronized void onChanged(LocalDataPointList newData) {
            if (mWrappedListener != null) {
                mWrappedListener.onChanged(newData);
            }
        }

        @Override
        public synchronized void onDistancesUpdated(LocalDataPointList newData) {
            if (mWrappedListener != null) {
                mWrappedListener.onDistancesUpdated(newData);
            }
        }

        public synchronized void stopNotifications() {
            mWrappedListener = null;
        }

        public LocalDataPointListener getWrappedListener() {
            // Read without the wrapper lock by findAndRemove, while the caller holds the lock on
            // mWrappedListeners.
            return mWrappedListener;
        }

        public String getType() {
            return mType;
        }
    }

    /**
     * Message payload that names a list and the wrapper to attach to it or detach from it.
     */
    private static class ListenerListTypePair {

        public String mType;
        public LocalDataPointListener mListener;

        public ListenerListTypePair(String type, LocalDataPointListener listener) {
            mType = type;
            mListener = listener;
        }

    }

    /**
     * Matches on list name and listener equality, and removes only the first match. A listener
     * added twice for one list therefore needs two removeListener calls. Returns null when nothing
     * matches, and the caller must hold the lock on the list.
     */
    private static ListenerSynchronizationWrapper findAndRemove(LocalDataPointListener listener, String type, List<ListenerSynchronizationWrapper> listOfObjects) {
        ListenerSynchronizationWrapper objectToRemove = null;
        for (ListenerSynchronizationWrapper l : listOfObjects) {
            if (l.getType().equals(type)
                    && l.getWrappedListener().equals(listener)) {
                objectToRemove = l;
                break;
            }
        }

        if (objectToRemove != null) {
            listOfObjects.remove(objectToRemove);
        }

        return objectToRemove;
    }

    /**
     * Weak keys let a wrapper drop out once nothing else refers to it, and the values are unused.
     * Iteration order is undefined, so listeners are notified in no fixed order.
     */
    private class ListenerList extends WeakHashMap<LocalDataPointListener, Void> {
    }

    /**
     * Holds the state of one named provider: its points, listeners, timer and running flag. Every
     * method runs on the handler thread except actionAllowedNetworksChange, which the receiver
     * also calls.
     */
    private class ProviderMetaData {

        public final Provider mProvider;

        private final LocalDataPointList mDataPoints;
        private final ListenerList mListeners;
        private final long mUpdateDelay;
        private final String mName;
        private final String mAggregated;
        private final String mChained;

        /**
         * Starts true, and scheduleUpdate sends nothing while it is false.
         */
        private boolean mRunning = true;
        /**
         * Null means no restriction, so network updating stays enabled.
         */
        private NetworkConnectivity.AllowedNetworks mAllowedNetworks;
        /**
         * Registered with the context in the constructor and unregistered in quit. Android
         * delivers it on the main thread, not on the handler thread.
         */
        private final BroadcastReceiver mNetworkBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                actionAllowedNetworksChange();
            }
        };

        public ProviderMetaData(String name, String aggregated, String chained, float updateDelay, Provider provider) {
            mName = name;
            mAggregated = aggregated;
            mChained = chained;
            // Converts seconds to milliseconds with truncation. For example, 30.0 gives 30000,
            // while 0.0005 gives 0, which, like a timer of 0, turns off periodic rescheduling.
            mUpdateDelay = (long) (updateDelay * 1000);
            mDataPoints = new LocalDataPointList();
            mListeners = new ListenerList();

            mProvider = provider;

            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Every metadata registers a receiver of its own, which is why replaced or cleared
            // metadata is always quit rather than just dropped.
            mContext.registerReceiver(mNetworkBroadcastReceiver, intentFilter);
        }

        private void notifyChanged() {
            Iterator<LocalDataPointListener> mListenerIterator = mListeners.keySet().iterator();
            while (mListenerIterator.hasNext()) {
                mListenerIterator.next().onChanged(mDataPoints);
            }
        }

        private void notifyDistanceUpdated() {
            Iterator<LocalDataPointListener> listenerIterator = mListeners.keySet().iterator();
            while (listenerIterator.hasNext()) {
                listenerIterator.next().onDistancesUpdated(mDataPoints);
            }
        }

        private void updateListAndNotify() {
            // Cancels any update already queued for this list, so a request made while this one
            // was pending does not run a second update straight afterwards.
            mHandler.removeMessages(MSG_UPDATE_LIST, this);
            // The provider edits mDataPoints in place, and listeners receive that same list
            // object.
            ListChangeType result = mProvider.updateList(mDataPoints);

            switch (result) {
                case NO_CHANGE:
                    // Do nothing
                    break;
                case DISTANCES_UPDATED:
                    notifyDistanceUpdated();
                    break;
                // An error result and a result that needs aggregation notify listeners just as
                // LIST_CHANGED does.
                case LIST_ERROR:
                case CHANGED_NEEDS_AGGREGATE:
                case LIST_CHANGED:
                default:
                    notifyChanged();
                    break;
            }

            // The aggregate is refreshed only when something changed. With CHANGED_NEEDS_AGGREGATE
            // its update runs now, nested inside this call, so it sees this list's new points
            // before this call returns; any other change only queues an update. An unknown
            // aggregate name finds no metadata, and this step is skipped.
            if (mProviders.get(mAggregated) != null && result != ListChangeType.NO_CHANGE) {
                if (result == ListChangeType.CHANGED_NEEDS_AGGREGATE) {
                    Logger.i(LOG_TAG, "List " + mName + " has requested immediate aggregation");
                    mProviders.get(mAggregated).updateListAndNotify();
                } else {
                    mProviders.get(mAggregated).requestUpdateNow();
                }
            }

            // Unlike the aggregate, the chained list is triggered even for NO_CHANGE, so it gets
            // an update queued after every update of this list.
            if (mProviders.get(mChained) != null) {
                if (result == ListChangeType.CHANGED_NEEDS_AGGREGATE) {
                    Logger.i(LOG_TAG, "List " + mName + " has requested immediate chaining");
                    mProviders.get(mChained).updateListAndNotify();
                } else {
                    mProviders.get(mChained).requestUpdateNow();
                }
            }

            // Periodic lists reschedule themselves after each update. With mUpdateDelay at 30000,
            // the next MSG_UPDATE_LIST for this metadata is due 30 s later, unless stop removes it
            // first.
            if (mUpdateDelay > 0) {
                scheduleUpdate(mUpdateDelay);
            }
        }

        public boolean isSearchProvider() {
            return mProvider.isSearchProvider();
        }

        public boolean isAggregate() {
            return mProvider.isAggregate();
        }

        public void requestUpdateNow() {
            scheduleUpdate(0);
        }

        public void requestInitialUpdate() {
            // Lists without a timer are left alone here.
            if (mUpdateDelay > 0) {
                scheduleUpdate(0);
            }
        }

        private void scheduleUpdate(long delay) {
            if (mRunning) {
                // The metadata itself is the message object, so removeMessages(MSG_UPDATE_LIST,
                // this) cancels only this list's updates.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_LIST, ProviderMetaData.this), delay);
            }
        }

        public void addListener(LocalDataPointListener listener) {
            // Sends the current points straight away, even an empty list, so a new listener does
            // not wait for the next change.
            mListeners.put(listener, null);
            listener.onChanged(mDataPoints);
        }

        public void removeListener(LocalDataPointListener listener) {
            mListeners.remove(listener);
        }

        public boolean clear() {
            boolean didClear = false;
            // An empty list is left as it is, with no notification. The return value tells whether
            // anything was cleared.
            if (!mDataPoints.isEmpty()) {
                mDataPoints.clear();
                notifyChanged();
                didClear = true;
            }

            return didClear;
        }

        public boolean stop() {
            boolean didStop = false;

            // Calling stop again returns false and does nothing.
            if (mRunning) {
                Logger.v(LOG_TAG, "Pausing provider " + mName);
                mRunning = false;
                // Drops queued updates so that a paused list does not run one more update.
                mHandler.removeMessages(MSG_UPDATE_LIST, this);
                mProvider.stopBackgroundUpdates();
                didStop = true;
            }

            return didStop;
        }

        public void setAllowedNetworks(NetworkConnectivity.AllowedNetworks allowedNetworks) {
            mAllowedNetworks = allowedNetworks;
            actionAllowedNetworksChange();
        }

        /**
         * Runs on the main thread when the receiver fires, and on the handler thread when called
         * from setAllowedNetworks. An immediate update is queued only when the provider's
         * setNetworkUpdatingEnabled returns true.
         */
        private void actionAllowedNetworksChange() {
            boolean networkUpdatingEnabled;
            if (mAllowedNetworks == null) {
                networkUpdatingEnabled = true;
            } else {
                ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                networkUpdatingEnabled = NetworkConnectivity.determineConnectivity(mAllowedNetworks, conMan);
            }
            if (mProvider.setNetworkUpdatingEnabled(networkUpdatingEnabled)) {
                requestUpdateNow();
            }
        }

        public boolean resume() {
            boolean didResume = false;

            if (!mRunning) {
                Logger.v(LOG_TAG, "Resuming provider " + mName);
                // mRunning must be set before requestUpdateNow, because scheduleUpdate sends
                // nothing while it is false.
                mRunning = true;
                requestUpdateNow();
                didResume = true;
            }

            return didResume;
        }

        /**
         * Ends this metadata for good: the receiver is unregistered, the point list released,
         * updates stopped and the provider destroyed. It must be called at most once, because
         * unregistering a receiver that is no longer registered throws IllegalArgumentException.
         */
        public void quit() {
            mContext.unregisterReceiver(mNetworkBroadcastReceiver);
            mDataPoints.release();
            stop();
            mProvider.destroy();
        }
    }

    public enum PointType {
        TRAFFIC,
        SAFETY_ALERT,
        YELP,
        FOURSQUARE,
        GASBUDDY,
        PARKING,
        AGGREGATED_SEARCH,
        MOBILE01,
        MENUMANIA,
        MOVIE,
        TEMPLATE
    }

    public interface LocalDataPoint extends ReferenceCountable {
        public GeographicCoord getPosition();

        public PointType getDataPointType();

        public boolean isSameAs(LocalDataPoint point);

        /** Metres from the vehicle when the point's list was last updated. */
        public int getDistance();

        public void setDistance(int distance);
    }

    /**
     * The point list handed to listeners, with three flags a provider can set: whether the list
     * was built along the route, the distance at its last update, and an error mark.
     */
    public static class LocalDataPointList extends SmartList<LocalDataPoint> {
        private boolean mCreatedOnRoute = false;
        private long mLastUpdatedDist = 0;
        private boolean mError = false;

        public LocalDataPointList() {
        }

        public LocalDataPointList(LocalDataPointList clone) {
            // Copies the elements through SmartList.addAll, then copies the three flags.
            super.addAll(clone);
            mCreatedOnRoute = clone.wasCreatedOnRoute();
            mLastUpdatedDist = clone.getLastUpdatedDist();
            mError = clone.hasError();
        }

        public void setOnRoute(boolean alongRoute) {
            mCreatedOnRoute = alongRoute;
        }

        public boolean wasCreatedOnRoute() {
            return mCreatedOnRoute;
        }

        public long getLastUpdatedDist() {
            return mLastUpdatedDist;
        }

        public void setLastUpdatedDist(long lastUpdatedDist) {
            mLastUpdatedDist = lastUpdatedDist;
        }

        public void setError(boolean error) {
            mError = error;
        }

        public boolean hasError() {
            return mError;
        }
    }

    public interface LocalDataPointListener {
        // This is called any time the data changes in a meaningful way.
        void onChanged(LocalDataPointList newData);

        // This is called when a new update of the data is received which
        // includes all the same points but with different distance information.
        void onDistancesUpdated(LocalDataPointList newData);
    }

    /**
     * The contract the manager relies on. updateList runs on the handler thread, edits the given
     * list in place and reports how it changed. stopBackgroundUpdates is called on pause and
     * destroy on quit. A true result from setNetworkUpdatingEnabled queues an immediate update.
     */
    public interface Provider {
        ListChangeType updateList(LocalDataPointList dataPoints);

        void stopBackgroundUpdates();

        boolean setNetworkUpdatingEnabled(boolean enabled);

        boolean isSearchProvider();

        boolean isAggregate();

        void destroy();
    }

    /**
     * updateListAndNotify handles each value as follows. NO_CHANGE notifies nobody and leaves the
     * aggregate alone. DISTANCES_UPDATED calls onDistancesUpdated, and every other value calls
     * onChanged. CHANGED_NEEDS_AGGREGATE also updates the aggregate and chained lists at once
     * instead of queueing them.
     */
    public enum ListChangeType {
        NO_CHANGE,
        DISTANCES_UPDATED,
        LIST_CHANGED,
        CHANGED_NEEDS_AGGREGATE,
        LIST_ERROR
    }

    public enum ListType {
        TRAFFIC, SAFETYALERTCLOSE, SAFETYALERTFAR, YELP, FOURSQUARE, GAS_PRICES, IPEEN, PARKING, MOBILE01, AGGREGATEDALERT, AGGREGATEDSEARCH, MENUMANIA, MOTORMOUTH, REDBOX, TEMPLATE, AAA, GOODSAM, SANIDUMP, TRUCKALERT;

        @Override
        public String toString() {
            String str = "";
            switch (this) {
                case SAFETYALERTCLOSE:
                    str = "SafetyAlertClose";
                    break;
                case SAFETYALERTFAR:
                    str = "SafetyAlertFar";
                    break;
                case GAS_PRICES:
                    str = "Gas Prices";
                    break;
                case AGGREGATEDALERT:
                    str = "AggregatedAlert";
                    break;
                case AGGREGATEDSEARCH:
                    str = "AggregatedSearch";
                    break;
                case TRUCKALERT:
                    str = "TruckAlert";
                    break;
                default:
                    String oldName = name().toLowerCase();
                    str = oldName.substring(0, 1).toUpperCase() + oldName.substring(1);
                    break;

            }
            return str;
        }
    }

}
