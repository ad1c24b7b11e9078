package com.melvera.SmartGPS.ResourceDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.melvera.SmartGPS.ResourceDownload.BundleProvider.BundleFile;
import com.melvera.SmartGPS.ResourceDownload.BundleProvider.FailedType;
import com.melvera.host.ResourcesServer;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The download of the resources and map bundles from the resources server stand-in into the
 * external files directory, driven as BundleDownloadService drives it (the service itself joins the
 * build with the app cycle, as its notifications name MainActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BundleDownloadTest {

    private static final File STUBS = new File("stubs");
    private static final File MAP_DATA = new File(STUBS, "bundles/maps/1/california/mapdata.txt");

    private ResourcesServer mServer;
    private Context mContext;
    private File mFilesDir;

    @Before
    public void setUp() throws Exception {
        ResourcesServer.trust(STUBS);
        mServer = new ResourcesServer(STUBS);
        System.setProperty(ServerURLProvider.RESOURCES_SERVER_PROPERTY, mServer.getURL());
        mContext = RuntimeEnvironment.getApplication();
        mFilesDir = mContext.getExternalFilesDir(null);
        ShadowStatFs.registerStats(mFilesDir, 1000, 1000, 1000);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Downloads and installs a bundle as BundleDownloadService does: the downloader, then the
     * post-processor once it has finished.
     *
     * @return the failure, or null when the bundle was installed
     */
    private FailedType download(BundleProvider provider) throws Exception {
        final FailedType[] failed = new FailedType[1];
        final BundleDownloader downloader = new BundleDownloader(provider, new BundleDownloader.ProgressUpdateListener() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(boolean isCancelled) {
            }

            @Override
            public void onFailed(FailedType failedType) {
                failed[0] = failedType;
            }

            @Override
            public void onDownloadProgressUpdated(int filesProgress, int filesMax) {
            }

            @Override
            public void onVerifyProgressUpdated(int filesProgress, int filesMax) {
            }

            @Override
            public void onCurrentFileProgressUpdated(int fileProgress, int fileMax) {
            }
        }, NetworkConnectivity.AllowedNetworks.ANY_NETWORK,
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
        downloader.execute();
        downloader.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        if (failed[0] == null) {
            provider.getPostProcessor().run();
        }
        return failed[0];
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * @return the map data file left in the map download folder, holding the given content
     */
    private File leftMapData(byte[] content) throws IOException {
        final File file = new File(mFilesDir, "maps_new_/mapdata.txt");
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), content).toFile();
    }

    @Test
    public void bothBundlesDownloadIntoAnEmptyFilesDirAndAreThenCurrent() throws Exception {
        assertNull(download(new ResourceBundleProvider(mContext, mFilesDir)));
        assertNull(download(new MapBundleProvider(mContext, mFilesDir)));

        final String[] installed = mFilesDir.list();
        Arrays.sort(installed);
        assertArrayEquals(new String[] {"maps", "poitypes.txt", "servers.xml"}, installed);
        assertArrayEquals(read(MAP_DATA), read(new File(mFilesDir, "maps/mapdata.txt")));
        assertTrue(new String(read(new File(mFilesDir, "servers.xml")), "UTF-8").contains("\"" + mServer.getURL() + "\""));
        assertFalse(new ResourceBundleProvider(mContext, mFilesDir).checkForUpdates());
        assertFalse(new MapBundleProvider(mContext, mFilesDir).checkForUpdates());
    }

    @Test
    public void aStoppedDownloadResumes() throws Exception {
        final File partial = leftMapData(Arrays.copyOf(read(MAP_DATA), 100));

        assertNull(download(new MapBundleProvider(mContext, mFilesDir)));
        assertFalse(partial.exists());
        assertArrayEquals(read(MAP_DATA), read(new File(mFilesDir, "maps/mapdata.txt")));
    }

    @Test
    public void aCorruptFileAFullDiskAndALostServerEachFail() throws Exception {
        // A file of the right length but other content fails the md5 check and is removed.
        final File corrupt = leftMapData(new String(read(MAP_DATA), "UTF-8").replace('|', ';').getBytes("UTF-8"));
        assertEquals(FailedType.FAILED_VERIFICATION, download(new MapBundleProvider(mContext, mFilesDir)));
        assertFalse(corrupt.exists());

        ShadowStatFs.registerStats(mFilesDir, 1000, 0, 0);
        assertEquals(FailedType.INSUFFICIENT_STORAGE, download(new ResourceBundleProvider(mContext, mFilesDir)));
        // The storage needed for a bundle over 2 GB.
        final MapBundleProvider.MapBundle large = new MapBundleProvider.MapBundle(null, 2);
        large.getMapFiles("all").add(new BundleFile("a", 1500000000L, null, null));
        large.getMapFiles("all").add(new BundleFile("b", 1500000000L, null, null));
        assertEquals(3000000000L, large.getTotalLength());

        ShadowStatFs.registerStats(mFilesDir, 1000, 1000, 1000);
        final MapBundleProvider maps = new MapBundleProvider(mContext, mFilesDir);
        maps.getFileList();
        mServer.stop();
        assertEquals(FailedType.FAILED_NETWORK_CANNOT_CONNECT, download(maps));
    }

    @Test
    public void theVersionCheckWantsANewerBundleOrMissingMaps() throws Exception {
        new File(mFilesDir, "maps").mkdirs();
        new File(mFilesDir, "maps/mapdata.txt").createNewFile();
        final ResourceBundleVersionChecker checker = new MapBundleProvider(mContext, mFilesDir).getBundleVersionChecker();

        checker.saveResourceBundleVersionCode(1);
        assertFalse(new MapBundleProvider(mContext, mFilesDir).checkForUpdates());
        checker.saveResourceBundleVersionCode(0);
        assertTrue(new MapBundleProvider(mContext, mFilesDir).checkForUpdates());

        checker.saveResourceBundleVersionCode(1);
        new File(mFilesDir, "maps/mapdata.txt").delete();
        assertTrue(new MapBundleProvider(mContext, mFilesDir).checkForUpdates());
    }
}
