/*
 * Converts address components and key-value pairs to and from a flat byte format: a sequence of
 * pairs, each written with DataOutputStream.writeUTF as a type or key string followed by its
 * value. Component types are translated through two static maps, one for each direction, filled
 * once by the static initializer. Entries are gathered in a TreeMap before writing, so output is
 * ordered by the stored string and equal inputs give equal bytes. Reading continues until the
 * buffer is exhausted. Address reading returns null on empty or failing input, while key-value
 * reading returns an empty set on failure.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.SmartEco.Util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class SerializedAddressComponents {
	private static String LOG_TAG = "SerializedAddressComponents";

	/**
	 * The two maps must hold exactly inverse entries; addToTypeStringMaps is the only code that
	 * fills them.
	 */
	private static Map<INameAndAddress.AddressComponentType, String> typeToStringMap = new TreeMap<INameAndAddress.AddressComponentType, String>();;
	private static Map<String, INameAndAddress.AddressComponentType> stringToTypeMap = new TreeMap<String, INameAndAddress.AddressComponentType>();;

	static {
		buildTypeStringMaps();
	}

	private static void addToTypeStringMaps(
			INameAndAddress.AddressComponentType componentType,
			String typeString) {
		typeToStringMap.put(componentType, typeString);
		stringToTypeMap.put(typeString, componentType);
	}

	/**
	 * A type listed here can be both written and read back. A type left out is dropped on write
	 * and discarded as unknown on read. Changing a string stops data written with the old string
	 * from being recognised.
	 */
	private static void buildTypeStringMaps() {
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_UNKNOWN,
				"Unknown");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAME,
				"Name");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET,
				"NumberAndStreet");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAME_PHONEME,
				"NamePhoneme");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT,
				"Settlement");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET,
				"CrossedStreet");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS,
				"POITypeIDs");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_GOOGLE_LOCATION,
				"GoogleLocation");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_YELP_LOCATION,
				"YelpLocation");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_BING_LOCATION,
				"BingLocation");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_BESTPARKING_LOCATION,
				"BestParkingLocation");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_FOURSQUARE_LOCATION,
				"FourSquareLocation");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_TRUELOCAL_LOCATION,
				"TrueLocalLocation");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAVTEQ_ADS_CAMPAIGN_ID,
				"NavteqAdsCampaignID");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_TELEPHONE,
				"Telephone");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CONTACT_NAME,
				"ContactName");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CONTACT_CREATION_DATE,
				"ContactCreationDate");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CONTACT_RECORD_ID,
				"ContactRecordID");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CONTACT_ADDRESS_TYPE,
				"ContactAddressType");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_FAVOURITE_TYPE,
				"FavouriteType");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_FAVOURITE_UTC_EXPIRY_DATE,
				"FavouriteUTCExpiryDate");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_OPEN_HOURS,
				"OpenHours");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_PAYMENT_TYPES,
				"PaymentTypes");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_PARKING_CAPACITY,
				"ParkingCapacity");
		addToTypeStringMaps(
				INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_PARKING_TYPE,
				"ParkingType");
	}

	private static String addressComponentTypeString(
			INameAndAddress.AddressComponentType componentType) {
		// Maps an address component type to the string used in the
		// serialized data.

		// Types without a mapping yield null and are not persisted.
		return typeToStringMap.get(componentType);
	}

	private static INameAndAddress.AddressComponentType stringToAddressComponentType(
			String typeString) {
		INameAndAddress.AddressComponentType retVal = stringToTypeMap
				.get(typeString);
		// Unknown strings map to the ADDRESS_COMPONENT_COUNT sentinel, which deserialize uses to
		// skip that pair.
		if (retVal == null)
			retVal = INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_COUNT;
		return retVal;
	}

	public static byte[] serialize(IAddressComponents addressComponents,
			boolean includeAddressComponentName) {
		// Keyed by the stored string, so pairs are written in string order, e.g. "Name" before
		// "NamePhoneme" before "Settlement".
		TreeMap<String, String> addressItems = new TreeMap<String, String>();

		for (Map.Entry<INameAndAddress.AddressComponentType, String> currentComponent : addressComponents
				.getComponents().entrySet()) {
			INameAndAddress.AddressComponentType componentType = currentComponent
					.getKey();
			String componentValue = currentComponent.getValue();
			// The name component is written only when the caller asks for it; the one-argument
			// overload leaves it out.
			if (!includeAddressComponentName
					&& componentType == INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAME)
				continue;
			String mapping = addressComponentTypeString(componentType);
			if (mapping != null)
				addressItems.put(mapping, componentValue);
		}

		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		final DataOutputStream outputStream = new DataOutputStream(byteStream);
		try {
			for (Map.Entry<String, String> currentItem : addressItems.entrySet()) {
				// writeUTF emits a two-byte length followed by modified UTF-8, so each string is
				// limited to 65535 encoded bytes. A longer string raises UTFDataFormatException,
				// which the catch turns into a null result.
				outputStream.writeUTF(currentItem.getKey());
				outputStream.writeUTF(currentItem.getValue());
			}

			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// An empty component map gives an empty array, which deserialize reads back as null.
		return byteStream.toByteArray();
	}

	public static byte[] serialize(IKeyValuePairs kvps) {
		// A null input serializes to an empty array, which deserializeKVPs reads back as an empty
		// set.
		if (kvps == null) {
			return new byte[0];
		}
		TreeMap<String, String> kvpItems = new TreeMap<String, String>();

		for (long keyIndex = 0; keyIndex < kvps.numberOfKeys(); ++keyIndex) {
			String key = kvps.keyForIndex(keyIndex);
			// Only the first value stored under each key is written.
			String value = kvps.valueForKeyAtIndex(key, 0);
			kvpItems.put(key, value);
		}

		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		final DataOutputStream outputStream = new DataOutputStream(byteStream);
		try {
			for (Map.Entry<String, String> currentItem : kvpItems.entrySet()) {
				outputStream.writeUTF(currentItem.getKey());
				outputStream.writeUTF(currentItem.getValue());
			}

			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return byteStream.toByteArray();
	}

	public static byte[] serialize(IAddressComponents addressComponents) {
		return serialize(addressComponents, false);
	}

	public static MutableAddressComponents deserialize(byte[] serializedData) {
		MutableAddressComponents addressComponents;
		// Both null and zero-length input mean no components and give null, not an empty object.
		if (serializedData == null || serializedData.length == 0)
			addressComponents = null;
		else {
			final ByteArrayInputStream byteStream = new ByteArrayInputStream(
					serializedData);
			final DataInputStream inputStream = new DataInputStream(byteStream);
			addressComponents = new MutableAddressComponents();
			try {
				// On a byte-array stream available() is the number of bytes left, so the loop
				// stops exactly at the end of well-formed data; a trailing partial pair makes
				// readUTF throw EOFException.
				while (inputStream.available() > 0) {
					INameAndAddress.AddressComponentType componentType = stringToAddressComponentType(inputStream
							.readUTF());
					// The value is read even for an unknown type, so the stream stays aligned on
					// the next pair.
					String componentString = inputStream.readUTF();
					if (componentType != INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_COUNT)
						addressComponents
								.addComponent(componentType, componentString);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The partially filled object is released before the reference is dropped and null
				// is returned.
				addressComponents.release();
				addressComponents = null;
			}
		}
		return addressComponents;
	}

	public static MutableKeyValuePairs deserializeKVPs(byte[] serializedData) {
		final ByteArrayInputStream byteStream = new ByteArrayInputStream(
				serializedData);
		final DataInputStream inputStream = new DataInputStream(byteStream);
		// Unlike deserialize, an empty buffer yields an empty set rather than null.
		MutableKeyValuePairs kvps = MutableKeyValuePairs.create();
		try {
			while (inputStream.available() > 0) {
				String key = inputStream.readUTF();
				String value = inputStream.readUTF();
				// The arguments are value first, then key; a key that repeats in the data is
				// passed to addValueForKey each time it appears.
				kvps.addValueForKey(value, key);
			}
		} catch (IOException e) {
			Logger.e(LOG_TAG,
					"deserializeKVPs failed to deserialise the buffer. ");
			e.printStackTrace();
			kvps.release();
			// On a read failure the pairs already read are released and a fresh empty set is
			// returned in place of partial data.
			kvps = MutableKeyValuePairs.create();
		}
		return kvps;
	}

}
