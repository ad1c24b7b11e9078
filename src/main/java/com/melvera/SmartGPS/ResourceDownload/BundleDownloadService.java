/*
 * Runs a bound service that downloads a queue of bundle providers one at a time, each through a
 * BundleDownloader task, and reports progress both to an ongoing status-bar notification and to an
 * optional ResultReceiver. A client binds, loads the queue with setDownloadTasks, then calls
 * startDownloadNextTask; from there the downloader's listener callbacks drive the flow. onStarted
 * takes the wake and Wi-Fi locks, and onFinished either starts a post-processor thread or calls
 * onDownloaderFinished, which releases the locks and then either starts the next provider or sends
 * the finished code and shuts down. When a download fails because no allowed network is reachable,
 * a connectivity receiver is registered and retries the same provider once a connection returns. A
 * non-null mDownloader marks a task in progress, and shutDownService calls stopSelf only while no
 * client is bound.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.NotificationBarIds;
import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 資源檔案下載服務類別. 依序下載佇列中的 Bundle 資源；若因網路無法連線而下載失敗，
 * Service 會註冊 Broadcast Receiver，於網路恢復連線時重新開始下載。
 */
public final class BundleDownloadService extends Service
{
    /**
     * Lets clients bound in the same process reach the service instance directly; getService is
     * package-private, so only classes in this package can call it.
     */
    public class LocalBinder extends Binder
    {
        BundleDownloadService getService()
        {
            return BundleDownloadService.this;
        }
    }

    private static final String TAG = "BundleDownloadService";

    /**
     * Delay in milliseconds between reposts of mNotificationUpdater. The progress callbacks only
     * change the builder, so the visible notification is refreshed at most once per second.
     */
    private static final int NOTIFICATION_UPDATE_TIMEOUT = 1000;

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Bound to the thread that constructs the service. Notification refreshes and post-processing
     * completion are posted through it, so they run on that thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Providers still waiting to download. The head is removed when its task starts, so the
     * provider in progress is held only in mBundleProvider.
     */
    private final Queue<BundleProvider> mDownloadQueue = new LinkedList<BundleProvider>();
    /**
     * The provider currently in progress. It is kept after a failure so the network receiver can
     * retry it and the result senders can look up its message IDs.
     */
    private BundleProvider mBundleProvider;
    /**
     * The ongoing notification's ID comes from one enum ordinal and the failure notification's ID
     * from another, so both can be shown at once.
     */
    private final int mNID = NotificationBarIds.BUNDLE_DOWNLOAD_RUNNING.ordinal();
    private BundleDownloader mDownloader;
    private ResultReceiver mResultReceiver;

    /**
     * Incremented in onBind and onRebind and decremented in onUnbind; shutDownService stops the
     * service only when this is zero.
     */
    private int mBindCount;  // 紀錄目前有幾個 bound clients
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    private final IBinder mBinder = new LocalBinder();
    
    /**
     * Set just before the post-processor thread starts and cleared in the listener's doFinish, so
     * setResultReceiver can send the post-processing code to a receiver attached in between.
     */
    private boolean mIsPostProcessing;
    
