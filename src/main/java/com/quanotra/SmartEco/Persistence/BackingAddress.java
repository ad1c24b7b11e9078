package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.MutableAddressComponents;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The address of a stored location: the address components that are kept as fields of their own
 * (MAPPED_COMPONENTS) rather than in the serialized components.
 */
abstract class BackingAddress {
    static final Set<AddressComponentType> MAPPED_COMPONENTS = Collections.unmodifiableSet(EnumSet.of(
            AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET,
            AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET,
            AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT));

    /** The component's value, or null without one. */
    abstract String getComponent(AddressComponentType type);

    /** Sets the component; null removes it. */
    abstract void setComponent(DataStore.Transaction transaction, AddressComponentType type, String value);

    /** True when both addresses have the same components. */
    boolean compareTo(BackingAddress other) {
        for (AddressComponentType type : MAPPED_COMPONENTS) {
            String value = getComponent(type);
            if ((value == null) ? (other.getComponent(type) != null) : !value.equals(other.getComponent(type))) {
                return false;
            }
        }
        return true;
    }

    void populateAddressComponents(MutableAddressComponents components) {
        for (AddressComponentType type : MAPPED_COMPONENTS) {
            if (getComponent(type) != null) {
                components.addComponent(type, getComponent(type));
            }
        }
    }

    void populateFromAddressComponents(DataStore.Transaction transaction, IAddressComponents components) {
        for (AddressComponentType type : MAPPED_COMPONENTS) {
            setComponent(transaction, type, components.getComponents().get(type));
        }
    }

    /** Writes each component as a flag telling whether it is there, then its value if it is. */
    void populateDataStream(DataOutputStream outputStream) throws IOException {
        for (AddressComponentType type : MAPPED_COMPONENTS) {
            outputStream.writeBoolean(getComponent(type) != null);
            if (getComponent(type) != null) {
                outputStream.writeUTF(getComponent(type));
            }
        }
    }

    void populateFromDataStream(DataStore.Transaction transaction, DataInputStream inputStream) throws IOException {
        for (AddressComponentType type : MAPPED_COMPONENTS) {
            setComponent(transaction, type, inputStream.readBoolean() ? inputStream.readUTF() : null);
        }
    }
}
