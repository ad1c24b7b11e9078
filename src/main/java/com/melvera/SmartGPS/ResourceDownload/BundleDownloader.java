/*
 * Downloads every file of a bundle into the provider's save directory on a background task, then
 * checks each against its MD5 hash and reports the outcome to a listener on the UI thread.
 * doInBackground first fetches the file list and checks free storage, then runs a download pass
 * and a verification pass. Progress is kept in shared fields that doPublishUpdate packs into
 * publishProgress calls, which onProgressUpdate unpacks by their first value, the mode. The
 * background result is either FINISH_UNINTERRUPTED_CODE or a FailedType ordinal, which
 * onPostExecute maps back to listener callbacks.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.StatFs;

import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public final class BundleDownloader extends AsyncTask<URL, Integer, Integer>
{
	private static final int	PROGRESS_UPDATE_MODE_DOWNLOADING = 1;
	private static final int	PROGRESS_UPDATE_MODE_VERIFYING = 2;
	
	/**
	 * Set to -1 so it can never equal a FailedType ordinal, which is zero or more; onPostExecute
	 * tests for it before indexing values().
	 */
	private static final int	FINISH_UNINTERRUPTED_CODE = -1;
	/**
	 * Extra fraction required on top of the bundle's total length: a 100,000,000 byte bundle needs
	 * room for 110,000,000 bytes.
	 */
	private static final float AVAILABLE_STORAGE_SLACK = 0.10f;

	private static final long PUBLISH_UPDATE_TIME_MILLIS = 200;

	private static final String TAG = "BundleDownloader";
	private static final int DOWNLOAD_TIMEOUT_MILLIS = 60000;

	private final String mDownloadDirectory;
	private final ProgressUpdateListener mProgressUpdateListener;
	private final BundleProvider mBundleProvider;
	private final NetworkConnectivity.AllowedNetworks mAllowedNetworks;
	private final ConnectivityManager mConnectivityManager;

	/**
	 * Taken from the provider's file count, not from the size of the fetched list.
	 */
	private int mTotalFilesCount;
	private int mTotalFilesProgress;

	/**
	 * Per-file sizes and progress are kept in KiB so they fit the int progress values, e.g.
	 * 5,000,000 bytes becomes 4882.
	 */
	private int mCurrentFileLength;
	private int mCurrentFileProgress;

	/**
	 * Chooses which fields doPublishUpdate sends and how onProgressUpdate reads them; it is
	 * switched to verifying between the two passes.
	 */
	private int mCurrentMode = PROGRESS_UPDATE_MODE_DOWNLOADING;

	/**
	 * Collects files that could not be fetched or failed their hash check; the finally block in
	 * doInBackground hands them to the provider for cleanup.
	 */
	private final List<BundleProvider.BundleFile> mFailedDownloads = new ArrayList<BundleProvider.BundleFile>();

	public interface ProgressUpdateListener
	{
		void onStarted();
		void onFinished(boolean isCancelled);
		void onFailed(BundleProvider.FailedType failedType);
		void onDownloadProgressUpdated(int filesProgress, int filesMax);
		void onVerifyProgressUpdated(int filesProgress, int filesMax);
		void onCurrentFileProgressUpdated(int fileProgress, int fileMax);
	}

	synchronized public void doPublishUpdate()
	{
        // The mode always goes first: downloading sends five values (mode, files done, files
        // total, KiB done, KiB total) and verifying sends three, matching the indexes read in
        // onProgressUpdate.
        switch (mCurrentMode)
        {
            case PROGRESS_UPDATE_MODE_DOWNLOADING:
                publishProgress(mCurrentMode, mTotalFilesProgress, mTotalFilesCount, mCurrentFileProgress, mCurrentFileLength);
                break;
            case PROGRESS_UPDATE_MODE_VERIFYING:
                publishProgress(mCurrentMode, mTotalFilesProgress, mTotalFilesCount);
                break;
        }
	}
	
	public BundleDownloader(BundleProvider bundleProvider, ProgressUpdateListener progressListener, NetworkConnectivity.AllowedNetworks allowedNetworks, ConnectivityManager connectivityManager) throws FileNotFoundException
	{
		File downloadDirectory = bundleProvider.getSavePath();
		// mkdirs returns false when the directory already exists, so the isDirectory check lets an
		// existing directory through and rejects only a path that cannot be made or is a file.
		if (!downloadDirectory.mkdirs() && !downloadDirectory.isDirectory())
		{
			throw new FileNotFoundException(downloadDirectory + " is unusable");
		}

		mDownloadDirectory = downloadDirectory.getAbsolutePath();
		mProgressUpdateListener = progressListener;
		mBundleProvider = bundleProvider;
        mAllowedNetworks = allowedNetworks;
        mConnectivityManager = connectivityManager;

        Assert.assertNotNull(mBundleProvider);
        Assert.assertNotNull(mProgressUpdateListener);
        Assert.assertNotNull(mAllowedNetworks);
        Assert.assertNotNull(mConnectivityManager);
	}

	public BundleProvider getProvider()
	{
		return mBundleProvider;
	}

	@Override
	protected void onPreExecute()
	{
		mProgressUpdateListener.onStarted();
	}

    /**
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    protected Integer doInBackground(URL... params)
    {
    	String oldThreadName = Thread.currentThread().getName();
    	// The worker thread is renamed after the bundle type for logging and is restored in the
    	// finally block, since AsyncTask threads are reused.
    	Thread.currentThread().setName(String.format("%s.%s", TAG, mBundleProvider.getType()));

        try
        {
            List<BundleProvider.BundleFile> urlList;
            try
            {
                urlList = mBundleProvider.getFileList();
            }
            catch (Exception e)
            {
                Logger.e(TAG, "Failed to get urls. ", e);

                // A failed list fetch is reported as a connection problem only when no allowed
                // network is available; otherwise it is unknown.
                if (!NetworkConnectivity.determineConnectivity(mAllowedNetworks, mConnectivityManager))
                {
                    return BundleProvider.FailedType.FAILED_NETWORK_CANNOT_CONNECT.ordinal();
                }

                return BundleProvider.FailedType.UNKNOWN.ordinal();
            }

            // see if we have enough storage for the bundle
            final long totalStorageRequiredForBundle = (long) (mBundleProvider.getTotalLength() * (1.0f + AVAILABLE_STORAGE_SLACK));
            Logger.i(TAG, "Total storage required for bundle: " + totalStorageRequiredForBundle);
            final long downloadDirectorySize = directorySize(new File(mDownloadDirectory));
            Logger.i(TAG, "Already downloaded size: " + downloadDirectorySize);

            StatFs stat = new StatFs(mDownloadDirectory);
            final long storageAvailable = ((long) stat.getAvailableBlocks()) * stat.getBlockSize();
            Logger.i(TAG, "Available storage: " + storageAvailable);

            // Files already in the directory count toward the need: with 110,000,000 bytes
            // required and 40,000,000 present, more than 70,000,000 bytes must be free. Equal is
            // treated as too little.
            if (storageAvailable <= totalStorageRequiredForBundle - downloadDirectorySize)
            {
                return BundleProvider.FailedType.INSUFFICIENT_STORAGE.ordinal();
            }

            mTotalFilesCount = mBundleProvider.getTotalFilesCount();

            // download loop
            int totalFilesProgress = 0;
            mCurrentMode = PROGRESS_UPDATE_MODE_DOWNLOADING;
            for (BundleProvider.BundleFile bundleFile : urlList)
            {
                // Cancellation is checked before and after each file so a cancel stops between
                // files without starting a new download.
                if (isCancelled())
                {
                    return BundleProvider.FailedType.CANCELLED.ordinal();
                }

                URL url = bundleFile.getURL();
                final String filePath = mDownloadDirectory + "/" + bundleFile.getName();

                final long fileLength = bundleFile.getLength(); 
                mCurrentFileLength = (int) (fileLength / 1024);
                try
                {
                    downloadFile(url, fileLength, filePath);
                }
                catch (FileNotFoundException e)
                {
                    Logger.e(TAG, "File not found", e);
                    mFailedDownloads.add(bundleFile);
                }
                catch (SocketTimeoutException e)
                {
                    Logger.w(TAG, "Timed out", e);
                    return BundleProvider.FailedType.FAILED_NETWORK_LOST.ordinal();
                }
                catch (SocketException e) {
                    Logger.e(TAG,"Failed to connect", e);
                    return BundleProvider.FailedType.FAILED_NETWORK_CANNOT_CONNECT.ordinal();
                }
                catch (IOException e)
                {
                    Logger.e(TAG, "Error downloading file", e);

                    // As with the list fetch, a general I/O error counts as a lost network only if
                    // connectivity is now gone.
                    if (!NetworkConnectivity.determineConnectivity(mAllowedNetworks, mConnectivityManager))
                    {
                        return BundleProvider.FailedType.FAILED_NETWORK_LOST.ordinal();
                    }

                    return BundleProvider.FailedType.UNKNOWN.ordinal();
                }

                if (isCancelled())
                {
                    return BundleProvider.FailedType.CANCELLED.ordinal();
                }

                ++totalFilesProgress;

                mTotalFilesProgress = totalFilesProgress;//cumulative total files progress
                doPublishUpdate();
            }

            // The counter is reset and published with the mode switched, so the listener sees
            // verification start at 0 of the total before any file is checked.
            totalFilesProgress = 0;
            mTotalFilesProgress = totalFilesProgress;
            mCurrentMode = PROGRESS_UPDATE_MODE_VERIFYING;
            doPublishUpdate();

            // verify the files
            for (BundleProvider.BundleFile bundleFile : urlList)
            {
                if (isCancelled())
                {
                    return BundleProvider.FailedType.CANCELLED.ordinal();
                }

                String filePath = mDownloadDirectory + "/" + bundleFile.getName();
                if (!verifyDownload(filePath, bundleFile.getMD5()))
                {
                    mFailedDownloads.add(bundleFile);
                    Logger.w(TAG, "Failed verification: " + filePath);
                }
                Logger.v(TAG, "Verified: " + filePath);

                if (isCancelled())
                {
                    return BundleProvider.FailedType.CANCELLED.ordinal();
                }

                ++totalFilesProgress;

                mTotalFilesProgress = totalFilesProgress;
                doPublishUpdate();
            }

        }
        finally
        {
            Thread.currentThread().setName(oldThreadName);
            // A return inside finally replaces any value returned from the try block, so when any
            // file failed and the task is not cancelled the result is FAILED_VERIFICATION, even
            // after an early network or storage return.
            if(!mFailedDownloads.isEmpty())
            {
            	mBundleProvider.cleanupFailedDownloads(mFailedDownloads);
            	if (!isCancelled())
            	{
            		return BundleProvider.FailedType.FAILED_VERIFICATION.ordinal();
            	}
            }
        }

        return FINISH_UNINTERRUPTED_CODE;
    }

    /**
     * Resumes from the bytes already on disk and returns the number of bytes the file holds once
     * the stream ends or the task is cancelled.
     */
    private long downloadFile(URL url, long fileLength, String filePath) throws IOException
    {
    	File file = new File(filePath);
    	if (!isInsideDownloadDirectory(file))
    	{
    		throw new FileNotFoundException(filePath + " is outside " + mDownloadDirectory);
    	}
    	long fileLengthDownloaded = 0;
    	if(file.exists())
    	{
    		fileLengthDownloaded = file.length();
    	}
    	
    	// Only an exact length match counts as complete; any other existing size leads to a ranged
    	// request.
    	if(fileLength == fileLengthDownloaded)
    	{
    		Logger.d(TAG, "Already downloaded: " + file.getName() + " [" + fileLength + "]");
    		return fileLengthDownloaded;
    	}
    	
    	HttpURLConnection connection = null;
        BufferedInputStream in = null;
        FileOutputStream fos = null;
        BufferedOutputStream bout = null;

        try
        {
            connection = (HttpsURLConnection) url.openConnection();
            // A Range header is sent even for a fresh download, where it asks for bytes from 0
            // onward.
            connection.setRequestProperty("Range", "bytes=" + fileLengthDownloaded + "-");

            connection.setReadTimeout(DOWNLOAD_TIMEOUT_MILLIS);
            connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MILLIS);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            
            if(fileLengthDownloaded == 0)
            {
	            
	            Logger.d(TAG, "Downloading: " + file.getName() + " [" + fileLength + "]");
	            
	            fos = new FileOutputStream(filePath);
            }
            else  // file partially downloaded
            {
            	Logger.i(TAG, "Resuming: " + file.getName() + " [" + (fileLength - fileLengthDownloaded) + " left]");
            	
            	// Appending is only safe when the server answers 206 with just the requested
            	// range; any other response is taken as the whole file, so the count restarts at
            	// zero and the file is overwritten.
            	if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
            	{
	            	fos = new FileOutputStream(filePath, true); //append the file 
            	}
            	else
            	{
            		fileLengthDownloaded = 0;
            		fos = new FileOutputStream(filePath);
            	}
            }
            
            bout = new BufferedOutputStream(fos, 1024);
            in = new BufferedInputStream(connection.getInputStream(), 1024);
            byte[] data = new byte[1024];

            int count = 0;
			long last = System.currentTimeMillis();
			// Cancellation ends the loop early, leaving a partial file that a later run can
			// resume.
			while (count != -1 && !isCancelled())
			{
				count = in.read(data, 0, 1024);
				if (count > 0)
				{
					bout.write(data, 0, count);
					fileLengthDownloaded += count;
					
					long current = System.currentTimeMillis();
					// Progress is published at most once per 200 ms so a fast stream does not
					// flood the UI thread with updates.
					if (current - last >= PUBLISH_UPDATE_TIME_MILLIS)
					{
						mCurrentFileProgress = (int) (fileLengthDownloaded / 1024);
                        last = current;
                        doPublishUpdate();
					}
				}
			}
        }

        finally
        {
            // Each close is wrapped on its own so one failing close does not skip the others.
            if (connection != null)
            {
                connection.disconnect();
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
            if (bout != null)
            {
                try
                {
                    bout.close();
                }
                catch (IOException e)
                {
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return fileLengthDownloaded;
    }
    
    private boolean verifyDownload(String filePath, CharSequence md5)
    {
        BufferedInputStream in = null;
        boolean isVerified = false;
        try
        {
            // The same containment check as in downloadFile guards against a bundle file name that
            // reaches outside the directory; such a file is reported as unverified.
            if (!isInsideDownloadDirectory(new File(filePath)))
            {
                Logger.w(TAG, "Outside download directory: " + filePath);
                return false;
            }
            in = new BufferedInputStream(new FileInputStream(filePath));
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = new byte[8192];
            int byteCount;
            // The hash covers the whole file unless the task is cancelled part way through.
            while ((byteCount = in.read(bytes)) > 0 && !isCancelled())
            {
                digest.update(bytes, 0, byteCount);
            }
            byte[] md5sum = digest.digest();
            String temp1;
            StringBuffer sb1 = new StringBuffer();
            for (byte temp : md5sum)
            {
                // Each digest byte becomes two lowercase hex digits; masking with 0xFF stops
                // negative bytes from producing a long sign-extended string, and a value such as
                // 0x0A is padded from "a" to "0a".
                temp1 = Integer.toHexString(temp & 0xFF);
                while (temp1.length() < 2)
                {
                    temp1 = "0" + temp1;
                }
                sb1.append(temp1);
            }
            // Any exception, including a missing file or read error, leaves isVerified false, so
            // the file counts as failed.
            isVerified = sb1.toString().equals(md5);
        }
        catch (Exception e)
        {
            Logger.e(TAG, "Failed to verify download: " + filePath, e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return isVerified;
    }
        
    /**
     * @see android.os.AsyncTask#onProgressUpdate(Progress[])
     */
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
    	// progress[0] holds the mode written by doPublishUpdate and decides how many values
    	// follow.
    	switch (progress[0])
    	{
		case PROGRESS_UPDATE_MODE_DOWNLOADING:
	    	mProgressUpdateListener.onDownloadProgressUpdated(progress[1], progress[2]);
	    	mProgressUpdateListener.onCurrentFileProgressUpdated(progress[3], progress[4]);
	    	break;
		case PROGRESS_UPDATE_MODE_VERIFYING:
	    	mProgressUpdateListener.onVerifyProgressUpdated(progress[1], progress[2]);
	    	break;
    	}
    }

    /**
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    protected void onPostExecute(Integer result)
    {
        Logger.i(TAG, "Result: " + result);
        // On a finished run the result is -1; every other result is an ordinal of FailedType, so
        // values()[result] recovers the enum value.
        if (result == FINISH_UNINTERRUPTED_CODE)
        {
        	mProgressUpdateListener.onFinished(false);
        }
        else
        {
            BundleProvider.FailedType errorMsgId = BundleProvider.FailedType.values()[result];
            switch (errorMsgId)
            {
            	case UNKNOWN:
            	case INSUFFICIENT_STORAGE:
            	case FAILED_NETWORK_CANNOT_CONNECT:
            	case FAILED_NETWORK_LOST:
            	case FAILED_VERIFICATION:
            		// failed download
            		mProgressUpdateListener.onFailed(errorMsgId);
                	break;
                // CANCELLED reports a finish with the cancelled flag set; any other value not
                // listed above reports a normal finish.
                default:
                	mProgressUpdateListener.onFinished(errorMsgId == BundleProvider.FailedType.CANCELLED);
                	break;
            }
        }
    }

    /**
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
    protected void onCancelled()
    {
        Logger.d(TAG, "Cancelled");
        mProgressUpdateListener.onFinished(true);
    }

    /**
     * Tells whether the given file lies below the download directory.
     */
    private boolean isInsideDownloadDirectory(File file) throws IOException
    {
        // Canonical paths resolve ".." segments and symbolic links before the comparison.
        String base = new File(mDownloadDirectory).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops a sibling with a shared prefix from matching: with base
        // /data/dl, the target /data/dl2/x does not start with /data/dl/, so it is rejected.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Sums the sizes of all files below the given directory.
     */
    private static long directorySize(File downloadDirectory)
    {
        long fileSize = 0;
        if (downloadDirectory.exists())
        {
            // Recursion adds the sizes of nested directories, so the total covers every file
            // anywhere below the directory, not only bundle files.
            for (File file : downloadDirectory.listFiles())
            {
                if (file.isDirectory())
                {
                    fileSize += directorySize(file);
                }
                else
                {
                    fileSize += file.length();
                }
            }
        }
        return fileSize;
    }
}
