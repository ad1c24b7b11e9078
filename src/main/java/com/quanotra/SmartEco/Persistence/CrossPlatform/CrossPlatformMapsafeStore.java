/*
 * Implements StorageStore over one MapsafeWrapper. Searches and lookups fetch raw items and safes
 * and wrap them in CrossPlatformMapsafeItem and CrossPlatformMapsafeSafe. Those adapters reach
 * back here for mMapsafe, items() and the static helpers doNotAssignNull and page. Creating a safe
 * or item fills a fresh raw object, saves it, then wraps it. The transaction calls forward to the
 * wrapper's own begin, commit and rollback.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperItem;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperSafe;
import com.quanotra.SmartEco.CloudMade.MapsafeAccessToken;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageSafe;
import com.quanotra.SmartEco.Persistence.StorageStore;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The Mapsafe store over the engine's MapsafeWrapper, the cross-platform Mapsafe. The wrapper is
 * no content provider: insert and delete by URI throw UnsupportedOperationException. Store calls
 * are traced to the log when the TRACE_TAG tag is loggable at DEBUG.
 */
public class CrossPlatformMapsafeStore implements StorageStore {
	/**
	 * Tag for the constructor's log line, and the tag that traceEnabled checks.
	 */
	static final String TRACE_TAG = "MapsafeTrace";
	/**
	 * Package-visible so the item and safe adapters use this same wrapper.
	 */
	final MapsafeWrapper mMapsafe;

	public CrossPlatformMapsafeStore(MapsafeWrapper mapsafe, String userId, String databasePath) {
		mMapsafe = mapsafe;
		Logger.i(TRACE_TAG, "Mapsafe of user \"" + userId + "\" at " + databasePath);
	}

	static boolean traceEnabled() {
		// Tracing is on only while Android's log level for this tag admits DEBUG, so it can be
		// switched per tag without a rebuild.
		return Log.isLoggable(TRACE_TAG, Log.DEBUG);
	}

	/** The methods of the caller's callers, for the trace. */
	static String getMinistack() {
		// Element 0 is this method and element 1 its caller, so the loop starts at 2 and stops
		// before 5. That gives at most three names, each after a space; a stack of length 4 gives
		// only the names at 2 and 3.
		StackTraceElement[] stack = new Throwable().getStackTrace();
		StringBuilder ministack = new StringBuilder();
		for (int i = 2; i < Math.min(stack.length, 5); i++) {
			ministack.append(' ').append(stack[i].getMethodName());
		}
		return ministack.toString();
	}

	/** The wrapper's fields take no null: it becomes "". */
	static String doNotAssignNull(String value) {
		return (value == null) ? "" : value;
	}

	/** The entries from offset on, at most limit of them (0: all). */
	static <T> List<T> page(List<T> list, int offset, int limit) {
		int from = Math.min(offset, list.size());
		// An offset past the end is clamped to the size, giving an empty list, and a limit of 0 or
		// less means all that remain. For example, size 10 with offset 8 and limit 5 gives from 8
		// to min(10, 13) = 10, so two entries. The result is a subList view of list.
		return list.subList(from, (limit > 0) ? Math.min(list.size(), from + limit) : list.size());
	}

	/**
	 * Wraps each raw item in order, with a new adapter on every call, so two adapters of the same
	 * raw item don't share their attribute caches.
	 */
	List<StorageItem> items(List<MapsafeWrapperItem> rawItems) {
		List<StorageItem> items = new ArrayList<StorageItem>();
		for (MapsafeWrapperItem rawItem : rawItems) {
			items.add(new CrossPlatformMapsafeItem(this, rawItem));
		}
		return items;
	}

	@Override
	public List<StorageItem> searchItems(DataStore.Transaction transaction, String query) {
		return items(mMapsafe.searchItems(query));
	}

	@Override
	public List<StorageSafe> searchSafes(DataStore.Transaction transaction, String query) {
		List<StorageSafe> safes = new ArrayList<StorageSafe>();
		for (MapsafeWrapperSafe rawSafe : mMapsafe.searchSafes(query)) {
			safes.add(new CrossPlatformMapsafeSafe(this, rawSafe));
		}
		return safes;
	}

	@Override
	public StorageSafe createSafe(DataStore.Transaction transaction, String name, String description) {
		MapsafeWrapperSafe safe = new MapsafeWrapperSafe();
		safe.mName = doNotAssignNull(name);
		safe.mDescription = doNotAssignNull(description);
		// Saved at once, before the adapter exists, so the returned safe is already stored.
		mMapsafe.saveSafe(safe);
		return new CrossPlatformMapsafeSafe(this, safe);
	}

	@Override
	public StorageItem createItem(DataStore.Transaction transaction, String name, String description) {
		MapsafeWrapperItem item = new MapsafeWrapperItem();
		item.mName = doNotAssignNull(name);
		item.mDescription = doNotAssignNull(description);
		// Saved at once, like createSafe; the item's object type and geometry are left as the
		// fresh raw item has them.
		mMapsafe.saveItem(item);
		return new CrossPlatformMapsafeItem(this, item);
	}

	@Override
	public StorageItem findItemBySourceId(DataStore.Transaction transaction, String sourceId) {
		MapsafeWrapperItem item = mMapsafe.findItem(sourceId);
		// A missing item gives null rather than an adapter.
		return (item == null) ? null : new CrossPlatformMapsafeItem(this, item);
	}

	@Override
	public StorageItem findItemById(DataStore.Transaction transaction, long localId) {
		// The same lookup, by the numeric local ID instead of the string source ID.
		MapsafeWrapperItem item = mMapsafe.findItem(localId);
		return (item == null) ? null : new CrossPlatformMapsafeItem(this, item);
	}

	/** No hybrid (offline data) service runs beside the wrapper, so there are none. */
	@Override
	public List<StorageItem> getHybridSubscriptions(DataStore.Transaction transaction) {
		return new ArrayList<StorageItem>();
	}

	@Override
	public Uri insert(DataStore.Transaction transaction, Uri uri, ContentValues values) {
		// Callers get an exception instead of a null Uri or a count of zero.
		throw new UnsupportedOperationException("MapsafeWrapper is no content provider");
	}

	@Override
	public int delete(DataStore.Transaction transaction, Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("MapsafeWrapper is no content provider");
	}

	@Override
	public void startTransaction() {
		// Forwarded straight to the wrapper; this class keeps no transaction state of its own.
		mMapsafe.beginTransaction();
	}

	@Override
	public void commitTransaction() {
		mMapsafe.commitTransaction();
	}

	@Override
	public void rollbackTransaction() {
		mMapsafe.rollbackTransaction();
	}

	@Override
	public void sync(MapsafeAccessToken accessToken) {
		// Passes the token's provider and token string; a null accessToken throws
		// NullPointerException here.
		mMapsafe.sync(accessToken.getProvider(), accessToken.getToken());
	}
}
