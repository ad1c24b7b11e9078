package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

import java.util.Map;

/**
 * Stand-in for the native navigation engine's IAddressComponents: at most one value for each kind
 * of address part.
 */
public interface IAddressComponents extends ReferenceCountable {

    /** The parts by kind, in the order of the kinds; not to be changed. */
    Map<INameAndAddress.AddressComponentType, String> getComponents();

    boolean hasComponent(INameAndAddress.AddressComponentType type);

    /** The part of this kind, or null without one. */
    String getComponent(INameAndAddress.AddressComponentType type);
}
