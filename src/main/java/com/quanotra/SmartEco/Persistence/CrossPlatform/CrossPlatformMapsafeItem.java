/*
 * Wraps one raw wrapper item as a StorageItem. Getters read the raw item's fields. Each setter
 * changes one field and then calls setDirty, which saves the whole raw item through the wrapper
 * straight away. Attributes are fetched from the wrapper by the item's ID on first use and kept in
 * a cached list. createAttribute and deleteAttribute update both that cache and the wrapper. The
 * transaction arguments are accepted, but every write here is a direct wrapper call.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import com.cloudmade.mapsafe.api.Geometry;
import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperAttribute;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperItem;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageAttribute;
import com.quanotra.SmartEco.Persistence.StorageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of the cross-platform Mapsafe store. Its attributes are read once, then kept here;
 * every change is written to the wrapper at once.
 */
class CrossPlatformMapsafeItem implements StorageItem {
	/**
	 * The store's wrapper, taken from the store at construction; every read and write of this item
	 * goes through it.
	 */
	private final MapsafeWrapper mMapsafe;
	/**
	 * The raw item behind the getters and setters; its mId keys every attribute call and the
	 * delete.
	 */
	private final MapsafeWrapperItem mItem;
	/**
	 * Null until attributes() first runs, then the cached list used by find, page, create and
	 * delete. Attribute changes made to the wrapper elsewhere are not seen by this object.
	 */
	private List<CrossPlatformMapsafeAttribute> mAttributes;

	CrossPlatformMapsafeItem(CrossPlatformMapsafeStore store, MapsafeWrapperItem item) {
		mMapsafe = store.mMapsafe;
		mItem = item;
	}

	private List<CrossPlatformMapsafeAttribute> attributes() {
		// On the first call, asks the wrapper for every attribute of mItem.mId and wraps each one
		// with this item as owner. Later calls return the same list, which callers here then
		// modify.
		if (mAttributes == null) {
			mAttributes = new ArrayList<CrossPlatformMapsafeAttribute>();
			for (MapsafeWrapperAttribute attribute : mMapsafe.getAttributes(mItem.mId)) {
				mAttributes.add(new CrossPlatformMapsafeAttribute(mMapsafe, this, attribute));
			}
		}
		return mAttributes;
	}

	/** Writes the item's own fields. */
	void setDirty(DataStore.Transaction transaction) {
		// Saves the whole raw item, so a single setter writes all of its fields, not only the one
		// it changed.
		mMapsafe.saveItem(mItem);
	}

	/** Writes the stored form of the attribute, whose value has become value. */
	void refreshAttribute(MapsafeWrapperAttribute rawAttribute, String value,
			StorageAttribute.AttributeType attributeType, CrossPlatformMapsafeAttribute attribute) {
		// Only the raw attribute is saved under this item's ID, and value, attributeType and
		// attribute are not read, so what gets stored is whatever rawAttribute holds at this
		// point.
		mMapsafe.saveAttribute(mItem.mId, rawAttribute);
	}

	@Override
	public String getSourceId() {
		return mItem.mId;
	}

	@Override
	public long getLocalId() {
		return mItem.mLocalId;
	}

	@Override
	public String getName() {
		return mItem.mName;
	}

	@Override
	public void setName(DataStore.Transaction transaction, String name) {
		// A null name is stored as "" because the wrapper's fields take no null.
		mItem.mName = CrossPlatformMapsafeStore.doNotAssignNull(name);
		setDirty(transaction);
	}

	@Override
	public String getObjectType() {
		return mItem.mObjectType;
	}

	@Override
	public void setObjectType(DataStore.Transaction transaction, String objectType) {
		mItem.mObjectType = CrossPlatformMapsafeStore.doNotAssignNull(objectType);
		setDirty(transaction);
	}

	@Override
	public Geometry getGeometry() {
		// A new Geometry is built from mWkt on every call.
		return new Geometry(mItem.mWkt);
	}

	@Override
	public void setGeometry(DataStore.Transaction transaction, String wkt) {
		// Unlike name and object type, the WKT is stored as given, null included.
		mItem.mWkt = wkt;
		setDirty(transaction);
	}

	@Override
	public void delete() {
		// Deletes by ID through the wrapper; the raw item and the cached attributes stay in this
		// object.
		mMapsafe.deleteItem(mItem.mId);
	}

	@Override
	public List<StorageAttribute> findAttributesByKey(DataStore.Transaction transaction, String key) {
		List<StorageAttribute> found = new ArrayList<StorageAttribute>();
		for (CrossPlatformMapsafeAttribute attribute : attributes()) {
			// Exact, case-sensitive match; every match is returned, so duplicate keys give several
			// results.
			if (attribute.getKey().equals(key)) {
				found.add(attribute);
			}
		}
		return found;
	}

	@Override
	public List<StorageAttribute> getAttributes(DataStore.Transaction transaction, int offset, int limit) {
		// Copies the cache first, so the page is a view of that copy and later attribute changes
		// leave it alone. For example, 5 attributes with offset 2 and limit 2 give the 3rd and
		// 4th.
		return CrossPlatformMapsafeStore.page(new ArrayList<StorageAttribute>(attributes()), offset, limit);
	}

	@Override
	public StorageAttribute createAttribute(DataStore.Transaction transaction, String key, String metadata,
			String value, StorageAttribute.AttributeType attributeType) {
		CrossPlatformMapsafeAttribute attribute = CrossPlatformMapsafeAttribute.create(mMapsafe, this, key,
				metadata, value, attributeType);
		// Going through attributes() means an unloaded cache is filled from the wrapper first, and
		// the new attribute is then appended after the existing ones.
		attributes().add(attribute);
		refreshAttribute(attribute.getRawAttribute(), value, attributeType, attribute);
		return attribute;
	}

	@Override
	public void deleteAttribute(DataStore.Transaction transaction, StorageAttribute attribute) {
		// Deletes from the wrapper first, then drops the object from the cache; List.remove
		// matches by equals and leaves the cache unchanged when nothing matches.
		CrossPlatformMapsafeAttribute.delete(mMapsafe, this, attribute.getSourceId());
		attributes().remove(attribute);
	}
}
