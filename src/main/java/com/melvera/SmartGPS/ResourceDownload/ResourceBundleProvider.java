/*
 * Serves as the bundle provider for the resources download, moving data through one list of files.
 * getFileList asks the resources server for its list over HTTPS, lets ResourceBundleVersionChecker
 * choose a version newer than the saved one, and keeps that version's plainly named files in
 * mUrlList. The count, the total length, the cleanup and the post-processor all read that list, so
 * getFileList has to run before them; until it does they see no files and mVersionCode stays -1.
 * The post-processor moves each downloaded file from the temporary directory into the destination,
 * saves the version only when every move worked, and reports to the post-process listener. The
 * instance is Parcelable, but the parcel carries only the paths, the list and the version, not the
 * context.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.Xml;

import com.melvera.SmartGPS.R;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Supplies the resources bundle: servers.xml and the data files the app reads from its external
 * files directory. The server's resource list names the bundles by version code:
 * <pre>
 * &lt;ResListResult xmlns="RESLISTRESULT_NS"&gt;
 *     &lt;ResourceBundle versionCode="1"&gt;
 *         &lt;File md5="..." length="..."&gt;servers.xml&lt;/File&gt;
 *     &lt;/ResourceBundle&gt;
 * &lt;/ResListResult&gt;
 * </pre>
 * and each file is fetched from server + RESLOAD_ROOT_PATH + "/" + version + "/" + name. Files land
 * in a temporary "resources_new_" directory and a post-processor moves them into the destination.
 */
public final class ResourceBundleProvider extends BundleProvider {
    private static final String TAG = "ResourceBundleProvider";

    /**
     * The preferences key that ResourceBundleVersionChecker reads and writes for this provider,
     * handed to it through getVersionCheckerSavedKey.
     */
    private static final String KEY_SAVED_BUNDLE_VERSION_CODE = "ResourceBundleVersionChecker.KEY_SAVED_BUNDLE_VERSION_CODE";

    /**
     * Created as a child of the destination path; getSavePath hands it out as the download target,
     * and the post-processor later moves its files up one level.
     */
    private static final String TEMPORARY_SAVE_DIR = "resources_new_";

    /**
     * Present once the resources are installed; EngineLoadActivity looks for the same file.
     */
    private static final String SERVERS_FILENAME = "servers.xml";

    /**
     * Rebuilds an instance through the private Parcel constructor; the rebuilt instance has no
     * context until setContext is called.
     */
    public static final Parcelable.Creator<ResourceBundleProvider> CREATOR = new Parcelable.Creator<ResourceBundleProvider>() {
        @Override
        public ResourceBundleProvider createFromParcel(Parcel source) {
            return new ResourceBundleProvider(source);
        }

        @Override
        public ResourceBundleProvider[] newArray(int size) {
            return new ResourceBundleProvider[size];
        }
    };

    /**
     * In the public constructor this is always destinationPath/resources_new_; after unparcelling
     * it is whatever was written.
     */
    private final File mTemporarySavePath;
    private final File mDestinationPath;
    /**
     * Filled at most once, by getFileList, and only with files whose names passed the plain-name
     * check.
     */
    private final List<BundleFile> mUrlList;
    /**
     * The version of the files in mUrlList; -1 until getFileList has picked one.
     */
    private int mVersionCode = -1;

    /**
     * @param context         Context to be used to initialize resources
     * @param destinationPath Path where the resources are moved after being downloaded
     */
    public ResourceBundleProvider(Context context, File destinationPath) {
        setContext(context);
        mTemporarySavePath = new File(destinationPath, TEMPORARY_SAVE_DIR);
        mDestinationPath = destinationPath;
        mUrlList = new ArrayList<>();
    }

    /**
     * Fields are read in the order writeToParcel writes them.
     */
    private ResourceBundleProvider(Parcel in) {
        mTemporarySavePath = (File) in.readSerializable();
        mDestinationPath = (File) in.readSerializable();
        mUrlList = new ArrayList<>();
        // Reads into a fresh list so the unparcelled instance keeps the files getFileList had
        // accepted and does not need to ask the server again.
        in.readTypedList(mUrlList, BundleFile.CREATOR);
        mVersionCode = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the order the Parcel constructor reads; swapping two lines
        // here would give it the wrong fields.
        dest.writeSerializable(mTemporarySavePath);
        dest.writeSerializable(mDestinationPath);
        dest.writeTypedList(mUrlList);
        dest.writeInt(mVersionCode);
    }

