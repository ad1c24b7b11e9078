package com.quanotra.SmartEco.EngineManager.EngineService;

import android.content.ContextWrapper;

import com.quanotra.EML.Searching.CloudMadeResources;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Sets up the CloudMade services on their own thread while the engine starts: builds the
 * {@link CloudMadeResources} from the registered parameters' config, registers them with the
 * {@link SingletonObjectRegistry} (where the data store waits for them) and tells the engine
 * manager's CloudMade listeners.
 */
public class InitCloudMadeTask implements Runnable {

    private static final String LOG_TAG = "InitCloudMadeTask";

    private final ContextWrapper mContext;
    private final EngineManager mEngineManager;
    private final boolean mWeatherMapSupported;

    public InitCloudMadeTask(ContextWrapper context, EngineManager engineManager, boolean weatherMapSupported) {
        mContext = context;
        mEngineManager = engineManager;
        mWeatherMapSupported = weatherMapSupported;
    }

    @Override
    public void run() {
        mEngineManager.notifyCloudMadeValidationStarted();
        CloudMadeResources resources = new CloudMadeResources(
                EngineServiceParameters.getInstance().getCloudMadeConfig(), mContext);
        SingletonObjectRegistry.getInstance().registerObject(CloudMadeResources.class, resources);
        Logger.i(LOG_TAG, "CloudMade ready; weather maps " + (mWeatherMapSupported ? "supported" : "not supported"));
        mEngineManager.notifyCloudMadeInitialisationComplete();
    }
}
