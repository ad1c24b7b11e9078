package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.MutableAddressComponents;

import java.util.ArrayList;
import java.util.List;

/**
 * A persisted result with address components, built from the backing entity when first asked for.
 */
public abstract class PersistenceAddressedResult extends PersistenceSearchResult {
    private MutableAddressComponents mStoredAddressComponents;

    PersistenceAddressedResult(BackingEntity backingEntity, DataStore.Transaction boundTransaction) {
        super(backingEntity, boundTransaction);
    }

    /** Takes over the caller's reference; null drops the components, to be built again when asked for. */
    protected final void setStoredAddressComponents(MutableAddressComponents components) {
        if (mStoredAddressComponents != null) {
            mStoredAddressComponents.release();
        }
        mStoredAddressComponents = components;
    }

    /** Builds the components from the backing entity: here just its name. */
    protected void fillStoredAddressComponents() {
        MutableAddressComponents components = new MutableAddressComponents();
        if (getBackingEntity().getName() != null) {
            components.addComponent(AddressComponentType.ADDRESS_COMPONENT_NAME, getBackingEntity().getName());
        }
        setStoredAddressComponents(components);
    }

    @Override
    public IAddressComponents getAddressComponents() {
        if (mStoredAddressComponents == null) {
            fillStoredAddressComponents();
        }
        return mStoredAddressComponents;
    }

    @Override
    public String getAddressComponent(AddressComponentType type) {
        return getAddressComponents().getComponents().get(type);
    }

    @Override
    public String getName() {
        return getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_NAME);
    }

    @Override
    protected void fullyReleased() {
        setStoredAddressComponents(null);
        super.fullyReleased();
    }

    /**
     * The stored locations that the attribute lists: a space-separated list of entity IDs, each
     * followed by its object type. The caller releases them.
     */
    PersistedLocation[] loadLinkedLocations(DataStore.Transaction transaction, String attributeName) {
        String list = getBackingEntity().getSingularStringAttribute(transaction, attributeName);
        String[] tokens = ((list == null) || list.isEmpty()) ? new String[0] : list.split(" ");
        List<PersistedLocation> locations = new ArrayList<PersistedLocation>();
        for (int i = 0; i < tokens.length; i += 2) {
            BackingEntity entity = getBackingStore().getBackingEntityByID(transaction, tokens[i]);
            if (entity != null) {
                locations.add(new PersistedLocation(entity, transaction));
            }
        }
        return locations.toArray(new PersistedLocation[locations.size()]);
    }
}
