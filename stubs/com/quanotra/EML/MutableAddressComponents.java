package com.quanotra.EML;

import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the native navigation engine's MutableAddressComponents: address parts that can be
 * added to. The creator holds the first reference.
 */
public class MutableAddressComponents implements IAddressComponents {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final EnumMap<INameAndAddress.AddressComponentType, String> mComponents =
            new EnumMap<INameAndAddress.AddressComponentType, String>(INameAndAddress.AddressComponentType.class);

    public MutableAddressComponents() {
    }

    /** Sets the part of this kind, replacing any value it had. */
    public void addComponent(INameAndAddress.AddressComponentType type, String value) {
        mComponents.put(type, value);
    }

    @Override
    public Map<INameAndAddress.AddressComponentType, String> getComponents() {
        return Collections.unmodifiableMap(mComponents);
    }

    @Override
    public boolean hasComponent(INameAndAddress.AddressComponentType type) {
        return mComponents.containsKey(type);
    }

    @Override
    public String getComponent(INameAndAddress.AddressComponentType type) {
        return mComponents.get(type);
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        mRefCount.release();
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
