/*
 * Keeps one saved location as a reference-counted entity whose parts are loaded lazily from a
 * backing entity: geographic position, address components, key/value pairs, address lines, search
 * result type and search provider name. The bitmask mLazyLoadedParts records which parts the
 * fields currently hold, so reads load only what is missing and storeToBackingEntity writes only
 * what is present. Data can also be assigned directly from a Location, from already-serialized
 * address components, or from a byte blob that getSerializedData produces and
 * setLoadedData(byte[]) reads back. Address components and key/value pairs are cached both as
 * objects and as serialized bytes; code that changes one form clears the other so it is rebuilt on
 * next use. Equality checks compare positions with a tolerance of 1e-5 degrees and then compare
 * serialized bytes.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.SearchResultType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

public class PersistedLocation extends PersistenceAddressedResult {
    /**
     * Attribute names under which the parts are kept on the backing entity; POI type IDs go to a
     * separate "poiTypeID" attribute set.
     */
    private static final String ATTRIBUTE_NAME_SEARCH_RESULT_TYPE = "searchResultType";
    private static final String ATTRIBUTE_NAME_SEARCH_PROVIDER_NAME = "searchProviderName";
    private static final String ATTRIBUTE_NAME_ADDRESS_COMPONENTS = "addressComponents";
    private static final String ATTRIBUTE_NAME_KEY_VALUE_PAIRS = "keyvaluepairs";
    private static final String ATTRIBUTE_NAME_BACKLINK = "backlink";

    /**
     * One bit per lazily loaded part. A set bit means the field holds loaded or assigned data, so
     * lazy loading skips that part and storeToBackingEntity writes it. LAZY_LOADED_ALL is
     * 1+2+4+8+0x10+0x20 = 0x3F.
     */
    private static final int LAZY_LOADED_ADDRESS_COMPONENTS = 1;
    private static final int LAZY_LOADED_KEY_VALUE_PAIRS = 2;
    private static final int LAZY_LOADED_GEO_POS = 4;
    private static final int LAZY_LOADED_ADDRESS_LINES = 8;
    private static final int LAZY_LOADED_SEARCH_RESULT_TYPE = 0x10;
    private static final int LAZY_LOADED_SEARCH_PROVIDER_NAME = 0x20;
    private static final int LAZY_LOADED_ALL = LAZY_LOADED_ADDRESS_COMPONENTS | LAZY_LOADED_KEY_VALUE_PAIRS | LAZY_LOADED_GEO_POS | LAZY_LOADED_ADDRESS_LINES | LAZY_LOADED_SEARCH_RESULT_TYPE | LAZY_LOADED_SEARCH_PROVIDER_NAME;
    /**
     * Built at most once per clearResolvedLocation cycle; mAttemptedLocationResolve stops
     * getLocation from retrying when no position was available.
     */
    private Location mResolvedLocation;
    private boolean mAttemptedLocationResolve;
    private int mLazyLoadedParts;
    private GeographicCoord mGeoPos;
    private List<String> mAddressLines;
    private SearchResultType mSearchResultType;
    private String mSearchProviderName;
    /**
     * Byte form of the address components; null means it is rebuilt from getAddressComponents on
     * demand.
     */
    private byte[] mSerializedAddressComponents;
    /**
     * In-memory address used while no backing entity address applies; sameLocationAs compares
     * against it first, and it is cleared once the address is stored or a backing entity is
     * assumed.
     */
    private BackingAddressMemory mTemporaryMemoryAddress;
    private byte[] mSerializedKeyValuePairs;
    private IKeyValuePairs mKVPs;
    /**
     * When set, fillStoredAddressComponents adds a RECENT_NAME_OVERRIDE component and
     * updateLastUsageTime records usage on a separate location that carries this name.
     */
    private String mRecentNameOverride;

    /**
     * Returns null for any type without a string form, such as SEARCH_RESULT_UNDEFINED, and
     * storeSearchResultTypeToBackingEntity writes that null. Both house-number variants produce
     * "houseNumber".
     */
    private static String searchResultTypeToString(SearchResultType searchResultType) {
        String result;
        switch (searchResultType) {
            case SEARCH_RESULT_AREA:
                result = "area";
                break;
            case SEARCH_RESULT_STREET:
                result = "street";
                break;
            case SEARCH_RESULT_HOUSE_NUMBER:
                result = "houseNumber";
                break;
            case SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT:
                result = "houseNumber";
                break;
            case SEARCH_RESULT_INTERSECTION:
                result = "intersection";
                break;
            case SEARCH_RESULT_POI:
                result = "poi";
                break;
            default:
                result = null;
        }
        return result;
    }

    /**
     * Any unknown string, or null, gives SEARCH_RESULT_UNDEFINED; "houseNumberNonExact" gives
     * SEARCH_RESULT_HOUSE_NUMBER.
     */
    public static SearchResultType stringToSearchResultType(String searchResultType) {
        SearchResultType result;
        if ("area".equals(searchResultType)) {
            result = SearchResultType.SEARCH_RESULT_AREA;
        } else if ("street".equals(searchResultType)) {
            result = SearchResultType.SEARCH_RESULT_STREET;
        } else if ("houseNumber".equals(searchResultType)) {
            result = SearchResultType.SEARCH_RESULT_HOUSE_NUMBER;
        } else if ("houseNumberNonExact".equals(searchResultType)) {
            result = SearchResultType.SEARCH_RESULT_HOUSE_NUMBER;
        } else if ("intersection".equals(searchResultType)) {
            result = SearchResultType.SEARCH_RESULT_INTERSECTION;
        } else if ("poi".equals(searchResultType)) {
            result = SearchResultType.SEARCH_RESULT_POI;
        } else {
            result = SearchResultType.SEARCH_RESULT_UNDEFINED;
        }
        return result;
    }

    /**
     * Builds a fresh mutable copy of the components. With nameOverride set, the name and its
     * phoneme are dropped and the override becomes the name. For example, {NAME="Home",
     * NAME_PHONEME=p, STREET=s} with override "Work" yields {STREET=s, NAME="Work"}.
     */
    private static MutableAddressComponents copyAddressComponents(IAddressComponents other, String nameOverride, boolean copyBackingAddressComponents) {
        MutableAddressComponents result;

        result = new MutableAddressComponents();
        for (Map.Entry<AddressComponentType, String> currentComponent : other.getComponents().entrySet()) {
            AddressComponentType componentType;
            String componentValue;

            componentType = currentComponent.getKey();
            componentValue = currentComponent.getValue();

            // Skip the name (and its phoneme) when it is overridden, and the mapped backing address components unless requested.
            if (!((nameOverride != null) && ((componentType == AddressComponentType.ADDRESS_COMPONENT_NAME) || (componentType == AddressComponentType.ADDRESS_COMPONENT_NAME_PHONEME)) || !copyBackingAddressComponents && BackingAddress.MAPPED_COMPONENTS.contains(currentComponent))) {
                result.addComponent(componentType, componentValue);
            }
        }

        // The override is added after the loop, so it is the only name in the result.
        if (nameOverride != null) {
            result.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, nameOverride);
        }

        return result;
    }

    /**
     * Serializes once and caches the bytes until some other method resets
     * mSerializedAddressComponents to null.
     */
    private byte[] getSerializedAddressComponents() {
        if (mSerializedAddressComponents == null) {
            mSerializedAddressComponents = SerializedAddressComponents.serialize(getAddressComponents());
        }

        return mSerializedAddressComponents;
    }

    /**
     * Serializes the key/value pairs through getKeyValuePairs, which may first load and decode
     * them, then caches the bytes the same way.
     */
    private byte[] getSerializedKeyValuePairs() {
        if (mSerializedKeyValuePairs == null) {
            mSerializedKeyValuePairs = SerializedAddressComponents.serialize(getKeyValuePairs());
        }

        return mSerializedKeyValuePairs;
    }

    /**
     * Releases this object's reference to the resolved Location and resets the attempt flag, so
     * the next getLocation call builds the Location again from the current data.
     */
    private void clearResolvedLocation() {
        if (mResolvedLocation != null) {
            mResolvedLocation.release();
            mResolvedLocation = null;
        }

        mAttemptedLocationResolve = false;
    }

    /**
     * Checks the parts in this order: position within 1e-5 degrees on each axis, address, name,
     * serialized address component bytes, then serialized key/value pair bytes. A missing value on
     * either side gives false. mGeoPos is read directly without lazy loading, so the position must
     * already be present.
     */
    boolean sameLocationAs(DataStore.Transaction transaction, BackingEntity otherLocation) {
        GeographicCoord otherGeoPos;
        boolean result;

        if (otherLocation == null) {
            result = false;
        } else {
            otherGeoPos = otherLocation.getGeoCoord();
            if (otherGeoPos == null) {
                result = false;
            } else {
                double deltaLat;
                double deltaLong;

                deltaLat = mGeoPos.getLatitude() - otherGeoPos.getLatitude();
                deltaLong = mGeoPos.getLongitude() - otherGeoPos.getLongitude();

                // Example: latitudes 52.000001 and 52.000009 differ by 8e-6, which is within 1e-5,
                // so the check moves on to the address.
                if ((Math.abs(deltaLat) > 1e-5) || (Math.abs(deltaLong) > 1e-5)) {
                    result = false;
                } else {
                    // The memory address takes precedence because setLoadedData fills it before
                    // any address is stored on the backing entity. If there is neither a memory
                    // address nor a backing entity, the result is false.
                    if (mTemporaryMemoryAddress != null) {
                        if (!mTemporaryMemoryAddress.compareTo(otherLocation.getAddress())) {
                            return false;
                        }
                    } else if (getBackingEntity() == null) {
                        return false;
                    } else if (!getBackingEntity().getAddress().compareTo(otherLocation.getAddress())) {
                        return false;
                    }

                    if ((getName() == null) || !getName().equals(otherLocation.getName())) {
                        result = false;
                    } else {
                        byte[] otherAddressComponents;

                        // The other entity's raw attribute bytes are compared with this object's
                        // serialization, so the locations match only when the two serializations
                        // are byte-identical.
                        otherAddressComponents = otherLocation.getSingularBinaryAttribute(transaction, ATTRIBUTE_NAME_ADDRESS_COMPONENTS);
                        if (otherAddressComponents == null) {
                            result = false;
                        } else if ((getSerializedAddressComponents() == null) ||!Arrays.equals(getSerializedAddressComponents(), otherAddressComponents)) {
                            result = false;
                        } else {
                            byte[] otherKeyValuePairs;

                            otherKeyValuePairs = otherLocation.getSingularBinaryAttribute(transaction, ATTRIBUTE_NAME_KEY_VALUE_PAIRS);
                            if (otherKeyValuePairs == null) {
                                result = false;
                            } else if (getSerializedKeyValuePairs() == null) {
                                result = false;
                            } else {
                                result = Arrays.equals(getSerializedKeyValuePairs(), otherKeyValuePairs);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Calls lazyLoad, then writes, in order: latitude and longitude as doubles, the address line
     * count (or -1) followed by each line as UTF, the backing entity's address, and
     * length-prefixed blocks of address component and key/value pair bytes. The search result type
     * and provider name are not written. Returns null if any write fails. A backing entity is
     * required.
     */
    byte[] getSerializedData() {
        ByteArrayOutputStream byteStream;
        DataOutputStream outputStream;

        lazyLoad();

        byteStream = new ByteArrayOutputStream();
        outputStream = new DataOutputStream(byteStream);
        try {
            outputStream.writeDouble(mGeoPos.getLatitude());
            outputStream.writeDouble(mGeoPos.getLongitude());

            // A count of -1 marks a null list, which is distinct from an empty one. The reader
            // only builds a list when the count is zero or more.
            if (mAddressLines != null) {
                outputStream.writeInt(mAddressLines.size());
                for (Object currentLine: mAddressLines) {
                    outputStream.writeUTF((String) currentLine);
                }
            } else {
                outputStream.writeInt(-1);
            }

            getBackingEntity().getAddress().populateDataStream(outputStream);

            {
                byte[] addressComponentData;

                // The blob length is written before the bytes so the reader knows exactly how many
                // bytes to take.
                addressComponentData = SerializedAddressComponents.serialize(getAddressComponents(), true);
                outputStream.writeInt(addressComponentData.length);
                outputStream.write(addressComponentData);
            }

            {
                byte[] kvpData;

                kvpData = SerializedAddressComponents.serialize(getKeyValuePairs());
                outputStream.writeInt(kvpData.length);
                outputStream.write(kvpData);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return byteStream.toByteArray();
    }

    /**
     * Adds the trip's entity ID to the backlink attribute set and commits it in the caller's
     * transaction. Trips and contacts share the same set.
     */
    void addBacklink(DataStore.Transaction transaction, PersistedTrip fromTrip) {
        BackingEntity.IAttributeSet attrSet;

        attrSet = getBackingEntity().getAttributeSet(transaction, ATTRIBUTE_NAME_BACKLINK);
        attrSet.addItem(fromTrip.getBackingEntity().getEntityID());
        attrSet.commitChanges(transaction);
    }

    /**
     * Removes the trip's entity ID from the shared backlink set and commits in the caller's
     * transaction.
     */
    void removeBacklink(DataStore.Transaction transaction, PersistedTrip fromTrip) {
        BackingEntity.IAttributeSet attrSet;

        attrSet = getBackingEntity().getAttributeSet(transaction, ATTRIBUTE_NAME_BACKLINK);
        attrSet.removeItem(fromTrip.getBackingEntity().getEntityID());
        attrSet.commitChanges(transaction);
    }

    /**
     * Adds the contact's entity ID to the same backlink set that trips use.
     */
    void addBacklink(DataStore.Transaction transaction, PersistedContact fromContact) {
        BackingEntity.IAttributeSet attrSet;

        attrSet = getBackingEntity().getAttributeSet(transaction, ATTRIBUTE_NAME_BACKLINK);
        attrSet.addItem(fromContact.getBackingEntity().getEntityID());
        attrSet.commitChanges(transaction);
    }

    /**
     * Removes the contact's entity ID from the shared backlink set.
     */
    void removeBacklink(DataStore.Transaction transaction, PersistedContact fromContact) {
        BackingEntity.IAttributeSet attrSet;

        attrSet = getBackingEntity().getAttributeSet(transaction, ATTRIBUTE_NAME_BACKLINK);
        attrSet.removeItem(fromContact.getBackingEntity().getEntityID());
        attrSet.commitChanges(transaction);
    }

    /**
     * The order of these steps matters. The byte cache is filled from the current components
     * first, so the next fillStoredAddressComponents decodes those bytes and adds the new override
     * component. Then the component object and the resolved Location, both built from the old
     * data, are dropped.
     */
    void setRecentNameOverride(String recentNameOverride) {
        mRecentNameOverride = recentNameOverride;
        getSerializedAddressComponents();
        setStoredAddressComponents(null);
        clearResolvedLocation();
    }

    /**
     * A deep load fetches every part not already marked in mLazyLoadedParts.
     */
    @Override
    protected void deepLoad(DataStore.Transaction transaction) {
        loadFromBackingEntity(transaction);
    }

    PersistedLocation(BackingEntity backingEntity, DataStore.Transaction boundTransaction) {
        super(backingEntity, boundTransaction);
    }

    /**
     * Marks all parts as loaded so nothing is read back from the backing entity. The address
     * components are decoded from the supplied bytes only when they are first needed.
     */
    void setLoadedData(byte[] serializedAddressComponents, GeographicCoord geoPos, List<String> addressLines, SearchResultType searchResultType, String searchProviderName) {
        setStoredAddressComponents(null);
        clearResolvedLocation();

        mLazyLoadedParts = LAZY_LOADED_ALL;
        mSerializedAddressComponents = serializedAddressComponents;
        mGeoPos = geoPos;
        mAddressLines = addressLines;
        mSearchResultType = searchResultType;
        mSearchProviderName = searchProviderName;

        setLoadedData();
    }

    /**
     * The name is taken from the name argument. Only if that is null and the location has no NAME
     * component does the default name builder supply one. For example, a null name with a location
     * named "Station" keeps "Station".
     */
    void setLoadedData(DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder, Location location, SearchResultType searchResultType, String searchProviderName, String name) {
        String actualName;
        IAddressComponents addressComponents;

        actualName = name;
        if ((actualName == null) && (location.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_NAME) == null)) {
            actualName = defaultLocationNameBuilder.getDefaultLocationName(location);
        }

        addressComponents = location.getAddressComponents();
        // Passing false leaves out the mapped backing-address components; the full set still
        // reaches mTemporaryMemoryAddress below.
        setStoredAddressComponents(copyAddressComponents(addressComponents, actualName, false));
        setKeyValuePairs(location);
        mTemporaryMemoryAddress = new BackingAddressMemory();
        mTemporaryMemoryAddress.populateFromAddressComponents(null, addressComponents);
        clearResolvedLocation();

        mLazyLoadedParts = LAZY_LOADED_ALL;
        // Both byte caches are cleared so they are re-serialized from the newly set objects.
        mSerializedAddressComponents = null;
        mSerializedKeyValuePairs = null;
        mGeoPos = location.getPosition();
        mAddressLines = location.getAddressLines();
        mSearchResultType = searchResultType;
        mSearchProviderName = searchProviderName;
        setLoadedData();
    }

    /**
     * Reads the layout written by getSerializedData. On any read or decode failure, the lines,
     * memory address and byte cache are cleared, the position is kept only if it was already set,
     * and the components are reduced to a single empty name.
     */
    void setLoadedData(byte[] serializedData) {
        MutableAddressComponents addressComponents;
        setStoredAddressComponents(null);
        clearResolvedLocation();

        {
            ByteArrayInputStream byteStream;
            DataInputStream inputStream;

            byteStream = new ByteArrayInputStream(serializedData);
            inputStream = new DataInputStream(byteStream);

            try {
                double latitude;
                double longitude;

                latitude = inputStream.readDouble();
                longitude = inputStream.readDouble();
                mGeoPos = new GeographicCoord(latitude, longitude);

                {
                    int addressLinesSize;

                    addressLinesSize = inputStream.readInt();

                    if (addressLinesSize >= 0) {
                        mAddressLines = new ArrayList<String>();

                        for (int lineLoop=0; lineLoop<addressLinesSize; lineLoop++) {
                            mAddressLines.add(inputStream.readUTF());
                        }
                    }
                }

                mTemporaryMemoryAddress = new BackingAddressMemory();
                mTemporaryMemoryAddress.populateFromDataStream(null, inputStream);

                {
                    int addressDataSize;
                    byte[] tmpSerializedAddressComponents;

                    addressDataSize = inputStream.readInt();
                    tmpSerializedAddressComponents = new byte[addressDataSize];
                    // read may return fewer bytes than requested, and a short read is treated as a
                    // failure. A length of 0 reads 0 bytes and passes this check.
                    if (inputStream.read(tmpSerializedAddressComponents) != addressDataSize) {
                        throw new IOException("Incomplete read.");
                    }

                    addressComponents = SerializedAddressComponents.deserialize(tmpSerializedAddressComponents);
                    mSerializedAddressComponents = null;

                    if (addressComponents == null) {
                        throw new IOException("Failed to deserialize address components.");
                    }

                    setStoredAddressComponents(addressComponents);

                    // Every part except the key/value pairs is marked loaded before they are read.
                    // The full mask is set after either the success path or the fallback below has
                    // stored a set.
                    mLazyLoadedParts = LAZY_LOADED_ALL &~ LAZY_LOADED_KEY_VALUE_PAIRS;

                    try {
                        int kvpDataSize;
                        byte[] tmpSerializedKVPs;
                        IKeyValuePairs kvps;

                        kvpDataSize = inputStream.readInt();
                        tmpSerializedKVPs = new byte[kvpDataSize];
                        if (inputStream.read(tmpSerializedKVPs) != kvpDataSize) {
                            throw new IOException("Incomplete read.");
                        }
                        // This method owns the decoded set's reference. setKeyValuePairs takes its
                        // own reference, and the local one is released in the finally block.
                        kvps = SerializedAddressComponents.deserializeKVPs(tmpSerializedKVPs);

                        try {
                            mSerializedKeyValuePairs = null;
                            setKeyValuePairs(kvps);
                        } finally {
                            kvps.release();
                        }
                    } catch (IOException e) {
                        // Missing or unreadable key/value pairs fall back to an empty set.
                        IKeyValuePairs kvps;

                        kvps = MutableKeyValuePairs.create();

                        try {
                            setKeyValuePairs(kvps);
                        } finally {
                            kvps.release();
                        }
                    }
                }

                mLazyLoadedParts = LAZY_LOADED_ALL;
                super.setLoadedData();
            } catch (IOException e) {
                // If the position was never read, it falls back to (0.0, 0.0) so later code always
                // finds a non-null position.
                MutableAddressComponents emptyComponents;

                mTemporaryMemoryAddress = null;
                mSerializedAddressComponents = null;
                mAddressLines = null;
                mSearchResultType = null;
                if (mGeoPos == null) {
                    mGeoPos = new GeographicCoord(0.0, 0.0);
                }

                emptyComponents = new MutableAddressComponents();
                emptyComponents.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, "");
                addressComponents = emptyComponents;
                setStoredAddressComponents(addressComponents);
            }
        }

        // Runs after both success and failure, so this call always leaves the type as
        // SEARCH_RESULT_UNDEFINED.
        mSearchResultType = SearchResultType.SEARCH_RESULT_UNDEFINED;
    }

    /**
     * Writes the serialized components, rebuilds the POI type ID set from the comma-separated
     * POITYPEIDS component, and copies the address fields to the backing entity's address. For
     * example, "12,40" becomes the items "12" and "40". The set is cleared first so IDs from
     * earlier writes do not remain.
     */
    private void storeSerializedAddressComponentsToBackingEntity(DataStore.Transaction transaction) {
        IAddressComponents addrComponents;
        BackingEntity.IAttributeSet poiTypeIds;

        getBackingEntity().setSingularBinaryAttribute(transaction, ATTRIBUTE_NAME_ADDRESS_COMPONENTS, getSerializedAddressComponents());
        addrComponents = getAddressComponents();

        poiTypeIds = getBackingEntity().getAttributeSet(transaction, "poiTypeID");
        poiTypeIds.clear();
        if (addrComponents.hasComponent(AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS)) {
            for (String poiTypeId: addrComponents.getComponent(AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS).split(",")) {
                poiTypeIds.addItem(poiTypeId);
            }
        }
        poiTypeIds.commitChanges(transaction, true);

        getBackingEntity().getAddress().populateFromAddressComponents(transaction, addrComponents);
        // The backing entity now holds the address, so the in-memory copy is no longer needed.
        mTemporaryMemoryAddress = null;
    }

    private void storeSerializedKVPsToBackingEntity(DataStore.Transaction transaction) {
        getBackingEntity().setSingularBinaryAttribute(transaction, ATTRIBUTE_NAME_KEY_VALUE_PAIRS, getSerializedKeyValuePairs());
    }

    private void storeGeoPosToBackingEntity(DataStore.Transaction transaction) {
        getBackingEntity().setGeoCoord(transaction, mGeoPos);
    }

    private void storeAddressLinesToBackingEntity(DataStore.Transaction transaction) {
    }

    private void storeProviderNameToBackingEntity(DataStore.Transaction transaction) {
        getBackingEntity().setSingularStringAttribute(transaction, ATTRIBUTE_NAME_SEARCH_PROVIDER_NAME, mSearchProviderName);
    }

    private void storeSearchResultTypeToBackingEntity(DataStore.Transaction transaction) {
        getBackingEntity().setSingularStringAttribute(transaction, ATTRIBUTE_NAME_SEARCH_RESULT_TYPE, searchResultTypeToString(mSearchResultType));
    }

    /**
     * The name is replaced in the components, keeping the backing-address components. When a
     * phoneme was present, the copy has dropped it, so the components are re-serialized with false
     * and written back within the same transaction.
     */
    @Override
    public void setPersistedName(DataStore.Transaction transaction, String newName) {
        boolean phonemeWasPresent;
        MutableAddressComponents newComponents;

        super.setPersistedName(transaction, newName);

        phonemeWasPresent = getAddressComponents().hasComponent(AddressComponentType.ADDRESS_COMPONENT_NAME_PHONEME);
        newComponents = copyAddressComponents(getAddressComponents(), newName, true);
        setStoredAddressComponents(newComponents);

        if (phonemeWasPresent) {
            mSerializedAddressComponents = SerializedAddressComponents.serialize(getAddressComponents(), false);
            storeSerializedAddressComponentsToBackingEntity(transaction);
        }
    }

    /**
     * Writes only the parts whose bit is set, so parts that were never loaded or assigned keep
     * their stored values.
     */
    @Override
    protected void storeToBackingEntity(DataStore.Transaction transaction) {
        if ((mLazyLoadedParts & LAZY_LOADED_GEO_POS) != 0) {
            storeGeoPosToBackingEntity(transaction);
        }

        if ((mLazyLoadedParts & LAZY_LOADED_ADDRESS_COMPONENTS) != 0) {
            storeSerializedAddressComponentsToBackingEntity(transaction);
        }

        if ((mLazyLoadedParts & LAZY_LOADED_KEY_VALUE_PAIRS) != 0) {
            storeSerializedKVPsToBackingEntity(transaction);
        }

        if ((mLazyLoadedParts & LAZY_LOADED_ADDRESS_LINES) != 0) {
            storeAddressLinesToBackingEntity(transaction);
        }

        if ((mLazyLoadedParts & LAZY_LOADED_SEARCH_RESULT_TYPE) != 0) {
            storeSearchResultTypeToBackingEntity(transaction);
        }

        if ((mLazyLoadedParts & LAZY_LOADED_SEARCH_PROVIDER_NAME) != 0) {
            storeProviderNameToBackingEntity(transaction);
        }
    }

    /**
     * Each loader sets its own bit so that later lazy loads skip the part.
     */
    private void loadGeoPosFromBackingEntity(DataStore.Transaction transaction) {
        mGeoPos = getBackingEntity().getGeoCoord();
        mLazyLoadedParts |= LAZY_LOADED_GEO_POS;
    }

    /**
     * The component object is dropped so the next access decodes these freshly read bytes.
     */
    private void loadAddressComponentsFromBackingEntity(DataStore.Transaction transaction) {
        mSerializedAddressComponents = getBackingEntity().getSingularBinaryAttribute(transaction, ATTRIBUTE_NAME_ADDRESS_COMPONENTS);
        setStoredAddressComponents(null);
        mLazyLoadedParts |= LAZY_LOADED_ADDRESS_COMPONENTS;
    }

    /**
     * The old set is released before the new one is retained. This object holds exactly one
     * reference to mKVPs, and callers keep and release their own.
     */
    protected final void setKeyValuePairs(IKeyValuePairs kvps) {
        if (mKVPs != null) {
            mKVPs.release();
        }
        mKVPs = kvps;
        if (mKVPs != null) {
            mKVPs.retain();
        }
    }

    /**
     * The pairs object is dropped so getKeyValuePairs decodes the freshly read bytes.
     */
    private void loadKeyValuePairsFromBackingEntity(DataStore.Transaction transaction) {
        mSerializedKeyValuePairs = getBackingEntity().getSingularBinaryAttribute(transaction, ATTRIBUTE_NAME_KEY_VALUE_PAIRS);
        setKeyValuePairs(null);
        mLazyLoadedParts |= LAZY_LOADED_KEY_VALUE_PAIRS;
    }

    /**
     * Address lines are not read from the backing entity. The field is set to null and the part is
     * marked as loaded.
     */
    private void loadAddressLinesFromBackingEntity(DataStore.Transaction transaction) {
        mAddressLines = null;
        mLazyLoadedParts |= LAZY_LOADED_ADDRESS_LINES;
    }

    private void loadSearchResultTypeFromBackingEntity(DataStore.Transaction transaction) {
        mSearchResultType = stringToSearchResultType(getBackingEntity().getSingularStringAttribute(transaction, ATTRIBUTE_NAME_SEARCH_RESULT_TYPE));
        mLazyLoadedParts |= LAZY_LOADED_SEARCH_RESULT_TYPE;
    }

    private void loadProviderNameFromBackingEntity(DataStore.Transaction transaction) {
        mSearchProviderName = getBackingEntity().getSingularStringAttribute(transaction, ATTRIBUTE_NAME_SEARCH_PROVIDER_NAME);
        mLazyLoadedParts |= LAZY_LOADED_SEARCH_PROVIDER_NAME;
    }

    /**
     * Does nothing when there is no backing entity, so in that case the bits stay clear.
     */
    private void loadFromBackingEntity(DataStore.Transaction transaction, int partsToLoad) {
        if (getBackingEntity() != null) {
            if ((partsToLoad & LAZY_LOADED_GEO_POS) != 0) {
                loadGeoPosFromBackingEntity(transaction);
            }

            if ((partsToLoad & LAZY_LOADED_ADDRESS_COMPONENTS) != 0) {
                loadAddressComponentsFromBackingEntity(transaction);
            }

            if ((partsToLoad & LAZY_LOADED_KEY_VALUE_PAIRS) != 0) {
                loadKeyValuePairsFromBackingEntity(transaction);
            }

            if ((partsToLoad & LAZY_LOADED_ADDRESS_LINES) != 0) {
                loadAddressLinesFromBackingEntity(transaction);
            }

            if ((partsToLoad & LAZY_LOADED_SEARCH_RESULT_TYPE) != 0) {
                loadSearchResultTypeFromBackingEntity(transaction);
            }

            if ((partsToLoad & LAZY_LOADED_SEARCH_PROVIDER_NAME) != 0) {
                loadProviderNameFromBackingEntity(transaction);
            }
        }
    }

    /**
     * Loads only the parts that are required but not yet loaded. For example, a requirement of 5
     * (components plus position) with only components loaded gives partsToLoad 4. The method opens
     * its own operation transaction and always closes it.
     */
    private void lazyLoadFromBackingEntity(int requiredParts) {
        int partsToLoad;
        DataStore.Transaction transaction;

        partsToLoad = requiredParts &~ mLazyLoadedParts;
        // Anything still to load needs a backing entity; the assertion fails otherwise.
        Assert.assertTrue((partsToLoad == 0) || (getBackingEntity() != null));
        if (partsToLoad == 0) {
            return;
        }

        transaction = getOperationTransaction();
        try {
            loadFromBackingEntity(transaction, partsToLoad);
        } finally {
            closeOperationTransaction(transaction);
        }
    }

    @Override
    protected void loadFromBackingEntity(DataStore.Transaction transaction) {
        // For example, with mask 0x3B, ~0x3B & 0x3F is 0x04, so only the position is loaded.
        loadFromBackingEntity(transaction, ~mLazyLoadedParts & LAZY_LOADED_ALL);
    }

    /**
     * Returns the cached reference without retaining it.
     */
    private IKeyValuePairs getKeyValuePairs() {
        if (mKVPs == null) {
            fillStoredKeyValuePairs();
        }
        return mKVPs;
    }

    /**
     * Missing bytes give an empty set. If decoding returns null, mKVPs stays null and the release
     * is skipped.
     */
    protected void fillStoredKeyValuePairs() {
        MutableKeyValuePairs kvps;

        lazyLoadFromBackingEntity(LAZY_LOADED_KEY_VALUE_PAIRS);
        if (mSerializedKeyValuePairs == null) {
            kvps = MutableKeyValuePairs.create();
        } else {
            kvps = SerializedAddressComponents.deserializeKVPs(mSerializedKeyValuePairs);
        }

        try {
            setKeyValuePairs(kvps);
        } finally {
            if (kvps != null) {
                kvps.release();
            }
        }
    }

    /**
     * Decodes the cached bytes, or starts with an empty set, then adds the search result type
     * string, the recent name override, the backing entity's address fields and finally the
     * entity's name (an empty string if null). Because the name is added last, it is the one that
     * remains. A backing entity is required.
     */
    @Override
    protected void fillStoredAddressComponents() {
        MutableAddressComponents components;
        String strType;
        String name;

        lazyLoadFromBackingEntity(LAZY_LOADED_ADDRESS_COMPONENTS);
        components = SerializedAddressComponents.deserialize(mSerializedAddressComponents);
        if (components == null) {
            components = new MutableAddressComponents();
        }

        strType = searchResultTypeToString(getType());
        if (strType != null) {
            components.addComponent(AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE, strType);
        }

        if (mRecentNameOverride != null) {
            components.addComponent(AddressComponentType.ADDRESS_COMPONENT_RECENT_NAME_OVERRIDE, mRecentNameOverride);
        }

        getBackingEntity().getAddress().populateAddressComponents(components);

        name = getBackingEntity().getName();
        if (name == null) {
            name = "";
        }

        components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, name);

        setStoredAddressComponents(components);
    }

    /**
     * With an override set, usage is recorded on the persisted location obtained for this
     * Location, type, provider and override name, after its own override is cleared and it is
     * added to "RecentlySelected". This object's own usage time is not updated. Both references
     * are released in the finally blocks.
     */
    @Override
    public void updateLastUsageTime(DataStore.Transaction transaction) {
        if (mRecentNameOverride != null) {
            Location location;

            location = getLocation();

            try {
                PersistedLocation contactLocation;

                contactLocation = getBackingStore().getPersistedLocation(transaction, location, getType(), getProviderName(), mRecentNameOverride);
                try {
                    contactLocation.setRecentNameOverride(null);
                    contactLocation.addToSafe(transaction, "RecentlySelected");
                    contactLocation.updateLastUsageTime(transaction);
                } finally {
                    contactLocation.release();
                }
            } finally {
                location.release();
            }
        } else {
            super.updateLastUsageTime(transaction);
        }
    }

    /**
     * Copies the coordinates into the caller's object and returns false, leaving it untouched,
     * when there is no position.
     */
    @Override
    public boolean getPosition(GeographicCoord pos) {
        boolean result;

        lazyLoadFromBackingEntity(LAZY_LOADED_GEO_POS);
        if (mGeoPos == null) {
            result = false;
        } else {
            pos.setLatitude(mGeoPos.getLatitude());
            pos.setLongitude(mGeoPos.getLongitude());
            result = true;
        }

        return result;
    }

    @Override
    public SearchResultType getType() {
        lazyLoadFromBackingEntity(LAZY_LOADED_SEARCH_RESULT_TYPE);
        return mSearchResultType;
    }

    /**
     * Resolution happens at most once until clearResolvedLocation is called. Each call retains the
     * result for the caller, who must release it, as updateLastUsageTime does. Returns null when
     * no position is available.
     */
    @Override
    public Location getLocation() {
        if (!mAttemptedLocationResolve) {
            mAttemptedLocationResolve = true;
            lazyLoadFromBackingEntity(LAZY_LOADED_GEO_POS);
            if (mGeoPos != null) {
                LocationResolver locationResolver;

                locationResolver = getBackingStore().getLocationResolver();
                mResolvedLocation = locationResolver.createUnsnappedLocation(mGeoPos, getAddressComponents(), getKeyValuePairs());
            }
        }

        if (mResolvedLocation != null) {
            mResolvedLocation.retain();
        }

        return mResolvedLocation;
    }

    /**
     * A saved location has no route context, so the distance is 0, the detour is 0 and there is no
     * origin position.
     */
    @Override
    public int getDistanceFromOrigin() {
        return 0;
    }

    @Override
    public int getDetourDistance() {
        return 0;
    }

    @Override
    public boolean getOriginPosition(GeographicCoord pos) {
        return false;
    }

    @Override
    public List<String> getAddressLines() {
        lazyLoadFromBackingEntity(LAZY_LOADED_ADDRESS_LINES);
        return mAddressLines;
    }

    @Override
    public String getProviderName() {
        lazyLoadFromBackingEntity(LAZY_LOADED_SEARCH_PROVIDER_NAME);
        return mSearchProviderName;
    }

    /**
     * Clearing the mask forces every part to be reloaded from the backing entity after release.
     * The resolved Location and the key/value pairs give up this object's references.
     */
    @Override
    protected void fullyReleased() {
        mLazyLoadedParts = 0;
        mSerializedAddressComponents = null;
        mGeoPos = null;
        mAddressLines = null;
        mSearchResultType = null;
        clearResolvedLocation();
        setKeyValuePairs(null);

        super.fullyReleased();
    }

    /**
     * Two locations with backing entities and equal local UUIDs (compared with ==) match
     * immediately. Otherwise they match when their positions are within 1e-5 degrees on each axis
     * and their serialized address components are byte-equal. Key/value pairs are not compared
     * here.
     */
    public boolean sameLocationAs(PersistedLocation otherLocation) {
        boolean result;

        if ((getBackingEntity() != null) && (otherLocation.getBackingEntity() != null) && (getLocalUUID() == otherLocation.getLocalUUID())) {
            result = true;
        } else {
            lazyLoadFromBackingEntity(LAZY_LOADED_GEO_POS);
            // The other location lazy-loads its own position before its field is read.
            otherLocation.lazyLoadFromBackingEntity(LAZY_LOADED_GEO_POS);

            double deltaLat;
            double deltaLong;

            deltaLat = mGeoPos.getLatitude() - otherLocation.mGeoPos.getLatitude();
            deltaLong = mGeoPos.getLongitude() - otherLocation.mGeoPos.getLongitude();

            if ((Math.abs(deltaLat) > 1e-5) || (Math.abs(deltaLong) > 1e-5)) {
                result = false;
            } else {
                result = Arrays.equals(getSerializedAddressComponents(), otherLocation.getSerializedAddressComponents());
            }
        }

        return result;
    }

    /**
     * The memory address is discarded because the assumed backing entity's address takes over.
     */
    @Override
    protected void assumeBackingEntity(BackingEntity backingEntity) {
        mTemporaryMemoryAddress = null;

        super.assumeBackingEntity(backingEntity);
    }
}
