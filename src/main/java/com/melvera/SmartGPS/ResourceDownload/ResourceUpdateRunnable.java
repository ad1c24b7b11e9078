package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;

import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Checks the resources server for a newer resources bundle than the one installed in the app's
 * external files dir and, when one is offered, downloads and installs it, then tells its listener.
 */
public final class ResourceUpdateRunnable implements Runnable {

    private static final String TAG = "ResourceUpdateRunnable";

    public interface OnCompletedListener {
        /** The installed resources are the newest (again, after an update). */
        void onNoUpdatesRequired();

        /** The server could not be asked, or the update could not be installed. */
        void onUpdateCheckFailed();
    }

    private final Context mContext;
    private final long mDelayMs;
    private final OnCompletedListener mListener;

    /**
     * @param delayMs how long to wait before checking
     */
    public ResourceUpdateRunnable(Context context, long delayMs, OnCompletedListener listener) {
        mContext = context;
        mDelayMs = delayMs;
        mListener = listener;
    }

    @Override
    public void run() {
        try {
            if (mDelayMs > 0) {
                Thread.sleep(mDelayMs);
            }
            final ResourceBundleProvider provider =
                    new ResourceBundleProvider(mContext, mContext.getExternalFilesDir(null));
            if (provider.checkForUpdates()) {
                install(provider, provider.getFileList());
            }
        } catch (IOException | InterruptedException e) {
            Logger.w(TAG, "Resource update check failed: " + e);
            mListener.onUpdateCheckFailed();
            return;
        }
        mListener.onNoUpdatesRequired();
    }

    private static void install(BundleProvider provider, List<BundleProvider.BundleFile> files) throws IOException {
        final File savePath = provider.getSavePath();
        if (!savePath.isDirectory() && !savePath.mkdirs()) {
            throw new IOException("Cannot create " + savePath);
        }
        final byte[] buffer = new byte[8192];
        for (BundleProvider.BundleFile file : files) {
            try (InputStream in = file.getURL().openStream();
                 OutputStream out = new FileOutputStream(new File(savePath, file.getName()))) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        if (provider.requirePostProcess()) {
            final boolean[] failed = {false};
            provider.setPostProcessProgressListener(new BundleProvider.PostProcessProgressListener() {
                @Override
                public void onCompletion() {
                }

                @Override
                public void onFailure() {
                    failed[0] = true;
                }
            });
            provider.getPostProcessor().run();
            if (failed[0]) {
                throw new IOException("The new resources could not be installed");
            }
        }
    }
}
