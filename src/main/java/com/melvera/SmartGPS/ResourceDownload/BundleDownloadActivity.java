/*
 * Shows the progress of one or more bundle downloads and drives a BundleDownloadService that it
 * starts and binds to. onCreate reads a BundleProvider from the intent and queues it, adding a map
 * provider for resource bundles when maps are configured to download separately. It then starts
 * and binds the service, unless a MySpin connection is active, in which case the progress views
 * and buttons are hidden and a hint is shown instead. Once bound, the service gets a result
 * receiver whose callback maps integer result codes onto progress bars, labels, button states and,
 * at the end, a notification plus RESULT_OK. The Start and Stop buttons call straight into the
 * bound service, and onDestroy clears the receiver before unbinding.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.NotificationBarIds;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Handles interaction between download controls and background download service.
 * Download is performed in a {@link android.app.Service}. This class is just a small UI layer on
 * top of it.
 * <p>
 * To make this work, first setup a {@link BundleProvider} instance and put it into the
 * intent extra {@link #INTENT_EXTRA_BUNDLE_PROVIDER} with a String resource ID in
 * {@link #INTENT_EXTRA_TITLE_ID}. Then start this as a subactivity with this intent.
 */
public final class BundleDownloadActivity extends BaseActivity {
    /**
     * Extra key passed into the intent that should be used to call this activity.
     * The extra content is the {@link BundleProvider} that should be downloaded.
     */
    public static final String INTENT_EXTRA_BUNDLE_PROVIDER = "BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER";
    /**
     * Extra key passed into the intent that should be used to call this activity.
     * The extra content is the string resource ID for the text that should be shown as title.
     */
    public static final String INTENT_EXTRA_TITLE_ID = "BundleDownloadActivity.INTENT_EXTRA_TITLE_ID";
    private static final String TAG = "BundleDownloadActivity";

