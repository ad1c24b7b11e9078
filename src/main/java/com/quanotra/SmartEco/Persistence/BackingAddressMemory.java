package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.INameAndAddress.AddressComponentType;

import java.util.EnumMap;
import java.util.Map;

/**
 * An address kept in memory, for a location that is not stored (yet).
 */
class BackingAddressMemory extends BackingAddress {
    private final Map<AddressComponentType, String> mComponents =
            new EnumMap<AddressComponentType, String>(AddressComponentType.class);

    @Override
    String getComponent(AddressComponentType type) {
        return mComponents.get(type);
    }

    @Override
    void setComponent(DataStore.Transaction transaction, AddressComponentType type, String value) {
        mComponents.put(type, value);
    }
}
