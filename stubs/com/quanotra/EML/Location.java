package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native navigation engine's Location: a place with a position, address parts and
 * key/value pairs, copied from what it is made of. The creator holds the first reference.
 */
public class Location implements INameAndAddress, IKeyValuePairs {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final GeographicCoord mPosition;
    private final MutableAddressComponents mComponents = new MutableAddressComponents();
    private final MutableKeyValuePairs mKeyValuePairs = MutableKeyValuePairs.create();

    /** The parts and pairs may be null. */
    public Location(GeographicCoord position, IAddressComponents components, IKeyValuePairs keyValuePairs) {
        mPosition = new GeographicCoord(position.getLatitude(), position.getLongitude());
        if (components != null) {
            for (Map.Entry<AddressComponentType, String> component : components.getComponents().entrySet()) {
                mComponents.addComponent(component.getKey(), component.getValue());
            }
        }
        if (keyValuePairs != null) {
            for (long keyIndex = 0; keyIndex < keyValuePairs.numberOfKeys(); keyIndex++) {
                String key = keyValuePairs.keyForIndex(keyIndex);
                String value;
                long valueIndex = 0;
                while ((value = keyValuePairs.valueForKeyAtIndex(key, valueIndex++)) != null) {
                    mKeyValuePairs.addValueForKey(value, key);
                }
            }
        }
    }

    public GeographicCoord getPosition() {
        return new GeographicCoord(mPosition.getLatitude(), mPosition.getLongitude());
    }

    /** Whether the position is a place on the earth. */
    public boolean isValid() {
        return Math.abs(mPosition.getLatitude()) <= 90 && Math.abs(mPosition.getLongitude()) <= 180;
    }

    /** Metres (great-circle) from the fix to this place. */
    public long distanceTo(GPSLocation location) {
        return Math.round(RouteResult.metres(location.getPosition(), mPosition));
    }

    /** The POI type ids of the place (its ADDRESS_COMPONENT_POITYPEIDS part, comma separated). */
    public List<Integer> getPOITypeIDs() {
        return poiTypeIDs(getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS));
    }

    /** The ids of a POI-type-ids part (comma separated); none for null. */
    static List<Integer> poiTypeIDs(String component) {
        List<Integer> ids = new ArrayList<Integer>();
        if (component != null) {
            for (String id : component.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Integer.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }

    /**
     * The address with the name, for the caller to release.
     *
     * @param abbreviated asks for the short form; the stand-in has only the one form
     */
    public FormattedAddress getFormattedAddress(boolean abbreviated) {
        return new FormattedAddress(mComponents, true);
    }

    /** The address without the name, for the caller to release (abbreviated as in getFormattedAddress). */
    public FormattedAddress getFormattedAddressNoName(boolean abbreviated) {
        return new FormattedAddress(mComponents, false);
    }

    /** The address as display lines: the formatted address without the name, or none without one. */
    public List<String> getAddressLines() {
        List<String> lines = new ArrayList<String>();
        FormattedAddress address = new FormattedAddress(mComponents, false);
        if (!address.joinAllFields().isEmpty()) {
            lines.add(address.joinAllFields());
        }
        address.release();
        return lines;
    }

    @Override
    public String getName() {
        return getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_NAME);
    }

    @Override
    public String getAddressComponent(AddressComponentType type) {
        return mComponents.getComponents().get(type);
    }

    @Override
    public IAddressComponents getAddressComponents() {
        return mComponents;
    }

    @Override
    public long numberOfKeys() {
        return mKeyValuePairs.numberOfKeys();
    }

    @Override
    public String keyForIndex(long index) {
        return mKeyValuePairs.keyForIndex(index);
    }

    @Override
    public String valueForKeyAtIndex(String key, long index) {
        return mKeyValuePairs.valueForKeyAtIndex(key, index);
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    /** The last release gives back the parts and pairs held inside. */
    @Override
    public void release() {
        boolean released;
        synchronized (this) {
            released = !mRefCount.release();
        }
        if (released) {
            mComponents.release();
            mKeyValuePairs.release();
        }
    }

    @Override
    public synchronized void logRefCount() {
        mRefCount.logRefCount();
    }
}