    @Override
    public File getSavePath() {
        return mTemporarySavePath;
    }

    @Override
    public DownloadType getType() {
        return DownloadType.RESOURCES;
    }

    @Override
    public int getTotalFilesCount() {
        // Zero until getFileList has filled the list.
        return mUrlList.size();
    }

    @Override
    public long getTotalLength() {
        // Sums the lengths the server listed, in a long; for example files of 1000 and 2500 bytes
        // give 3500.
        long length = 0;
        for (BundleFile file : mUrlList) {
            length += file.getLength();
        }
        return length;
    }

    @Override
    public boolean requirePostProcess() {
        return true;
    }

    @Override
    public Runnable getPostProcessor() {
        return new Runnable() {
            @Override
            public void run() {
                // Starts true, and &= turns it false at the first failed rename, but the loop
                // still tries to move the remaining files.
                boolean moved = true;
                for (BundleFile file : mUrlList) {
                    final File destination = new File(mDestinationPath, file.getName());
                    // Clears any older copy first so the new file takes its place; the result is
                    // ignored because a missing old file is normal.
                    destination.delete();
                    moved &= new File(mTemporarySavePath, file.getName()).renameTo(destination);
                }
                // File.delete removes a directory only when it is empty, so files left by a failed
                // move keep it in place.
                mTemporarySavePath.delete();
                // The version is saved only once every file is in place, so after a failed move
                // the bundle is offered again.
                if (moved && mVersionCode >= 0) {
                    Logger.i(TAG, "Saving new resource bundle version code: " + mVersionCode);
                    getBundleVersionChecker().saveResourceBundleVersionCode(mVersionCode);
                }
                // Copies the field into a local so the null check and the call use the same
                // listener.
                final PostProcessProgressListener listener = mPostProcessProgressListener;
                if (listener != null) {
                    if (moved) {
                        listener.onCompletion();
                    } else {
                        listener.onFailure();
                    }
                }
            }
        };
    }

    @Override
    public int getPostProcessorDescription() {
        return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_UNPACKING_TEXT;
    }

    @Override
    public int getMessageIDForType(MessageType messageType) {
        // Any message type not listed here gives 0.
        switch (messageType) {
            case STARTED:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_STARTED_TEXT;
            case STOPPED:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_STOPPED_TEXT;
            case FAILED:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_FAILED_TEXT;
            case FINISHED:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_FINISHED_TEXT;
            case DOWNLOADING:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_DOWNLOADING_TEXT;
            case VERIFYING:
                return R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_VERIFYING_TEXT;
            default:
                return 0;
        }
    }

    @Override
    public int getMessageIDForType(FailedType failedType) {
        // Failure types without a specific text fall back to the general FAILED message.
        switch (failedType) {
            case FAILED_NETWORK_CANNOT_CONNECT:
                return R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_CANNOT_CONNECT;
            case FAILED_NETWORK_LOST:
                return R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_LOST;
            case INSUFFICIENT_STORAGE:
                return R.string.ID_BUNDLE_DOWNLOAD_ERROR_INSUFFICIENT_STORAGE;
            default:
                return getMessageIDForType(MessageType.FAILED);
        }
    }

    @Override
    public List<BundleFile> getFileList() throws IOException {
        // Once filled, the list is kept for the life of this instance.
        if (!mUrlList.isEmpty()) {
            return mUrlList;
        }
        // Without servers.xml the resources are not installed, whatever version was saved.
        if (!new File(mDestinationPath, SERVERS_FILENAME).exists()) {
            // Saving -1 means none is installed, so any offered version at or above 0 becomes
            // newer; for example with 3 saved but servers.xml gone, an offered 3 is chosen again.
            getBundleVersionChecker().saveResourceBundleVersionCode(-1);
        }
        final SparseArray<List<BundleFile>> bundles = getAvailableResourceBundles();
        // Yields the newest offered version only when it exceeds the saved one, otherwise -1; for
        // example offered 1, 2 and 4 with 2 saved gives 4, and with 4 saved gives -1, whose lookup
        // finds no list.
        final int versionCode = getBundleVersionChecker().getSuitableResourceKey(bundles);
        final List<BundleFile> files = bundles.get(versionCode);
        if (files != null) {
            Logger.i(TAG, "Has new resource bundle version: " + versionCode);
            // Set even when every file is later skipped, so the version can still be saved after a
            // post-process with nothing to move.
            mVersionCode = versionCode;
            for (BundleFile file : files) {
                // Server-supplied names are moved into the destination, so only plain file names
                // are taken.
                if (file.getName().equals(new File(file.getName()).getName()) && !file.getName().startsWith(".")) {
                    mUrlList.add(file);
                } else {
                    Logger.w(TAG, "Skipping resource file outside save path: " + file.getName());
                }
            }
        }
        // An empty list means there is nothing to download.
        return mUrlList;
    }