    private ProgressBar mTotalProgressBar;
    private TextView mTotalProgressLabelTextView;
    private ProgressBar mCurrentFileProgressBar;
    private TextView mCurrentFileSizeTextView;
    private TextView mDownloadedFileSizeTextView;
    private TextView mCurrentFileProgressLabelTextView;
    private ControlBar mBottomControlBar;
    private ControlBar mTopControlBar;
    private TextView mTitleTextView;
    private CheckBox mWifiOnlyCheckBox;
    private NotificationCompat.Builder mNotificationBuilder;
    private NotificationManager mNotificationManager;
    /**
     * Providers handed to the service on each Start press. The same queue object is passed every
     * time. It is filled only in onCreate, and only when isViewCyclerRunning() is false; otherwise
     * it stays empty.
     */
    private final Queue<BundleProvider> mDownloadQueue = new LinkedList<>();
    private SharedPreferences mPreferences;
    /**
     * Action IDs returned by ControlBar.addAction. They stay 0 until onCreate adds the buttons,
     * and onServiceConnected uses a value above 0 to tell that the buttons exist.
     */
    private int mStartDownloadButton = 0;
    private int mStopDownloadButton = 0;
    /**
     * Stored in this activity's private preferences; a missing value reads as true, so Wi-Fi only
     * is the default.
     */
    private static final String PREF_KEY_DOWNLOAD_ON_WIFI_ONLY = "BundleDownloadActivity.PREF_KEY_DOWNLOAD_ON_WIFI_ONLY";
    private BundleDownloadService mBoundService;
    /**
     * Holds bindService's return value, so doUnbindService calls unbindService only when the bind
     * request was accepted.
     */
    private boolean mIsBound = false;
    /**
     * The Handler is created while the activity is being constructed, so it is tied to the main
     * looper and the callbacks below may touch views directly.
     */
    private final DownloadResultReceiver mResultReceiver =
            new DownloadResultReceiver(new Handler(), new DownloadResultReceiver.Receiver() {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    // The action description is optional. When present, it replaces the title text
                    // before any result code is handled, so a later code in the same call can
                    // overwrite it again.
                    String currentActionText = resultData.getString(
                            "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC");
                    if (currentActionText != null) {
                        mTitleTextView.setText(currentActionText);
                    }
                    // Unknown result codes fall through the switch with no effect. Codes 1 and 2
                    // update the per-file and total bars, 3 switches to the verification display,
                    // 7 locks the controls, 5 and 6 reset them, and 8 clears everything. Code 4
                    // ends the activity.
                    switch (resultCode) {
                        case 1:
                            int fileProgress = resultData.getInt(
                                    "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_FILE_PROGRESS", 0);
                            int fileSize = resultData.getInt(
                                    "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_FILE_SIZE", 0);
                            // The max is set before the progress because ProgressBar clamps
                            // progress to the current max; a smaller old max would cut the new
                            // value.
                            mCurrentFileProgressBar.setMax(fileSize);
                            mCurrentFileProgressBar.setProgress(fileProgress);
                            // Both values are divided by 1024 before being shown as MB, so a
                            // progress of 51200 is shown as "50.0 MB". String.format uses the
                            // default locale, so the decimal separator follows the device setting.
                            mDownloadedFileSizeTextView.setText(String.format("%.1f MB",
                                    (float) (fileProgress) / 1024));
                            mCurrentFileSizeTextView.setText(String.format("%.1f MB",
                                    (float) (fileSize) / 1024));
                            break;
                        case 2:
                            int totalFileCount = resultData.getInt(
                                    "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_FILE_COUNT", 0);
                            int totalProgress = resultData.getInt(
                                    "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_PROGRESS", 0);
                            // The total bar is measured in files: with a count of 10 and a
                            // progress of 3, it is drawn 30% full.
                            mTotalProgressBar.setMax(totalFileCount);
                            mTotalProgressBar.setProgress(totalProgress);
                            break;
                        // Updates the totals the same way as code 2, but relabels the total bar as
                        // verification. It also clears the per-file bar and size texts, which no
                        // longer apply.
                        case 3:
                            totalFileCount = resultData.getInt(
                                    "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_FILE_COUNT", 0);
                            totalProgress = resultData.getInt(
                                    "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_PROGRESS", 0);
                            mTotalProgressBar.setMax(totalFileCount);
                            mTotalProgressBar.setProgress(totalProgress);
                            mTotalProgressLabelTextView.setText(
                                    R.string.ID_BUNDLE_VERIFY_PROGRESS_TEXT);
                            mCurrentFileProgressBar.setProgress(0);
                            mCurrentFileSizeTextView.setText("");
                            mDownloadedFileSizeTextView.setText("");
                            break;
                        case 4:
                            // getInt with no default returns 0 when the key is missing, and that 0
                            // would be passed to setText and getString as a resource ID.
                            mTitleTextView.setText(resultData.getInt(
                                    "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID"));
                            // ACTION_MAIN with CATEGORY_LAUNCHER makes tapping the notification
                            // open MainActivity the way the launcher icon would.
                            Intent notificationIntent = new Intent(
                                    BundleDownloadActivity.this, MainActivity.class);
                            notificationIntent.setAction(Intent.ACTION_MAIN);
                            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            showFinishedNotification(
                                    resultData.getInt("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID"),
                                    notificationIntent);
                            // This is the only place in this class that finishes the activity,
                            // since the back button is ignored.
                            setResult(RESULT_OK);
                            finish();
                            break;
                        // Mirrors what doDownload does locally, so the controls are also locked
                        // when the service reports a start on its own.
                        case 7:
                            mBottomControlBar.enableAction(mStartDownloadButton, false);
                            mBottomControlBar.enableAction(mStopDownloadButton, true);
                            mWifiOnlyCheckBox.setEnabled(false);
                            mTotalProgressLabelTextView.setText(
                                    R.string.ID_BUNDLE_DOWNLOAD_PROGRESS_TEXT);
                            mCurrentFileProgressLabelTextView.setText(
                                    R.string.ID_BUNDLE_CURRENT_FILE_PROGRESS_TEXT);
                            break;
                        // Codes 5 and 6 are handled identically: the controls return to the idle
                        // state and the title shows the text ID sent by the service.
                        case 5:
                            resetUIViews();
                            mTitleTextView.setText(resultData.getInt(
                                    "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID"));
                            break;
                        case 6:
                            resetUIViews();
                            mTitleTextView.setText(resultData.getInt(
                                    "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID"));
                            break;
                        // Unlike codes 5 and 6, both buttons end up disabled and the Wi-Fi
                        // checkbox keeps whatever enabled state it had.
                        case 8:
                            mTotalProgressLabelTextView.setText("");
                            mCurrentFileProgressLabelTextView.setText("");
                            mTotalProgressBar.setProgress(0);
                            mCurrentFileProgressBar.setProgress(0);
                            mCurrentFileSizeTextView.setText("");
                            mDownloadedFileSizeTextView.setText("");
                            mBottomControlBar.enableAction(mStartDownloadButton, false);
                            mBottomControlBar.enableAction(mStopDownloadButton, false);
                            break;
                    }
                }
            });

    /**
     * Defines callbacks for service binding, passed to bindService(). 
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = ((BundleDownloadService.LocalBinder) service).getService();
            // The buttons are resynced here because onCreate could only assume "not downloading".
            // The service may already be running a download that was started from an earlier
            // instance of this activity.
            if (mStopDownloadButton > 0) {
                boolean isDownloading = mBoundService == null ? false : mBoundService
                        .isDownloading();
                mBottomControlBar.enableAction(mStopDownloadButton, isDownloading);
                mBottomControlBar.enableAction(mStartDownloadButton, !isDownloading);
                mWifiOnlyCheckBox.setEnabled(!isDownloading);
            }
            Logger.d(TAG, "Service is now bound");

            // The receiver is registered only after the button state is settled, so results from
            // the service arrive once the controls are consistent.
            mBoundService.setResultReceiver(mResultReceiver);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBoundService = null;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required before any view is set up.
        Assert.assertTrue(getIntent().hasExtra(INTENT_EXTRA_BUNDLE_PROVIDER));
        Assert.assertTrue(getIntent().hasExtra(INTENT_EXTRA_TITLE_ID));

        // getPreferences gives a file private to this activity class, so the Wi-Fi choice is not
        // shared with other activities.
        mPreferences = getPreferences(MODE_PRIVATE);
        setContentView(R.layout.activity_bundle_download);

        mTotalProgressBar = (ProgressBar) findViewById(R.id.totalProgressBar);
        mCurrentFileProgressBar = (ProgressBar) findViewById(R.id.perFileProgressBar);
        mCurrentFileSizeTextView = (TextView) findViewById(R.id.totalFileSizeTextView);
        mDownloadedFileSizeTextView = (TextView) findViewById(R.id.downloadedTextView);
        mCurrentFileProgressLabelTextView =
                (TextView) findViewById(R.id.currentFileProgressLabel);
        mTotalProgressLabelTextView = (TextView) findViewById(R.id.totalProgressLabel);
        mTitleTextView = (TextView) findViewById(R.id.titleTextView);
        mWifiOnlyCheckBox = (CheckBox) findViewById(R.id.wifiOnlyCheckBox);
        mTopControlBar = (ControlBar) findViewById(R.id.topControlBar);
        // On a fresh start the title and checkbox are set here. When savedInstanceState is
        // non-null and there is no MySpin connection, neither the title nor the checkbox is set in
        // this method.
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            mTopControlBar.setTitle(getString(R.string.ID_BUNDLE_MAP_DOWNLOAD_TITLE));
            mTitleTextView.setText(R.string.ID_BUNDLE_DISCONNECT_HINT);
        } else if (savedInstanceState == null) {
            mTopControlBar.setTitle(getString(R.string.ID_BUNDLE_DOWNLOAD_TITLE));
            mTitleTextView.setText(getIntent().getIntExtra(INTENT_EXTRA_TITLE_ID, 0));
            mWifiOnlyCheckBox.setChecked(mPreferences.getBoolean(PREF_KEY_DOWNLOAD_ON_WIFI_ONLY,
                    true));
        }

        // mBoundService is set only in onServiceConnected, and binding starts later in this
        // method. That makes this value false here, and the real state is applied once the
        // connection arrives.
        boolean isDownloading = mBoundService == null ? false : mBoundService.isDownloading();
        mBottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
        // Both actions are right-aligned, and the IDs returned are used later to enable, disable
        // or hide each button.
        mStartDownloadButton = mBottomControlBar.addAction(
                getString(R.string.ID_BUNDLE_START_DOWNLOAD),
                ControlBar.Alignment.RIGHT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doDownload();
                    }
                });
        mStopDownloadButton = mBottomControlBar.addAction(
                getString(R.string.ID_BUNDLE_STOP_DOWNLOAD),
                ControlBar.Alignment.RIGHT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doStop();
                    }
                });

        // Under a MySpin connection every progress view, both buttons and the checkbox are hidden,
        // leaving only the title hint.
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            mTotalProgressBar.setVisibility(View.GONE);
            mCurrentFileProgressBar.setVisibility(View.GONE);
            mCurrentFileSizeTextView.setVisibility(View.GONE);
            mDownloadedFileSizeTextView.setVisibility(View.GONE);
            mCurrentFileProgressLabelTextView.setVisibility(View.GONE);
            mTotalProgressLabelTextView.setVisibility(View.GONE);
            mBottomControlBar.setVisibleAction(mStartDownloadButton, View.GONE);
            mBottomControlBar.setVisibleAction(mStopDownloadButton, View.GONE);
            mWifiOnlyCheckBox.setVisibility(View.GONE);
        } else {
            mBottomControlBar.enableAction(mStartDownloadButton, !isDownloading);
            mBottomControlBar.enableAction(mStopDownloadButton, isDownloading);
            mWifiOnlyCheckBox.setEnabled(!isDownloading);
        }

        // The listener is attached after the saved value has been restored, so that restore does
        // not write the preference back.
        mWifiOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPreferences
                        .edit()
                        .putBoolean(PREF_KEY_DOWNLOAD_ON_WIFI_ONLY, isChecked)
                        .apply();
            }
        });

        // The builder is kept and reused by showFinishedNotification. Auto-cancel removes the
        // notification when it is tapped, and only-alert-once keeps repeated posts silent.
        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(getString(R.string
                        .ID_SERVICE_NOTIFICATION_BUNDLE_DOWNLOAD_TITLE))
                .setSmallIcon(R.drawable.adp_global_launchersmall_icon);
        mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // isViewCyclerRunning() comes from BaseActivity. When it returns true, nothing is queued
        // and the service is neither started nor bound, so Start does nothing.
        if (!isViewCyclerRunning()) {
            BundleProvider bundleProvider =
                    getIntent().getParcelableExtra(INTENT_EXTRA_BUNDLE_PROVIDER);
            bundleProvider.setContext(BundleDownloadActivity.this);
            mDownloadQueue.add(bundleProvider);
            // A MAPS provider is queued alone. A RESOURCES provider is followed by a map provider
            // saving into the app's external files directory when DOWNLOAD_MAPS_SEPARATELY is set.
            // Any other type fails the assertion.
            switch (bundleProvider.getType()) {
                case MAPS:
                    break;
                case RESOURCES:
                    if (getResources().getBoolean(R.bool.DOWNLOAD_MAPS_SEPARATELY)) {
                        File savePath = getExternalFilesDir(null);
                        BundleProvider mapBundleProvider =
                                new MapBundleProvider(BundleDownloadActivity.this, savePath);
                        mDownloadQueue.add(mapBundleProvider);
                    }
                    break;
                default:
                    Assert.fail();
            }
            // Under MySpin no service is started or bound, so mBoundService stays null.
            if (!MySpinServerSDK.sharedInstance().isConnected()) {
                // The service is started before binding, so it keeps running after this activity
                // unbinds in onDestroy.
                startService(new Intent(BundleDownloadActivity.this, BundleDownloadService.class));
                doBindService();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The service is detached before the base class tears the activity down, so no result
        // reaches destroyed views.
        doUnbindService();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // disabled
    }

    /**
     * Reset the button/textfield texts in the UI.
     */
    private void resetUIViews() {
        // Restores the idle state: Start enabled, Stop disabled, checkbox editable and the bars at
        // zero. The current-file label is left unchanged.
        mBottomControlBar.enableAction(mStartDownloadButton, true);
        mBottomControlBar.enableAction(mStopDownloadButton, false);
        mWifiOnlyCheckBox.setEnabled(true);
        mTotalProgressLabelTextView.setText(R.string.ID_BUNDLE_DOWNLOAD_PROGRESS_TEXT);
        mTotalProgressBar.setProgress(0);
        mCurrentFileProgressBar.setProgress(0);
        mCurrentFileSizeTextView.setText("");
        mDownloadedFileSizeTextView.setText("");
    }

    private void showFinishedNotification(final int contentTextID, final Intent notificationIntent) {
        // Skipped entirely under a MySpin connection. The notification ID is a fixed enum ordinal,
        // so a later finish replaces the earlier notification instead of adding another.
        if (!MySpinServerSDK.sharedInstance().isConnected()) {
            // Request code 0 and flags 0 mean a matching PendingIntent that already exists is
            // reused as it stands, rather than updated.
            mNotificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                    notificationIntent, 0));
            mNotificationBuilder.setContentText(getString(contentTextID)).setTicker(getString
                    (contentTextID));
            mNotificationManager.notify(NotificationBarIds.BUNDLE_DOWNLOAD_FINISHED.ordinal(),
                    mNotificationBuilder.build());
        }
    }

    private void doBindService() {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications).
        Logger.i(TAG, "binding to service");
        // BIND_AUTO_CREATE creates the service if it is not running. A false return leaves
        // mIsBound false, and onServiceConnected will not be called.
        mIsBound = bindService(new Intent(BundleDownloadActivity.this, BundleDownloadService.class),
                mConnection, BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        // The service is unbound whenever a binding was requested. The receiver is cleared first so the
        // still-running service stops posting results into a destroyed activity.
        if (mIsBound) {
            Logger.i(TAG, "unbinding from service");
            // This is null when the connection has not arrived yet or the service disconnected,
            // and then there is no receiver to clear.
            if (mBoundService != null) {
                mBoundService.setResultReceiver(null);
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private void doDownload() {
        // Does nothing until the service connection has arrived.
        if (mBoundService == null) {
            return;
        }
        // Turns the checkbox into the network policy for the whole queue: checked means WIFI_ONLY,
        // unchecked means ANY_NETWORK.
        NetworkConnectivity.AllowedNetworks networks = (mWifiOnlyCheckBox
                .isChecked()) ? NetworkConnectivity.AllowedNetworks.WIFI_ONLY
                : NetworkConnectivity.AllowedNetworks.ANY_NETWORK;
        // The controls are locked and the first task is started only when the service accepts the
        // queue; on a false return the UI is left as it is.
        if (mBoundService.setDownloadTasks(mDownloadQueue, networks)) {
            mBottomControlBar.enableAction(mStartDownloadButton, false);
            mBottomControlBar.enableAction(mStopDownloadButton, true);
            mWifiOnlyCheckBox.setEnabled(false);
            mBoundService.startDownloadNextTask();
        }
    }

    private void doStop() {
        // Stop is disabled at once so it cannot be pressed twice. Start is re-enabled only when a
        // later result code 5 or 6 runs resetUIViews.
        mBottomControlBar.enableAction(mStopDownloadButton, false);
        mBoundService.stopDownloadTask();
    }
}
