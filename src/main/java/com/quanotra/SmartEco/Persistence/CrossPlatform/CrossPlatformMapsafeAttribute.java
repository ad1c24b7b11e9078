/*
 * Wraps a raw mapsafe attribute record as a StorageAttribute and keeps a display value in mValue
 * alongside the stored raw value. Timestamps are stored raw as a decimal count of milliseconds
 * since the epoch but exposed in the "yyyy-MM-dd'T'HH:mm:ss.SSS" pattern: create and setValue
 * convert in one direction, and the constructor converts back. Numbers are exposed with everything
 * from the first dot removed. Value changes go through setValue, which marks the owning item dirty
 * in the given transaction and asks it to refresh this attribute.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperAttribute;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageAttribute;
import com.quanotra.SmartEco.Util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class CrossPlatformMapsafeAttribute implements StorageAttribute {
	static final String TAG = "CrossPlatformMapsafeAttribute";
	/**
	 * One instance serves both directions of the timestamp conversion for every attribute; no time
	 * zone is set, so it works in the JVM default zone.
	 */
	private static final SimpleDateFormat mFormatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
	private final MapsafeWrapper mMapsafe;
	final CrossPlatformMapsafeItem mItem;
	private MapsafeWrapperAttribute mAttribute;
	/**
	 * Value returned by getValue; its format can differ from mAttribute.mValue, e.g. a formatted
	 * date where the raw record holds milliseconds.
	 */
	String mValue;

	@Override
	public boolean equals(Object o) {
		// Comparing against a raw record delegates to the wrapped record; any other argument falls
		// back to identity comparison.
		return (o instanceof MapsafeWrapperAttribute) ? mAttribute.equals(o)
				: super.equals(o);
	}

	CrossPlatformMapsafeAttribute(MapsafeWrapper mapsafe,
			CrossPlatformMapsafeItem item, MapsafeWrapperAttribute attribute) {
		mMapsafe = mapsafe;
		mItem = item;
		mAttribute = attribute;
		mValue = attribute.mValue;
		// The regex drops everything from the first dot to the end without rounding: raw "12.75"
		// becomes "12", and "12" stays "12".
		if ("number".equals(mAttribute.mValueType)) {
			mValue = mAttribute.mValue.replaceFirst("\\..*$", "");
		} else if ("timestamp".equals(mAttribute.mValueType)) {
			try {
				// A raw value that Long.parseLong rejects, such as "abc" or "", leaves mValue as
				// the raw text.
				long millisecondsSinceEpoch = Long
						.parseLong(mAttribute.mValue);
				mValue = mFormatter
						.format(new Date(millisecondsSinceEpoch));
			} catch (NumberFormatException ex) {
				// Fall through
			}
		}
	}

	static CrossPlatformMapsafeAttribute create(MapsafeWrapper mapsafe,
			CrossPlatformMapsafeItem item, String key, String metadata,
			String value,
			StorageAttribute.AttributeType attributeType) {
		final MapsafeWrapperAttribute mapsafeAttribute = new MapsafeWrapperAttribute();
		// Attributes built here carry an empty id, which getSourceId returns.
		mapsafeAttribute.mId = "";
		mapsafeAttribute.mKey = CrossPlatformMapsafeStore.doNotAssignNull(key);
		mapsafeAttribute.mMetadata = CrossPlatformMapsafeStore
				.doNotAssignNull(metadata);
		// Timestamp input must match the formatter's pattern and is stored as milliseconds; the
		// constructor then formats it back for mValue.
		if (attributeType == AttributeType.timestamp) {
			mapsafeAttribute.mValue = formatTimeForMapsafe(value);
		} else {
			mapsafeAttribute.mValue = CrossPlatformMapsafeStore
					.doNotAssignNull(value);
		}
		// The type is stored as the enum constant's name, which mapAttributeType(String) turns
		// back with valueOf.
		mapsafeAttribute.mValueType = mapAttributeType(attributeType);
		CrossPlatformMapsafeAttribute attribute = new CrossPlatformMapsafeAttribute(
				mapsafe, item, mapsafeAttribute);
		return attribute;
	}

	static void delete(MapsafeWrapper mapsafe, CrossPlatformMapsafeItem item,
			String id) {
		if (CrossPlatformMapsafeStore.traceEnabled())
			Logger.d(CrossPlatformMapsafeStore.TRACE_TAG,
					"begin createAttribute "
							+ CrossPlatformMapsafeStore.getMinistack());
		mapsafe.deleteAttribute(id);
		if (CrossPlatformMapsafeStore.traceEnabled())
			Logger.d(CrossPlatformMapsafeStore.TRACE_TAG,
					"end deleteAttribute");
	}

	MapsafeWrapperAttribute getRawAttribute() {
		return mAttribute;
	}

	@Override
	public String getValue() {
		return mValue;
	}

	static String mapAttributeType(AttributeType type) {
		return type.name();
	}

	static AttributeType mapAttributeType(String type) {
		// valueOf throws IllegalArgumentException for a stored type string that names no constant.
		return AttributeType.valueOf(type);
	}

	@Override
	public void setValue(DataStore.Transaction transaction, String value,
			AttributeType attributeType) {
		// mValue keeps the caller's string as given, even for a timestamp whose raw value is
		// converted to milliseconds.
		mValue = value;
		if (attributeType == AttributeType.timestamp) {
			mAttribute.mValue = formatTimeForMapsafe(value);
		} else {
			mAttribute.mValue = CrossPlatformMapsafeStore.doNotAssignNull(
					mValue);
		}
		String newType = mapAttributeType(attributeType);
		// A type change is only logged; the new type is still applied below.
		if (!mAttribute.mValueType.equals(newType)) {
			Logger.w(TAG, "Setting an existing attribute with a different type! Was "
					+ mAttribute.mValueType + ", new type is " + newType);
		}
		mAttribute.mValueType = newType;
		// The owning item is marked dirty in this transaction, then handed the updated raw record,
		// the new value and type, and this wrapper.
		mItem.setDirty(transaction);
		mItem.refreshAttribute(mAttribute, value, attributeType, this);
	}

	@Override
	public String getMetadata() {
		return mAttribute.mMetadata;
	}

	@Override
	public String getSourceId() {
		return mAttribute.mId;
	}

	@Override
	public AttributeType getAttributeType() {
		return mapAttributeType(mAttribute.mValueType);
	}

	@Override
	public String getKey() {
		return mAttribute.mKey;
	}

	/**
	 * Parses with the shared pattern and returns the millisecond count as decimal text; input that
	 * fails to parse yields an empty string.
	 */
	private static String formatTimeForMapsafe(String value) {
		value = CrossPlatformMapsafeStore.doNotAssignNull(value);
		String formattedValue = "";
		try {
			Date dateValue = CrossPlatformMapsafeAttribute.mFormatter
					.parse(value);
			long millisecondsSinceEpoch = dateValue.getTime();
			formattedValue = Long.toString(millisecondsSinceEpoch);
		} catch (ParseException e) {
			// Unparseable values are stored as an empty string
		}
		return formattedValue;
	}
}
