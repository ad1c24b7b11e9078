/*
 * Builds and owns the CloudMade service objects for one of two storage back ends, picked by
 * mUseLegacyMapsafeApi. The legacy path creates a DeviceInstance, a HybridClient unless the hybrid
 * server type is "Online", and a Mapsafe. The other path creates a MapsafeWrapper over a local
 * database file. Fields of the unused path stay null, and getMapsafe and destroy test those nulls
 * to choose a store and to release only what exists.
 */
package com.quanotra.EML.Searching;

import android.content.Context;
import android.util.Log;

import com.cloudmade.mapsafe.api.Mapsafe;
import com.cm.cmt.DeviceException;
import com.cm.cmt.DeviceInstance;
import com.cm.cmt.hybrid.HybridClient;
import com.cm.cmt.hybrid.HybridException;
import com.quanotra.Common.CloudMadeConfigUtils;
import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.SmartEco.Persistence.CrossPlatform.CrossPlatformMapsafeStore;
import com.quanotra.SmartEco.Persistence.ProfiledMapSafe.ProfiledMapSafeMapsafe;
import com.quanotra.SmartEco.Persistence.StorageStore;

import java.io.File;

final public class CloudMadeResources
{
	public interface CloudMadeResourcesListener
	{
		public abstract void onCloudMadeResourcesDestroy();
	}

	private static final String 	TAG = "CloudMadeResources";

	private final CloudMadeConfig 		mConfig; 
	private DeviceInstance 				mDevice;
	private HybridClient  				mHybridInstance;
	private Mapsafe 					mMapsafeInstance;

	private MapsafeWrapper				mMapsafeWrapperInstance;
	private String						mDatabasePath;
	private String						mApplicationUserId;

	/**
	 * File name joined to mMapsafeDir. If that file is missing, the directory's contents are
	 * treated as outdated and deleted.
	 */
	public  static final String			MAPSAFE_DB_NAME			= "mapsafe_v1_34.db";


	private CloudMadeResourcesListener 	mCloudMadeResourcesListener;

	public CloudMadeResources(CloudMadeConfig config, Context context)
	{
		mConfig = config;
		if (mConfig.mUseLegacyMapsafeApi)
		{
			try
			{			
				Log.i(TAG, "creating DeviceInstance...");
				// If this throws DeviceException, the HybridClient and Mapsafe are never built and
				// stay null. A HybridException likewise skips the Mapsafe.
				mDevice = new DeviceInstance(mConfig.mApiKey, mConfig.mDeviceID);

				if (!mConfig.mHybridServerType.equals("Online"))
				{
					Log.i(TAG, "creating HybridClient...");
					mHybridInstance = new HybridClient(mDevice, mConfig.mHybridDir, mConfig.mHybridDir, 
							mConfig.mMapsafeDir, CloudMadeConfigUtils.parseHybridServerType(config.mHybridServerType));
				}
				else 
				{
					Log.i(TAG, "HybridClient not created");
					mHybridInstance = null;
				}

				Log.i(TAG, "creating Mapsafe...");
				mMapsafeInstance = new Mapsafe(context, mConfig.mApiKey, mConfig.mMapsafeUserId, 
						mConfig.mMapsafeDir, mConfig.mMapsafeDir, 
						CloudMadeConfigUtils.parseMapsafeServerType(config.mMapsafeServerType),
						mConfig.mDeviceID);
			}
			catch (DeviceException e)
			{
				Log.e(TAG, "Failed to create DeviceInstance", e);
			}
			catch (HybridException e)
			{
				Log.e(TAG, "Failed to create HybridClient", e);
			}

			mDatabasePath					= null;
			mApplicationUserId				= null;
			mMapsafeWrapperInstance	 		= null;

		} 
		else
		{
			Log.i(TAG, "creating Mapsafe...");
			// For example, a mMapsafeDir of "/sdcard/maps" gives "/sdcard/maps/mapsafe_v1_34.db".
			mDatabasePath = mConfig.mMapsafeDir + "/"+ MAPSAFE_DB_NAME;
			final File dbPath = new File(mDatabasePath);
			if (!dbPath.exists())
			{
				final File mapsafeDirectory = new File(mConfig.mMapsafeDir);
				if (mapsafeDirectory.isDirectory())
				{
					// The current database file doesn't exist yet; delete any old
					// Mapsafe files so that the database is recreated with the
					// new schema.
					Log.w(TAG, "Old mapsafe database detected. Everything in \"" 
							+ mConfig.mMapsafeDir
							+ "\" will be deleted, and a new database will be created. "
							+ "This will not affect the data in the cloud, which will be "
							+ "re-synced to the new database.");
					// Only the directory's direct entries are deleted. The database itself is then
					// created by MapsafeWrapper at mDatabasePath.
					for (final File file : mapsafeDirectory.listFiles())
					{
						file.delete();
					}
				}
			}

			mApplicationUserId	  = mConfig.mMapsafeUserId;
			mMapsafeWrapperInstance = MapsafeWrapper.create(mApplicationUserId, mConfig.mApiKey,
					mConfig.mMapsafeServer, mConfig.mAuthenticationServer,
					mDatabasePath);
			Log.i(TAG, "Mapsafe created.");
			// Identification needs the wrapper just created, so it must follow create.
			mMapsafeWrapperInstance.identify(mConfig.mDeviceID, mConfig.mMapsafeUserId);
			Log.i(TAG, "Mapsafe identified.");

			mDevice					= null;
			mHybridInstance			= null;
			mMapsafeInstance		= null;
		}
	}