    @Override
    public void onCreate()
    {
        Logger.i(TAG, "Service created");

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping either notification launches MainActivity the way the launcher does.
        Intent notificationIntent = new Intent(BundleDownloadService.this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Set up the notification for the status bar
        mNotificationBuilder = new NotificationCompat.Builder(this)
            .setContentIntent(PendingIntent.getActivity(BundleDownloadService.this, 0, notificationIntent, 0))
            .setContentTitle(getString(R.string.ID_SERVICE_NOTIFICATION_BUNDLE_DOWNLOAD_TITLE))
            .setOngoing(true)   // cannot be dismissed by user
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, false)
            .setSmallIcon(R.drawable.adp_global_launchersmall_icon);
        
        mNotificationManager.cancel(mNID);  // 取消殘留的 notification icon，避免重複顯示
        
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // The release string is compared exactly, so only "4.2.1" gets a full wake lock with
        // ON_AFTER_RELEASE; every other release gets a partial wake lock that keeps only the CPU
        // running.
        if (android.os.Build.VERSION.RELEASE.equals("4.2.1"))
        {
        	mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ON_AFTER_RELEASE, TAG);
        	Logger.i(TAG, "Android version " + android.os.Build.VERSION.RELEASE + " detected, using FULL_WAKE_LOCK");
        }
        else
        {
	        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        // Created for every run but acquired only when the allowed networks are WIFI_ONLY; see
        // acquireLocks.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Not sticky, so the system does not recreate the service after killing it; work starts
        // only through calls from bound clients.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy()
    {
        // The repeating refresh is removed first so it cannot repost the notification after the
        // cancel on the next line.
        mHandler.removeCallbacks(mNotificationUpdater);
        mNotificationManager.cancel(mNID);
        stopDownloadTask();
        // The receiver is registered only after a network failure, so here it is often not
        // registered, and the resulting IllegalArgumentException is ignored.
        try
        {
            unregisterReceiver(mNetworkChangeReceiver);
        }
        catch (IllegalArgumentException ex)
        {
            // receiver is not registered
        }
        // These assertions expect that onDownloaderFinished or onFailed has already released both
        // locks and that every client has unbound.
        Assert.assertTrue(!mWakeLock.isHeld());
        Assert.assertTrue(!mWifiLock.isHeld());
        Assert.assertEquals(mBindCount, 0L);
        Logger.i(TAG, "Service destroyed");
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        mBindCount++;
        return mBinder;
    }


    @Override
    public void onRebind(Intent intent)
    {
        mBindCount++;
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        Assert.assertTrue(mBindCount > 0);
        mBindCount--;
        // Returning true makes later binds, after all clients have unbound, arrive through
        // onRebind, where they are counted again.
        return true;  // true == request onRebind()
    }


    /**
     * A newly attached receiver gets the current state at once instead of waiting for the next
     * event: the post-processing code if that is running, otherwise the downloader's published
     * update. With neither, nothing is sent.
     */
    public void setResultReceiver(ResultReceiver resultReceiver)
    {
        mResultReceiver = resultReceiver;
        if (mIsPostProcessing)
            sendPostProcessingCode();
        else if (mDownloader != null)
            mDownloader.doPublishUpdate();  // publish current state to UIs
    }


    /**
     * 設定下載佇列與允許使用的網路型別。若已有下載工作執行中，則不做設定並回傳 false。
     */
    public boolean setDownloadTasks(Queue<BundleProvider> downloadQueue,
        NetworkConnectivity.AllowedNetworks allowedNetworks)
    {
        // mDownloader is cleared by stopDownloadTask, so new tasks are accepted again after a
        // failure, even while the network receiver is waiting.
        if (mDownloader != null)
        {
            Logger.w(TAG, "There is already a download task running");
            return false;
        }

        Logger.d(TAG, downloadQueue.size() + " download tasks set");
        if (mAllowedNetworks != allowedNetworks)
            Logger.v(TAG, "AllowedNetworks: old[" + mAllowedNetworks + "] new[" + allowedNetworks + "]");
        mAllowedNetworks = allowedNetworks;
        // The caller's queue is copied, so later changes to it do not reach the service. An empty
        // queue is accepted here, but startDownloadNextTask asserts that the queue is not empty.
        mDownloadQueue.clear();
        mDownloadQueue.addAll(downloadQueue);
        return true;
    }


    public void startDownloadNextTask()
    {
        // Preconditions are no active downloader and at least one queued provider, as after
        // setDownloadTasks returned true or after onDownloaderFinished cleared the finished task.
        Assert.assertNull(mDownloader);
        Assert.assertNotNull(mDownloadQueue);
        Assert.assertTrue(!mDownloadQueue.isEmpty());
        
        // Clears a failure notification left by an earlier attempt before the new attempt starts.
        mNotificationManager.cancel(NotificationBarIds.BUNDLE_DOWNLOAD_FAILED.ordinal());
        
        String externalStorageState = Environment.getExternalStorageState();
        // If external storage is not mounted, the queue is left as it is, a failure notification
        // is shown and the service shuts down without sending any code to the receiver.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
        	startDownloadTask(mDownloadQueue.remove());
        }
        else 
        {
        	showFailedNotification(R.string.ID_SERVICE_NOTIFICATION_BUNDLE_DOWNLOAD_STORAGE_UNAVAILABLE_TEXT);
        	shutDownService();
        	Logger.w(TAG, getString(R.string.ID_SERVICE_NOTIFICATION_BUNDLE_DOWNLOAD_STORAGE_UNAVAILABLE_TEXT));
        }
    }

    
    /**
     * If no allowed network is available, sends failure code 6 and shuts down without registering
     * the network receiver, since only onFailed registers it. Otherwise starts a BundleDownloader
     * for the provider and the one-second notification refresh.
     */
    private void startDownloadTask(BundleProvider bundleProvider)
    {
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkAvailable = NetworkConnectivity.determineConnectivity(mAllowedNetworks, connManager);
        if (!isNetworkAvailable)
        {
            Logger.w(TAG, "Cannot connect to network / allowed networks are unavailable");
            sendFailedCode(bundleProvider, BundleProvider.FailedType.FAILED_NETWORK_CANNOT_CONNECT);
            shutDownService();
        }
        else
        {
            try
            {
            	// Assigned before anything that can throw, so the catch block can look up this
            	// provider's FAILED message.
            	mBundleProvider = bundleProvider;
                mBundleProvider.setContext(getApplicationContext());
                Logger.d(TAG, "create bundle downloader for type: " + mBundleProvider.getType());
                mDownloader = new BundleDownloader(
                    mBundleProvider, mProgressUpdateListener, mAllowedNetworks,
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE));
                mDownloader.execute();
                // The first post runs the updater right away; the text set next appears at the
                // following refresh.
                mHandler.post(mNotificationUpdater);
                mNotificationBuilder.setContentText(
                    getString(mBundleProvider.getMessageIDForType(BundleProvider.MessageType.DOWNLOADING)))
                    .setTicker(getString(mBundleProvider.getMessageIDForType(BundleProvider.MessageType.STARTED)));
            }
            catch (Exception ex)
            {
                Logger.w(TAG, "Failed to start downloading bundles", ex);
                int textID = mBundleProvider.getMessageIDForType(BundleProvider.MessageType.FAILED);
                showFailedNotification(textID);
                shutDownService();
            }
        }
        
    }
    
    /**
     * Stop current running bundle download.
     */
    public void stopDownloadTask()
    {
        // Safe to call repeatedly: after the first call mDownloader is null and the call does
        // nothing. Clearing it lets setDownloadTasks accept new tasks and keeps the null assertion
        // in startDownloadNextTask true.
        if (mDownloader != null)
        {
            Logger.i(TAG, "Stopping bundle download");
            mDownloader.cancel(true);
            mDownloader = null;
            mHandler.removeCallbacks(mNotificationUpdater);
        }
    }


    public boolean isDownloading()
    {
        // Only a RUNNING task counts; a downloader that is still PENDING, or FINISHED but not yet
        // cleared, gives false.
        return (mDownloader != null) && (mDownloader.getStatus() == AsyncTask.Status.RUNNING);
    }


    /**
     * Posts the builder's current state and reschedules itself, until stopDownloadTask or
     * onDestroy removes it from the handler.
     */
    private final Runnable mNotificationUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            mNotificationManager.notify(mNID, mNotificationBuilder.build());
            mHandler.postDelayed(this, NOTIFICATION_UPDATE_TIMEOUT);
        }
    };

    /**
     * WIFI_ONLY until setDownloadTasks replaces it; it also decides whether the Wi-Fi lock is
     * acquired and released.
     */
    private NetworkConnectivity.AllowedNetworks mAllowedNetworks = NetworkConnectivity.AllowedNetworks.WIFI_ONLY;

    /**
     * On each connectivity broadcast it rechecks the same allowed networks. Once connected, it
     * unregisters itself before retrying, so a later broadcast cannot start a second downloader
     * for the same provider.
     */
    private final BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
            boolean isConnected = NetworkConnectivity.determineConnectivity(mAllowedNetworks, connManager);
            if (isConnected)
            {
                Logger.i(TAG, "Network is connected, start next download task");
                context.unregisterReceiver(mNetworkChangeReceiver);
                Assert.assertNotNull(mBundleProvider);
                startDownloadTask(mBundleProvider);
            }
        }
    };

    /**
     * Releases the locks taken in onStarted, so it relies on onStarted having run for this task.
     * Example with two queued providers: the first one's finish starts the second, and the second
     * one's finish sends code 4 and shuts down.
     */
    private void onDownloaderFinished(boolean isStopped)
    {
        releaseLocks();
        
        if (!isStopped && !mDownloadQueue.isEmpty())
        {
            // Clears the finished downloader so the null assertion in startDownloadNextTask holds.
            stopDownloadTask();
            startDownloadNextTask();
        }
        else
        {
            sendFinishedCode(mBundleProvider, isStopped);
            shutDownService();
        }
    }


    private void sendPostProcessingCode()
    {
        if (mResultReceiver != null)
        {
        	Bundle values = new Bundle();
            // The description comes from the provider's post-processor description ID and is sent
            // with code 8.
            String description = getString(mBundleProvider.getPostProcessorDescription());
            values.putString("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC", description);
            mResultReceiver.send(8, values);
        }
    	
    }
    
    private void sendFinishedCode(BundleProvider bundleProvider, boolean isStopped)
    {
        if (mResultReceiver != null)
        {
            int resultCode;
            int textID;
            // A stopped run sends code 5 with the STOPPED message; otherwise code 4 with the
            // FINISHED message. Without a receiver nothing is sent.
            if (isStopped)
            {
                resultCode = 5;
                textID = bundleProvider.getMessageIDForType(BundleProvider.MessageType.STOPPED);
            }
            else
            {
                resultCode = 4;
                textID = bundleProvider.getMessageIDForType(BundleProvider.MessageType.FINISHED);
            }

            Bundle values = new Bundle();
            values.putInt("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID", textID);
            mResultReceiver.send(resultCode, values);
        }
    }


    /**
     * Unlike the other senders, this one shows the failure notification even when no receiver is
     * attached.
     */
    private void sendFailedCode(BundleProvider bundleProvider, BundleProvider.FailedType failedType)
    {
        int textID = bundleProvider.getMessageIDForType(failedType);

        if (mResultReceiver != null)
        {
        	Bundle values = new Bundle();
            values.putInt("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID", textID);
            mResultReceiver.send(6, values);
        }
        
        showFailedNotification(textID);
    }


    private void shutDownService()
    {
        Logger.i(TAG, "shut down service");
        // Detaches the post-processing listener and stops any downloader. While a client is bound
        // the service keeps running, because this is the only place the service calls stopSelf.
        if (mBundleProvider != null)
            mBundleProvider.setPostProcessProgressListener(null);
        stopDownloadTask();

        if (mBindCount == 0)
        {
            Logger.v(TAG, "no clients are bound, stop self");
            stopSelf();
        }
    }


    /**
     * Callbacks from BundleDownloader change only the builder, which mNotificationUpdater shows,
     * and forward each stage to the receiver with codes 7, 1, 2 and 3.
     */
    private final BundleDownloader.ProgressUpdateListener mProgressUpdateListener = new BundleDownloader.ProgressUpdateListener()
    {
        @Override
        public void onStarted()
        {
            // Makes the service foreground with the ongoing notification, then clears the progress
            // bar and percentage left by an earlier task.
            BundleDownloadService.this.startForeground(mNID, mNotificationBuilder.build());
            mNotificationBuilder.setProgress(0, 0, false);
            mNotificationBuilder.setContentInfo(""); // reset

            if (mResultReceiver != null)
            {
                String description = getString(mBundleProvider.getMessageIDForType(BundleProvider.MessageType.STARTED));
                Bundle values = new Bundle();
                values.putString("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC", description);
                mResultReceiver.send(7, values);
            }

            // Released again in onDownloaderFinished or onFailed.
            acquireLocks();
        }


        @Override
        public void onCurrentFileProgressUpdated(int fileProgress, int fileSize)
        {
            mNotificationBuilder.setProgress(fileSize, fileProgress, false);
            // For example, fileProgress 512 of fileSize 2048 gives 25.0, shown as "25.0%".
            float percentage = 100 * (float)fileProgress / fileSize;
            mNotificationBuilder.setContentInfo(String.format("%.1f%%", percentage));

            if (mResultReceiver != null)
            {
                String description = getString(mBundleProvider.getMessageIDForType(BundleProvider.MessageType.DOWNLOADING));
                Bundle values = new Bundle();
                values.putInt("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_FILE_SIZE", fileSize);
                values.putInt("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_FILE_PROGRESS", fileProgress);
                values.putString("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC", description);
                mResultReceiver.send(1, values);
            }
        }


        @Override
        public void onDownloadProgressUpdated(int progressCounter, int totalFileCount)
        {
            // For example, "<downloading message> (3/10 files)"; the bar is left to the
            // file-progress callback.
            mNotificationBuilder.setContentText(
                String.format("%s (%d/%d files)",
                    getString(mBundleProvider.getMessageIDForType(BundleProvider.MessageType.DOWNLOADING)),
                    progressCounter, totalFileCount));

            if (mResultReceiver != null)
            {
                Bundle values = new Bundle();
                values.putInt("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_FILE_COUNT", totalFileCount);
                values.putInt("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_PROGRESS", progressCounter);
                mResultReceiver.send(2, values);
            }
        }


        @Override
        public void onVerifyProgressUpdated(int progressCounter, int totalFileCount)
        {
            mNotificationBuilder.setProgress(totalFileCount, progressCounter, false);
            // Verification reuses the same bar and percentage: 7 of 20 files gives "35.0%".
            float percentage = 100 * (float)progressCounter / totalFileCount;
            mNotificationBuilder.setContentInfo(String.format("%.1f%%", percentage));
            mNotificationBuilder.setContentText(
                String.format("%s (%d/%d files)",
                    getString(mBundleProvider.getMessageIDForType(BundleProvider.MessageType.VERIFYING)),
                    progressCounter, totalFileCount));


            if (mResultReceiver != null)
            {
                String description = getString(mBundleProvider.getMessageIDForType(BundleProvider.MessageType.VERIFYING));
                Bundle values = new Bundle();
                values.putInt("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_FILE_COUNT", totalFileCount);
                values.putInt("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_PROGRESS", progressCounter);
                values.putString("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC", description);
                mResultReceiver.send(3, values);
            }
        }


        @Override
        public void onFinished(boolean isStoppedEarly)
        {
            Logger.i(TAG, "Bundle download finished, stopped early=" + isStoppedEarly);

            // 根據 Bundle 是否需要後處理做進一步設定與執行
            if (isStoppedEarly || !mBundleProvider.requirePostProcess())
            {
                onDownloaderFinished(isStoppedEarly);
                stopForeground(true);
            } 
            else  // 需要後處理，則在另一個執行緒啟動 post-processor
            {
                // Success and failure both end in doFinish, and both are passed on as not stopped,
                // so the remaining queue continues either way.
                BundleProvider.PostProcessProgressListener pppListener = new BundleProvider.PostProcessProgressListener()
                {
                    @Override
                    public void onCompletion()
                    {
                        Logger.d(TAG, "Post processing completed");
                        doFinish();
                    }


                    @Override
                    public void onFailure()
                    {
                        Logger.e(TAG, "Post processing failed");
                        doFinish();
                    }

                    private void doFinish()
                    {
                    	// Runs on the post-processing thread; the posted runnable moves the
                    	// foreground and queue work back to the handler's thread.
                    	mIsPostProcessing = false;
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                stopForeground(true);
                                onDownloaderFinished(false);
                            }
                        });
                    }
                };

                // A missing post-processor is treated as a stopped run: code 5 is sent and the
                // service shuts down even if providers remain.
                Runnable postProcesssor = mBundleProvider.getPostProcessor();
                if (postProcesssor != null)
                {
                    // The listener is set before the thread starts, so it is in place when the
                    // runnable runs.
                    mBundleProvider.setPostProcessProgressListener(pppListener);
                    String threadTag = getString(mBundleProvider.getPostProcessorDescription());
                    // Set before the thread starts, so a receiver set from now on gets the
                    // post-processing code.
                    mIsPostProcessing = true;
                    Thread postProcessThread = new Thread(postProcesssor, threadTag);
                    postProcessThread.start();

                    // The bar is hidden during post-processing because no progress values come
                    // from it.
                    mNotificationBuilder
                        .setProgress(0, 0, false)
                        .setContentInfo("")
                        .setContentText(getString(mBundleProvider.getPostProcessorDescription()));
                    sendPostProcessingCode();
                }
                else  // unable to get the post-processor runnable
                {
                    Logger.w(TAG, "Unable get the post-processor runnable");
                    onDownloaderFinished(true);
                    stopForeground(true);
                }
            }
        }


        @Override
        public void onFailed(BundleProvider.FailedType failedType)
        {
            Logger.w(TAG, "Bundle download failed");
            // The provider is kept in mBundleProvider for a retry. The service is not shut down
            // here, so it stays alive waiting for the network or for new tasks.
            sendFailedCode(mBundleProvider, failedType);
            stopDownloadTask();
            stopForeground(true);
            releaseLocks();

            // Only a network failure arms the receiver; other failure types leave the service
            // idle.
            if (failedType == BundleProvider.FailedType.FAILED_NETWORK_CANNOT_CONNECT)
                registerReceiver(mNetworkChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }


    };


    /**
     * Shown only while the SDK's shared instance reports no connection. It replaces any earlier
     * failure notification under the same ID and clears itself when tapped.
     */
    private void showFailedNotification(int contentTextID)
    {
    	/* 若 Smart GPS 未與顯示器連接才發出錯誤通知 */
    	if (!MySpinServerSDK.sharedInstance().isConnected())
    	{
    		int failedID = NotificationBarIds.BUNDLE_DOWNLOAD_FAILED.ordinal();
            mNotificationManager.cancel(failedID);
            String contentText = getString(contentTextID);
            
            Intent notificationIntent = new Intent(BundleDownloadService.this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            NotificationCompat.Builder failedNotification = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(BundleDownloadService.this, 0, notificationIntent, 0))
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentTitle(getString(R.string.ID_SERVICE_NOTIFICATION_BUNDLE_DOWNLOAD_TITLE))
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.adp_global_launchersmall_icon)
                .setTicker(contentText);
            mNotificationManager.notify(failedID, failedNotification.build());
    	}

    }


    /**
     * releaseLocks checks the same field, so it must not change between the two calls;
     * setDownloadTasks refuses a change while a downloader exists.
     */
    private void acquireLocks()
    {
        mWakeLock.acquire();
        if (mAllowedNetworks == NetworkConnectivity.AllowedNetworks.WIFI_ONLY)
            mWifiLock.acquire();
        Logger.v(TAG,"WakeLock acquired");
    }


    /**
     * Releases the locks in reverse order, mirroring acquireLocks.
     */
    private void releaseLocks()
    {
        if (mAllowedNetworks == NetworkConnectivity.AllowedNetworks.WIFI_ONLY)
            mWifiLock.release();
        mWakeLock.release();
        Logger.v(TAG,"WakeLock released");
    }
}