    @Override
    public void cleanupFailedDownloads(List<BundleFile> failedFiles) {
        Logger.w(TAG, "Cleaning up " + failedFiles.size() + " failed downloads");
        for (BundleFile failedFile : failedFiles) {
            // Only the named files are removed from the temporary directory; files that finished
            // stay there.
            new File(mTemporarySavePath, failedFile.getName()).delete();
        }
    }

    @Override
    public String getVersionCheckerSavedKey() {
        return KEY_SAVED_BUNDLE_VERSION_CODE;
    }

    @Override
    public ResourceBundleVersionChecker getBundleVersionChecker() {
        // An unparcelled instance needs a context set before this is used.
        Assert.assertNotNull(getContext());
        // A new checker each call, reading the default shared preferences for this provider's key.
        return new ResourceBundleVersionChecker(getContext(), this);
    }

    @Override
    public boolean checkForUpdates() throws IOException {
        // The first call goes to the network through getFileList; later calls reuse the kept list.
        return !getFileList().isEmpty();
    }

    /**
     * @return the file lists of the offered bundles, by version code
     */
    private SparseArray<List<BundleFile>> getAvailableResourceBundles() throws IOException {
        final String serverURL = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.ResourcesServer);
        final String namespace = getContext().getString(R.string.RESLISTRESULT_NS);
        final String rootPath = getContext().getString(R.string.RESLOAD_ROOT_PATH);
        final SparseArray<List<BundleFile>> bundles = new SparseArray<>();
        // The list is fetched from the server URL joined with RESLIST_PATH.
        final HttpsURLConnection urlConnection =
                (HttpsURLConnection) new URL(serverURL + getContext().getString(R.string.RESLIST_PATH)).openConnection();
        try {
            // Opening the stream sends the request; its IOException passes straight to the caller.
            final InputStream in = urlConnection.getInputStream();
            final XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, getNamespace gives the element's namespace URI, so only elements
            // in RESLISTRESULT_NS are read and all others are skipped.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, "UTF-8");
            // Null until the first ResourceBundle element, so File elements before any bundle are
            // ignored.
            List<BundleFile> files = null;
            int versionCode = -1;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !namespace.equals(parser.getNamespace())) {
                    continue;
                }
                if (parser.getName().equals("ResourceBundle")) {
                    // A missing or non-numeric versionCode throws NumberFormatException; a
                    // repeated version replaces the earlier list.
                    versionCode = Integer.parseInt(parser.getAttributeValue(null, "versionCode"));
                    files = new ArrayList<>();
                    bundles.put(versionCode, files);
                } else if (parser.getName().equals("File") && files != null) {
                    final String md5 = parser.getAttributeValue(null, "md5");
                    final long length = Long.parseLong(parser.getAttributeValue(null, "length"));
                    // nextText reads the element's text, which is taken as the file name.
                    final String name = parser.nextText();
                    // With version 2 and name servers.xml this gives server + root path +
                    // "/2/servers.xml".
                    files.add(new BundleFile(name, length,
                            new URL(String.format("%s%s/%d/%s", serverURL, rootPath, versionCode, name)), md5));
                }
            }
            return bundles;
        } catch (XmlPullParserException | NumberFormatException e) {
            // Parse errors are turned into IOException so callers handle a single failure type.
            throw new IOException("Bad resource list", e);
        } finally {
            // Runs on success and on failure alike.
            urlConnection.disconnect();
        }
    }
}
