package com.quanotra.SmartEco.DistributedRoute;

import android.app.Service;
import android.content.Context;
import android.os.Handler;

import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.DistributedRoute.IDistributedRouteManagerDelegate;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.EngineManager.EngineManager;

/**
 * The app's side of the engine's {@link DistributedRouteManager}: the manager's events reach the
 * app's listener on the main thread while this delegate is joined to the manager, and the shared
 * route the manager changes is kept in the engine's DataStore.
 */
public class DistributedRouteManagerDelegate implements IDistributedRouteManagerDelegate {

    private final Handler mHandler;
    private final IDistributedRouteManagerDelegate.NativeAdapter mNativeAdapter = new NativeAdapter(this);
    private DistributedRouteManager mDistributedRouteManager;

    /**
     * The Bluetooth proxy named by the last two arguments shares routes with a car head unit; no
     * datagrams go through it here, as the proxy carries none.
     */
    public DistributedRouteManagerDelegate(Context context, String btProxyServiceName,
                                           Class<? extends Service> btProxyServiceClass) {
        mHandler = new Handler(context.getMainLooper());
    }

    public IDistributedRouteManagerDelegate.NativeAdapter getNativeAdapter() {
        return mNativeAdapter;
    }

    public void setDistributedRouteManager(DistributedRouteManager distributedRouteManager) {
        mDistributedRouteManager = distributedRouteManager;
    }

    /** The manager's events are dropped from now on. */
    public void destroy() {
        mDistributedRouteManager = null;
        mNativeAdapter.destroy();
    }

    @Override
    public void post(final Runnable event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDistributedRouteManager != null) {
                    event.run();
                }
            }
        });
    }

    @Override
    public void storeSharedRoute(PersistentSharedRoute route) {
        DistributedRouteUtils.setPersistentSharedRouteInDataStore(route, EngineManager.getEngineManager().getDataStore());
    }
}