	/**
	 * Calls the listener synchronously, and only when a HybridClient exists. On the non-legacy
	 * path, or after a failed hybrid setup, the listener is never called.
	 */
	public void loadSearchDataIfNeeded(final HybridDataInitializedListener hybridDataInitializedListener)
	{
		if (mHybridInstance != null)
		{
			if (hybridDataInitializedListener != null)
			{
				// Send message of completion right away
				hybridDataInitializedListener.hybridDataInitialized();
			}
		}
	}

	public CloudMadeConfig getConfig()
	{
		return mConfig;
	}

	public DeviceInstance getDevice()
	{
		return mDevice;
	}

	public HybridClient getHybridClient()
	{
		return mHybridInstance;
	}

	/**
	 * Returns a new adapter on each call. The legacy Mapsafe takes priority over the wrapper. The
	 * result is null when neither was created, for example after a DeviceException.
	 */
	public StorageStore getMapsafe()
	{
		return 	 (mMapsafeInstance != null)
				? new ProfiledMapSafeMapsafe(mMapsafeInstance) 
				: ((mMapsafeWrapperInstance != null)
						? new CrossPlatformMapsafeStore(mMapsafeWrapperInstance, mApplicationUserId, mDatabasePath)
						: null);
	}

	public void setListener(CloudMadeResourcesListener listener)
	{
		mCloudMadeResourcesListener = listener;
	}

	public void destroy()
	{
		Log.i(TAG, "CloudMadeResources destroy.");
		try
		{
			// The listener is told first, while every resource is still live.
			if (mCloudMadeResourcesListener != null) {
				mCloudMadeResourcesListener.onCloudMadeResourcesDestroy();
			}

			if (mHybridInstance != null)
			{
				// The nested finally blocks make deinitialize run even if syncCancel throws. They
				// also clear the field even if deinitialize throws.
				try
				{
					mHybridInstance.syncCancel();
				}
				catch (Exception e)
				{
					Log.e(TAG, "HybridClient.syncCancel threw exception", e);
				}
				finally 
				{
					try
					{
						mHybridInstance.deinitialize();
					}
					catch (Exception e)
					{
						Log.e(TAG, "HybridClient.deinitialize threw exception", e);
					}
					finally {
						mHybridInstance = null;
					}
				}
			}	

			if (mMapsafeInstance != null)
			{
				// Mapsafe is not destroyed here; only the reference is dropped.
				mMapsafeInstance = null;
			}

			if (mMapsafeWrapperInstance != null)
			{
				try
				{
					// An exception from release propagates out of destroy. The field is still
					// cleared, and the outer finally still deinitializes the device.
					mMapsafeWrapperInstance.release();
				}
				finally
				{
					mMapsafeWrapperInstance = null;
				}
			}

		}
		finally
		{
			// The device is torn down last because the HybridClient was constructed from it. Being
			// in the outer finally, this runs even when an earlier step throws.
			if (mDevice != null)
			{
				try
				{
					mDevice.deinitialize();
				}
				catch (Exception e)
				{
					Log.e(TAG, "DeviceInstance.deinitialize threw exception", e);
				}
				finally {
					mDevice = null;
				}
			}
		}
	}

}
