package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native navigation engine's FormattedAddress: a place's address as display
 * fields, the first (the title) followed by the details. The creator holds the first reference.
 */
public class FormattedAddress implements ReferenceCountable {

    private static final INameAndAddress.AddressComponentType[] FIELD_TYPES = {
            INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAME,
            INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET,
            INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET,
            INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT,
    };
    private static final String SEPARATOR = ", ";

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final List<String> mFields = new ArrayList<String>();

    /**
     * The fields are those of the name (when asked for), street, crossed street and settlement
     * that are not empty, each text once (a street's or a house number's name is its street).
     */
    public FormattedAddress(IAddressComponents components, boolean includeName) {
        for (INameAndAddress.AddressComponentType type : FIELD_TYPES) {
            String value = components.getComponents().get(type);
            if ((includeName || type != INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAME)
                    && value != null && !value.isEmpty() && !mFields.contains(value)) {
                mFields.add(value);
            }
        }
    }

    /** The first field, or "" without any. */
    public String getTitleField() {
        return mFields.isEmpty() ? "" : mFields.get(0);
    }

    /** The fields after the title. */
    public String joinDetailFields() {
        return join(mFields.subList(Math.min(1, mFields.size()), mFields.size()));
    }

    public String joinAllFields() {
        return join(mFields);
    }

    private static String join(List<String> fields) {
        StringBuilder builder = new StringBuilder();
        for (String field : fields) {
            if (builder.length() > 0) {
                builder.append(SEPARATOR);
            }
            builder.append(field);
        }
        return builder.toString();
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
