/*
 * Adapts one raw wrapper safe to StorageSafe by forwarding each call to the store's wrapper with
 * the safe's ID. Renaming saves the whole raw safe at once. Listing wraps the safe's raw items
 * through the store and pages them. Adding and removing pass only IDs.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import com.quanotra.EML.PersistentStorage.MapsafeWrapperSafe;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageSafe;

import java.util.List;

/**
 * A safe of the cross-platform Mapsafe store.
 */
class CrossPlatformMapsafeSafe implements StorageSafe {
	/**
	 * Gives access to the shared wrapper and to items(), which turns raw items into StorageItems.
	 */
	private final CrossPlatformMapsafeStore mStore;
	private final MapsafeWrapperSafe mSafe;

	CrossPlatformMapsafeSafe(CrossPlatformMapsafeStore store, MapsafeWrapperSafe safe) {
		mStore = store;
		mSafe = safe;
	}

	@Override
	public String getName() {
		return mSafe.mName;
	}

	@Override
	public void setName(DataStore.Transaction transaction, String name) {
		// Null becomes ""; the save writes the whole raw safe, not only its name.
		mSafe.mName = CrossPlatformMapsafeStore.doNotAssignNull(name);
		mStore.mMapsafe.saveSafe(mSafe);
	}

	@Override
	public List<StorageItem> getItems(DataStore.Transaction transaction, int offset, int limit) {
		// Fetches and wraps every item of the safe before cutting the page, so each call costs the
		// full safe size; limit 0 returns everything from offset on.
		return CrossPlatformMapsafeStore.page(mStore.items(mStore.mMapsafe.getSafeItems(mSafe.mId)), offset, limit);
	}

	@Override
	public void addItem(DataStore.Transaction transaction, StorageItem item) {
		// Links by the item's source ID alone; the transaction argument is not read.
		mStore.mMapsafe.addToSafe(mSafe.mId, item.getSourceId());
	}

	@Override
	public void removeItem(DataStore.Transaction transaction, StorageItem item) {
		mStore.mMapsafe.removeFromSafe(mSafe.mId, item.getSourceId());
	}
}
