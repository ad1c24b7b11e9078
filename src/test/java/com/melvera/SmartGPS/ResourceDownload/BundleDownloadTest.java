/*
 * Downloads resource and map bundles from a local ResourcesServer into the app's external files
 * directory through BundleDownloadService. setUp points the resources-server system property at
 * the server's URL and reports free space and mounted external storage. download runs the
 * providers as a queue in a bound service and pumps the main looper until a final result code
 * arrives. The tests cover the installed files, resuming from a partial file, failures from a bad
 * checksum, missing space and a stopped server, and the version checks that decide whether an
 * update is needed.
 */
package com.melvera.SmartGPS.ResourceDownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.ResourceDownload.BundleProvider.BundleFile;
import com.melvera.host.ResourcesServer;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The download of the resources and map bundles from the resources server stand-in into the
 * external files directory through BundleDownloadService, as BundleDownloadActivity drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BundleDownloadTest {

    /**
     * The served files, relative to the working directory; MAP_DATA is the byte-for-byte reference
     * for the installed map file.
     */
    private static final File STUBS = new File("stubs");
    private static final File MAP_DATA = new File(STUBS, "bundles/maps/1/california/mapdata.txt");

    private ResourcesServer mServer;
    private Context mContext;
    private File mFilesDir;

    @Before
    public void setUp() throws Exception {
        ResourcesServer.trust(STUBS);
        mServer = new ResourcesServer(STUBS);
        // Set before any provider is built, so each test's downloads go to this server;
        // servers.xml is later expected to hold this same URL.
        System.setProperty(ServerURLProvider.RESOURCES_SERVER_PROPERTY, mServer.getURL());
        mContext = RuntimeEnvironment.getApplication();
        mFilesDir = mContext.getExternalFilesDir(null);
        // Reports 1000 total, free and available blocks for the files directory; the storage case
        // drops free and available blocks to 0.
        ShadowStatFs.registerStats(mFilesDir, 1000, 1000, 1000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so each one is stopped here.
        mServer.stop();
    }

    /**
     * Downloads the bundles through BundleDownloadService as BundleDownloadActivity asks it: the
     * first provider handed over in the intent's extra, the service started and bound, the
     * activity's result receiver set, the queue set and its first task started.
     *
     * @return the result code that ended the queue (4 finished, 6 failed) and its text id
     */
    private int[] download(BundleProvider first, BundleProvider... next) throws Exception {
        // The first provider is written to a Parcel and read back, as it would travel in the
        // intent's extra, so the queue starts with a provider rebuilt by its Parcelable code.
        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(first, 0);
        parcel.setDataPosition(0);
        final Queue<BundleProvider> queue = new LinkedList<>();
        // The class loader is needed for readParcelable to find the provider classes.
        queue.add((BundleProvider) parcel.readParcelable(getClass().getClassLoader()));
        queue.addAll(Arrays.asList(next));
        parcel.recycle();

        final Intent intent = new Intent(mContext, BundleDownloadService.class);
        // create and startCommand run the service as a started service; onBind returns the
        // LocalBinder through which the service object is reached directly.
        final BundleDownloadService service = ((BundleDownloadService.LocalBinder) Robolectric
                .buildService(BundleDownloadService.class, intent).create().startCommand(0, 1).get()
                .onBind(intent)).getService();
        // result[0] stays 0 until a final code arrives, and the wait loop treats 0 as still
        // running.
        final int[] result = new int[2];
        service.setResultReceiver(new DownloadResultReceiver(new Handler(), new DownloadResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Only 4 (finished) and 6 (failed) end the queue; every other code, such as
                // progress, is ignored.
                if (resultCode == 4 || resultCode == 6) {
                    result[0] = resultCode;
                    result[1] = resultData.getInt("com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID");
                }
            }
        }));
        // The queue must be accepted before its first task is started.
        assertTrue(service.setDownloadTasks(queue, NetworkConnectivity.AllowedNetworks.ANY_NETWORK));
        service.startDownloadNextTask();
        // The receiver's Handler runs on the main looper, so results only arrive when the looper
        // is idled; the loop tries every 5 ms for up to 10 s and on timeout returns {0, 0}, which
        // fails the comparison.
        for (long end = System.currentTimeMillis() + 10000; result[0] == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return result;
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * @return the map data file left in the map download folder, holding the given content
     */
    private File leftMapData(byte[] content) throws IOException {
        // maps_new_ is the folder the map download writes into, so a file left here is what a
        // stopped download leaves behind.
        final File file = new File(mFilesDir, "maps_new_/mapdata.txt");
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), content).toFile();
    }

    @Test
    public void bothBundlesDownloadIntoAnEmptyFilesDirAndAreThenCurrent() throws Exception {
        assertArrayEquals(new int[] {4, R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_FINISHED_TEXT},
                download(new ResourceBundleProvider(mContext, mFilesDir), new MapBundleProvider(mContext, mFilesDir)));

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
        // The first 100 bytes of the map data: the download must finish the file, and the partial
        // copy is no longer there afterwards.
        final File partial = leftMapData(Arrays.copyOf(read(MAP_DATA), 100));

        assertArrayEquals(new int[] {4, R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_FINISHED_TEXT},
                download(new MapBundleProvider(mContext, mFilesDir)));
        assertFalse(partial.exists());
        assertArrayEquals(read(MAP_DATA), read(new File(mFilesDir, "maps/mapdata.txt")));
    }

    @Test
    public void aCorruptFileAFullDiskAndALostServerEachFail() throws Exception {
        // A file of the right length but other content fails the md5 check and is removed.
        final File corrupt = leftMapData(new String(read(MAP_DATA), "UTF-8").replace('|', ';').getBytes("UTF-8"));
        // The same length but other content ends in failure 6, and the file does not remain.
        assertArrayEquals(new int[] {6, R.string.ID_SERVICE_NOTIFICATION_MAPDOWNLOAD_FAILED_TEXT},
                download(new MapBundleProvider(mContext, mFilesDir)));
        assertFalse(corrupt.exists());

        // No free or available blocks, so even the resource bundle fails for insufficient storage.
        ShadowStatFs.registerStats(mFilesDir, 1000, 0, 0);
        assertArrayEquals(new int[] {6, R.string.ID_BUNDLE_DOWNLOAD_ERROR_INSUFFICIENT_STORAGE},
                download(new ResourceBundleProvider(mContext, mFilesDir)));
        // The storage needed for a bundle over 2 GB.
        final MapBundleProvider.MapBundle large = new MapBundleProvider.MapBundle(null, 2);
        large.getMapFiles("all").add(new BundleFile("a", 1500000000L, null, null));
        large.getMapFiles("all").add(new BundleFile("b", 1500000000L, null, null));
        // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so the two lengths of
        // 1,500,000,000 must be added as long values.
        assertEquals(3000000000L, large.getTotalLength());

        // Space is restored so that only the lost server causes the last failure.
        ShadowStatFs.registerStats(mFilesDir, 1000, 1000, 1000);
        final MapBundleProvider maps = new MapBundleProvider(mContext, mFilesDir);
        // The file list is fetched while the server still runs; the server is stopped afterwards,
        // so the download itself is what cannot connect.
        maps.getFileList();
        mServer.stop();
        assertArrayEquals(new int[] {6, R.string.ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_CANNOT_CONNECT}, download(maps));
    }

    @Test
    public void theVersionCheckWantsANewerBundleOrMissingMaps() throws Exception {
        // An empty maps/mapdata.txt is enough for the maps to count as present.
        new File(mFilesDir, "maps").mkdirs();
        new File(mFilesDir, "maps/mapdata.txt").createNewFile();
        final ResourceBundleVersionChecker checker = new MapBundleProvider(mContext, mFilesDir).getBundleVersionChecker();

        // A saved code of 1 counts as current and 0 as older, as the following two checks show.
        checker.saveResourceBundleVersionCode(1);
        assertFalse(new MapBundleProvider(mContext, mFilesDir).checkForUpdates());
        checker.saveResourceBundleVersionCode(0);
        assertTrue(new MapBundleProvider(mContext, mFilesDir).checkForUpdates());

        checker.saveResourceBundleVersionCode(1);
        // With the current code but the map file gone, an update is still wanted.
        new File(mFilesDir, "maps/mapdata.txt").delete();
        assertTrue(new MapBundleProvider(mContext, mFilesDir).checkForUpdates());
    }
}
