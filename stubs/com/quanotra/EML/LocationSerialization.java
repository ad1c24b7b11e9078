package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the native navigation engine's LocationSerialization: a place sent over the
 * Bluetooth proxy, read back into a search result. The stand-in's form (big-endian, strings as
 * modified UTF-8): the SearchResultType's name, latitude and longitude (doubles), the count of
 * address parts then each part's AddressComponentType name and value, the count of key/value
 * pairs then each key and value, and the provider's name.
 */
public final class LocationSerialization {

    private LocationSerialization() {
    }

    /**
     * @param resolver the native engine makes the place with it; the stand-in needs none
     * @return the place, for the caller to release, or null when the bytes hold none
     */
    public static ISearchResult deserialize(byte[] data, int offset, int length, LocationResolver resolver) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(data, offset, length)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    static ISearchResult read(DataInputStream in) throws IOException {
        SearchResultType type = SearchResultType.valueOf(in.readUTF());
        GeographicCoord position = new GeographicCoord(in.readDouble(), in.readDouble());
        MutableAddressComponents components = new MutableAddressComponents();
        MutableKeyValuePairs pairs = MutableKeyValuePairs.create();
        try {
            for (int i = in.readInt(); i > 0; i--) {
                components.addComponent(INameAndAddress.AddressComponentType.valueOf(in.readUTF()), in.readUTF());
            }
            for (int i = in.readInt(); i > 0; i--) {
                String key = in.readUTF();
                pairs.addValueForKey(in.readUTF(), key);
            }
            String provider = in.readUTF();
            List<Integer> poiTypeIds = Location.poiTypeIDs(
                    components.getComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS));
            return new SearchResult(type, 0, poiTypeIds, position, null, components, pairs, provider);
        } catch (IOException | IllegalArgumentException e) {
            components.release();
            pairs.release();
            throw e;
        }
    }
}
