/*
 * Supplies the downloader with map files. It fetches a map-list XML from the resources server and
 * parses it into bundles keyed by version code. The version checker picks one bundle, and that
 * bundle's files become the download list. Files download into a temporary "maps_new_" directory
 * beside "maps". The post-processor then renames that directory over "maps" and records the new
 * version code. getFileList fills mUrlList and mLastestMapBundle on its first successful call, and
 * both are carried through parcels, so the download size and version-saving depend on that call
 * having run.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import com.melvera.SmartGPS.R;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class MapBundleProvider extends BundleProvider {
    private static final String TAG = "MapBundleProvider";

    /**
     * Handed to the version checker through getVersionCheckerSavedKey.
     */
    private static final String KEY_SAVED_BUNDLE_VERSION_CODE = "MapBundleVersionChecker.KEY_SAVED_BUNDLE_VERSION_CODE";


    private static final String MAPS_SAVE_DIR = "maps";
    /**
     * Sibling of the maps directory under the same parent, named "maps_new_"; downloads land here
     * first.
     */
    private static final String TEMPORARY_SAVE_DIR = MAPS_SAVE_DIR + "_new_";

    /**
     * The parser places this file after the other files of its region, and cleanupFailedDownloads
     * always deletes it.
     */
    private static final String LAST_TO_DOWNLOAD_FILENAME = "mapload.xml";

    public static final Parcelable.Creator<MapBundleProvider> CREATOR = new Parcelable.Creator<MapBundleProvider>() {
        @Override
        public MapBundleProvider createFromParcel(Parcel source) {
            return new MapBundleProvider(source);
        }

        @Override
        public MapBundleProvider[] newArray(int size) {
            return new MapBundleProvider[size];
        }
    };

    /**
     * Both paths are children of the destinationPath given to the constructor, so the post-process
     * rename moves the temporary directory within one parent.
     */
    private final File mTemporarySavePath;
    private final File mDestinationPath;
    /**
     * Flattened list of files to download, filled once by getFileList and reused on later calls.
     */
    private final List<BundleFile> mUrlList;
    /**
     * Null until getFileList finds a suitable bundle or a parcel restores one. While it is null,
     * getTotalLength returns -1 and the move listener saves no version code.
     */
    private MapBundle mLastestMapBundle;

    /**
     * Constructor
     *
     * @param context         Context to be used to initialize resources
     * @param destinationPath Path where maps will be moved after being downloaded
     */
    public MapBundleProvider(Context context, File destinationPath) {
        setContext(context);
        mTemporarySavePath = new File(destinationPath, TEMPORARY_SAVE_DIR);
        mDestinationPath = new File(destinationPath, MAPS_SAVE_DIR);
        mUrlList = new ArrayList<>();
    }

    @Override
    public File getSavePath() {
        // Downloads go to the temporary directory; only the post-processor moves them into the
        // final maps directory.
        return mTemporarySavePath;
    }

    @Override
    public DownloadType getType() {
        return DownloadType.MAPS;
    }

    @Override
    public int getTotalFilesCount() {
        return mUrlList.size();
    }

    @Override
    public long getTotalLength() {
        // -1 signals that no bundle has been chosen yet, rather than an empty bundle, which would
        // give 0.
        return (mLastestMapBundle != null) ? mLastestMapBundle.getTotalLength() : -1;
    }

    @Override
    public boolean requirePostProcess() {
        return true;
    }

    @Override
    public Runnable getPostProcessor() {
        // The version code is saved only in onCompletion, after the rename succeeds, so a failed
        // move leaves the previously saved version in place. mPostProcessProgressListener is
        // checked for null because it may be unset.
        final DirectoryMoveRunnable.IMoveListener listener = new DirectoryMoveRunnable.IMoveListener() {
            @Override
            public void onCompletion(File srcDirectory, File destDirectory) {
                if (mLastestMapBundle != null) {
                    final Integer newVersionCode = mLastestMapBundle.getVersionCode();
                    Logger.i(TAG, "Saving new map bundle version code: " + newVersionCode);
                    getBundleVersionChecker().saveResourceBundleVersionCode(newVersionCode);
                }
                if (mPostProcessProgressListener != null) {
                    mPostProcessProgressListener.onCompletion();
                }
            }

            @Override
            public void onFailure(File srcDirectory, File destDirectory) {
                Logger.w(TAG, "Failed to move " + srcDirectory + " to " + destDirectory);
                if (mPostProcessProgressListener != null) {
                    mPostProcessProgressListener.onFailure();
                }
            }
        };
        return new DirectoryMoveRunnable(mTemporarySavePath, mDestinationPath, listener);
    }

    @Override
    public int getPostProcessorDescription() {
        return R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_INSTALLING_TEXT;
    }

    @Override
    public int getMessageIDForType(MessageType messageType) {
        // Stays 0 for any MessageType without a case.
        int retVal = 0;

        switch (messageType) {
            case STARTED:
                retVal = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_STARTED_TEXT;
                break;
            case STOPPED:
                retVal = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_STOPPED_TEXT;
                break;
            case FAILED:
                retVal = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_FAILED_TEXT;
                break;
            case FINISHED:
                retVal = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_FINISHED_TEXT;
                break;
            case DOWNLOADING:
                retVal = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_DOWNLOADING_TEXT;
                break;
            case VERIFYING:
                retVal = R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_VERIFYING_TEXT;
                break;
        }

        return retVal;
    }

    @Override
    public int getMessageIDForType(FailedType failedType) {
        int retVal = 0;

        switch (failedType) {
            case FAILED_NETWORK_CANNOT_CONNECT:
                retVal = R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_CANNOT_CONNECT;
                break;
            case FAILED_NETWORK_LOST:
                retVal = R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_LOST;
                break;
            case INSUFFICIENT_STORAGE:
                retVal = R.string.ID_BUNDLE_DOWNLOAD_ERROR_INSUFFICIENT_STORAGE;
                break;
            default:
                // Failure kinds without a specific text fall back to the generic FAILED
                // notification text.
                retVal = this.getMessageIDForType(MessageType.FAILED);
        }

        return retVal;
    }

    @Override
    public List<BundleFile> getFileList() throws IOException {
        // Once filled, the cached list is returned, and the server is not queried again for the
        // life of this object.
        if (!mUrlList.isEmpty()) {
            return mUrlList;
        }

        // If the installed maps are gone or empty, the saved version is reset to -1. This way the
        // checker's choice in the next step is not based on a version that is no longer on disk.
        if (!mDestinationPath.exists() || mDestinationPath.listFiles().length == 0) {
            Logger.w(TAG, "Maps directory has gone missing, cleanup saved version");
            getBundleVersionChecker().saveResourceBundleVersionCode(-1);
        }

        final SparseArray<MapBundle> mapBundles;
        final int mapVersionCode;
        final MapBundle mapBundle;
        try {
            mapBundles = getAvailableMapBundles();
            // The checker chooses a key among the parsed version codes. SparseArray.get returns
            // null for a key that is absent, and in that case nothing is added and an empty list
            // is returned.
            mapVersionCode = getBundleVersionChecker().getSuitableResourceKey(mapBundles);
            mapBundle = mapBundles.get(mapVersionCode);
        } catch (IOException e) {
            throw e;
        }

        if (mapBundle != null) {
            Logger.i(TAG, "Has new map bundle version: " + mapVersionCode + ". " + mapBundle.toString());
            mLastestMapBundle = mapBundle;
            // Regions come in HashMap order, which is unspecified. Within a region, files keep the
            // order the parser built, so mapload.xml stays last within its own region only.
            for (String region : mLastestMapBundle.getRegions()) {
                for (BundleFile mapFile : mLastestMapBundle.getMapFiles(region)) {
                    // Names that resolve outside the temporary directory, such as ones starting
                    // with "../", are dropped, so no download is written elsewhere.
                    if (!isInsideSavePath(mapFile.getName())) {
                        Logger.w(TAG, "Skipping map file outside save path: " + mapFile.getName());
                        continue;
                    }
                    mUrlList.add(mapFile);
                }
            }
        }

        return mUrlList;
    }

    @Override
    public void cleanupFailedDownloads(List<BundleFile> failedFiles) {
        Logger.w(TAG, "Cleaning up " + failedFiles.size() + " failed downloads");
        // mapload.xml is removed even when it is not among the failed files.
        getMapLoadXML().delete();
        for (BundleFile failedFile : failedFiles) {
            try {
                // The same containment check guards deletion, so a bad name cannot delete a file
                // outside the temporary directory.
                if (isInsideSavePath(failedFile.getName())) {
                    new File(mTemporarySavePath, failedFile.getName()).delete();
                }
            } catch (IOException e) {
                Logger.w(TAG, "Failed to resolve " + failedFile.getName(), e);
            }
        }
    }

    private boolean isInsideSavePath(String name) throws IOException {
        if (name == null) {
            return false;
        }
        // The trailing separator stops a sibling such as "maps_new_x" from passing a plain prefix
        // test. For example, base "/data/maps_new_/" and name "../maps/a" canonicalize to
        // "/data/maps/a", which is rejected. The name "." resolves to the directory itself,
        // without the separator, and is also rejected.
        final String base = mTemporarySavePath.getCanonicalPath() + File.separator;
        return new File(mTemporarySavePath, name).getCanonicalPath().startsWith(base);
    }

    @Override
    public String getVersionCheckerSavedKey() {
        return KEY_SAVED_BUNDLE_VERSION_CODE;
    }

    @Override
    public ResourceBundleVersionChecker getBundleVersionChecker() {
        // A new checker is built on every call and needs a context set beforehand.
        Assert.assertNotNull(getContext());
        return new ResourceBundleVersionChecker(getContext(), this);
    }

    @Override
    public boolean checkForUpdates() throws IOException {
        final List<BundleFile> fileList = new ArrayList<>();
        // Fills mUrlList and mLastestMapBundle as a side effect; the result is true when at least
        // one file is to be downloaded.
        fileList.addAll(getFileList());
        return !fileList.isEmpty();
    }

    /**
     * @return A SparseArray with following structure:
     * Key is the version code
     * Value is a MapBundle object having following structure:
     * {
     * key is a string denoting the region it is available for
     * value is a list of BundleFile containing:
     * file name, length, url to it and MD5
     * }
     * @throws IOException
     */
    private SparseArray<MapBundle> getAvailableMapBundles() throws IOException {
        // The list URL is the resources server URL joined directly to the MAPLIST_PATH string
        // resource.
        final URL mapListURL = new URL(ServerURLProvider.getServerURL(ServerURLProvider.ServerType.ResourcesServer)
                + getContext().getString(R.string.MAPLIST_PATH));
        final HttpsURLConnection urlConnection = (HttpsURLConnection) mapListURL.openConnection();
        try {
            final MapListXMLHandler mapListXMLHandler = new MapListXMLHandler(getContext());
            final SparseArray<MapBundle> parsedList = mapListXMLHandler.parse(urlConnection.getInputStream());
            // parse returns null on any parse error, so every XML failure reaches the caller as an
            // IOException.
            if (parsedList == null) {
                throw new IOException("Failed to parse MapList XML");
            }
            return parsedList;
        } finally {
            // Runs on both success and failure, so the connection is released even when parsing
            // throws.
            urlConnection.disconnect();
        }
    }

    /**
     * {@link #LAST_TO_DOWNLOAD_FILENAME} should always be last file to download
     *
     * @return File descriptor for {@link #LAST_TO_DOWNLOAD_FILENAME} residing in save path
     */
    private File getMapLoadXML() {
        return new File(mTemporarySavePath, LAST_TO_DOWNLOAD_FILENAME);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: two paths, a count followed by
     * that many files, then the bundle. No context is read here.
     */
    public MapBundleProvider(Parcel in) {
        mTemporarySavePath = (File) in.readSerializable();
        mDestinationPath = (File) in.readSerializable();

        mUrlList = new ArrayList<>();
        final int urlListCount = in.readInt();
        for (int i = 0; i < urlListCount; i++) {
            mUrlList.add(in.<BundleFile>readParcelable(getClass().getClassLoader()));
        }
        mLastestMapBundle = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must stay in step with the Parcel constructor.
        dest.writeSerializable(mTemporarySavePath);
        dest.writeSerializable(mDestinationPath);
        dest.writeInt(mUrlList.size());
        for (BundleFile file : mUrlList) {
            dest.writeParcelable(file, flags);
        }
        dest.writeParcelable(mLastestMapBundle, flags);
    }

    static class DirectoryMoveRunnable implements Runnable {
        public interface IMoveListener {
            void onCompletion(File srcDirectory, File destDirectory);

            void onFailure(File srcDirectory, File destDirectory);
        }

        private final File mSrcDirectory;
        private final File mDestDirectory;
        private final IMoveListener mListener;

        public DirectoryMoveRunnable(File srcDirectory, File destDirectory, IMoveListener listener) {
            mSrcDirectory = srcDirectory;
            mDestDirectory = destDirectory;
            mListener = listener;
        }

        @Override
        public void run() {
            // An empty source is reported as failure and leaves the destination untouched, so
            // existing maps survive an empty download.
            if (mSrcDirectory.listFiles().length == 0) {
                Logger.w(TAG, "Source directory is empty, skipping");
                mListener.onFailure(mSrcDirectory, mDestDirectory);
            } else {
                // The old maps are deleted and an empty destination is recreated, with its
                // parents, before the rename. If renameTo fails, the destination is left as an
                // empty directory and onFailure is called.
                deleteIfExists(mDestDirectory);
                //Re-create destination directory
                mDestDirectory.mkdirs();
                if (!mSrcDirectory.renameTo(mDestDirectory)) {
                    mListener.onFailure(mSrcDirectory, mDestDirectory);
                } else {
                    mListener.onCompletion(mSrcDirectory, mDestDirectory);
                }
            }
        }

        /**
         * Children are deleted first because File.delete does not remove a non-empty directory. A
         * path that does not exist is simply not deleted.
         */
        private static void deleteIfExists(File file) {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteIfExists(child);
                }
            }
            file.delete();
        }
    }

    /**
     * Builds its callbacks on android.sax elements, not DefaultHandler overrides. The mCurrent
     * fields carry bundle, region and file attributes from start callbacks to end callbacks.
     * mMapBundles accumulates, so each instance should parse one stream.
     */
    static class MapListXMLHandler extends DefaultHandler {
        private final SparseArray<MapBundle> mMapBundles;
        private Context mContext;

        private MapBundle mCurrentMapBundle;
        private String mCurrentMapRegion;
        private CharSequence mCurrentFileMD5;
        private long mCurrentFileLength;
        private Integer mCurrentVersionCode;

        public MapListXMLHandler(Context context) {
            mContext = context;
            mMapBundles = new SparseArray<MapBundle>();
        }

        public SparseArray<MapBundle> getParsedList() {
            return mMapBundles;
        }

        public SparseArray<MapBundle> parse(InputStream is) {
            final String ROOT_ELEMENT_NAME = "MapListResult";
            final String NAMESPACE = mContext.getString(R.string.MAPLISTRESULT_NS);
            final RootElement root = new RootElement(NAMESPACE, ROOT_ELEMENT_NAME);

            // Expected layout: MapListResult, then any number of MapBundle elements, each with
            // MapRegion children, each with File children. requireChild makes the parse fail if a
            // MapBundle has no MapRegion or a MapRegion has no File.
            final Element mapBundleElement = root.getChild(NAMESPACE, "MapBundle");
            final Element mapRegionElement = mapBundleElement.requireChild(NAMESPACE, "MapRegion");
            final Element mapFileElement = mapRegionElement.requireChild(NAMESPACE, "File");

            mapBundleElement.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // A missing or non-numeric versionCode throws here. The exception ends the
                    // parse and makes parse return null.
                    mCurrentVersionCode = Integer.valueOf(attributes.getValue("versionCode"));
                    mCurrentMapBundle = new MapBundle(attributes.getValue("vendor"), mCurrentVersionCode);
                }
            });

            mapBundleElement.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // Keyed by version code. SparseArray.append falls back to put for keys that
                    // are not ascending, so a repeated version code replaces the earlier bundle.
                    mMapBundles.append(mCurrentVersionCode, mCurrentMapBundle);
                }
            });

            mapRegionElement.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // Files that follow are added to this region's list until the next MapRegion
                    // starts.
                    mCurrentMapRegion = attributes.getValue("region");
                }
            });

            mapFileElement.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    mCurrentFileMD5 = attributes.getValue("md5");
                    // As with versionCode, a missing or non-numeric length aborts the whole parse.
                    mCurrentFileLength = Long.valueOf(attributes.getValue("length"));
                }
            });

            mapFileElement.setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    try {
                        // Built as server URL, MAPLOAD_ROOT_PATH, "/", version code, "/", file
                        // text. For example, version 12 and text "a.map" give
                        // "<server><root>/12/a.map".
                        final URL url = new URL(String.format("%s%s/%d/%s", ServerURLProvider.getServerURL(ServerURLProvider.ServerType.ResourcesServer), mContext.getString(R.string.MAPLOAD_ROOT_PATH), mCurrentVersionCode, body));
                        final BundleFile bundleFile = new BundleFile(body, mCurrentFileLength, url, mCurrentFileMD5);
                        // Other files are inserted at the front and mapload.xml at the end, so it
                        // stays last within its region. For example, the document order a,
                        // mapload.xml, b gives [a], then [a, mapload.xml], then [b, a,
                        // mapload.xml].
                        if (!body.equals(LAST_TO_DOWNLOAD_FILENAME)) {
                            mCurrentMapBundle.getMapFiles(mCurrentMapRegion).add(0, bundleFile);
                        } else {
                            mCurrentMapBundle.getMapFiles(mCurrentMapRegion).add(bundleFile);
                        }
                    } catch (MalformedURLException e) {
                        // Only this file is skipped; parsing continues with the next element.
                        Logger.w(TAG, "Malformed url", e);
                    }
                }
            });

            SparseArray<MapBundle> retVal = null;
            try {
                Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
                // Set only when Xml.parse completes; any exception leaves the result null.
                retVal = mMapBundles;
            } catch (Exception e) {
                Logger.w(TAG, "Failed to parse MapList XML", e);
            }

            return retVal;
        }
    }

    /**
     * Represents maps given for each region in a bundle
     */
    static class MapBundle implements Parcelable {
        public static final Creator<MapBundle> CREATOR = new Creator<MapBundle>() {
            @Override
            public MapBundle createFromParcel(Parcel source) {
                return new MapBundle(source);
            }

            @Override
            public MapBundle[] newArray(int size) {
                return new MapBundle[size];
            }
        };
        private final static String KEY_REGION_MAP_BUNDLE_REGION = "KEY_REGION_MAP_BUNDLE_REGION";
        private final static String KEY_REGION_MAP_BUNDLE_ARRAY = "KEY_REGION_MAP_BUNDLE_ARRAY";

        /**
         * mRegionMap maps each region name to that region's files, in the order the parser built
         * them.
         */
        final String mVendor;
        final HashMap<String, ArrayList<BundleFile>> mRegionMap;
        final Integer mVersionCode;

        public MapBundle(String vendor, Integer versionCode) {
            mVendor = vendor;
            mVersionCode = versionCode;
            mRegionMap = new HashMap<>();
        }

        /**
         * Reads the vendor, the version code, a region count, and then one Bundle per region
         * holding its name and file list, matching writeToParcel.
         */
        public MapBundle(Parcel in) {
            mVendor = in.readString();
            mVersionCode = in.readInt();
            mRegionMap = new HashMap<>();
            final int regionMapSize = in.readInt();
            for (int i = 0; i < regionMapSize; i++) {
                final Bundle b = in.readBundle(getClass().getClassLoader());
                final String key = b.getString(KEY_REGION_MAP_BUNDLE_REGION);
                final ArrayList<BundleFile> value = b.getParcelableArrayList(KEY_REGION_MAP_BUNDLE_ARRAY);

                mRegionMap.put(key, value);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mVendor);
            dest.writeInt(mVersionCode);
            dest.writeInt(mRegionMap.size());
            // Each region is written as its own Bundle, so the reader needs only the count to know
            // how many to read.
            for (Map.Entry<String, ArrayList<BundleFile>> entry : mRegionMap.entrySet()) {
                final Bundle regionMapBundle = new Bundle();
                regionMapBundle.setClassLoader(getClass().getClassLoader());
                regionMapBundle.putString(KEY_REGION_MAP_BUNDLE_REGION, entry.getKey());
                regionMapBundle.putParcelableArrayList(KEY_REGION_MAP_BUNDLE_ARRAY, entry.getValue());
                dest.writeBundle(regionMapBundle);
            }
        }

        public Integer getVersionCode() {
            return mVersionCode;
        }

        public Set<String> getRegions() {
            return mRegionMap.keySet();
        }

        public List<BundleFile> getMapFiles(String region) {
            final ArrayList<BundleFile> retVal;
            // Asking for an unknown region creates and stores an empty list, so this call can add
            // regions. The parser relies on this to start each region's list. The returned list is
            // the live one, so additions go into the bundle.
            if (mRegionMap.containsKey(region)) {
                retVal = mRegionMap.get(region);
            } else {
                retVal = new ArrayList<>();
                mRegionMap.put(region, retVal);
            }

            return retVal;
        }

        public int getTotalFilesCount() {
            int count = 0;
            // Counts files across all regions of the bundle.
            for (List<BundleFile> mapFiles : mRegionMap.values()) {
                count += mapFiles.size();
            }
            return count;
        }

        /**
         * @return Total length in bytes for all files in the bundle
         */
        public long getTotalLength() {
            // Sums the length attributes from the map list, not sizes measured on disk. For
            // example, regions with files of 100 and 250 bytes give 350.
            long count = 0;
            for (List<BundleFile> mapFiles : mRegionMap.values()) {
                for (BundleFile mapFile : mapFiles) {
                    count += mapFile.getLength();
                }
            }
            return count;
        }

        @Override
        public String toString() {
            // Produces one bracketed group per region, such as "[eu: a.map, mapload.xml][us:
            // b.map]", in the map's iteration order.
            String s = "";
            for (String region : getRegions()) {
                s += "[" + region + ": ";
                final List<String> filenames = new ArrayList<>();
                for (BundleFile file : getMapFiles(region)) {
                    filenames.add(file.getName());
                }
                s += TextUtils.join(", ", filenames) + "]";
            }

            return s;
        }
    }
}
