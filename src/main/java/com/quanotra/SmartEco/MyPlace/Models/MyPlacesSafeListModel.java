/*
 * Lists the places of one named safe. Its search strategy builds a data store query that excludes
 * every item by default, makes the safe's name the one exception, keeps only locations, and sorts
 * them in the order fixed at construction.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchStrategy;
import com.quanotra.SmartEco.Persistence.DataStore;

/**
 * The places of one of the data store's safes (named lists), in the safe's order: the wishlist
 * ("Temporary", latest added first) and the recent places ("RecentlySelected", latest used first).
 */
class MyPlacesSafeListModel extends MyPlacesPersistenceListModel {

    private final String mSafeName;
    private final DataStore.Query.SortOrder mSortOrder;

    MyPlacesSafeListModel(MyPlacesConfiguration.ConfigurationMode configurationMode,
                          MyPlacesModelContainer.ModelType modelType, String safeName,
                          DataStore.Query.SortOrder sortOrder) {
        super(configurationMode);
        initConfiguration(configurationMode, modelType);
        mSafeName = safeName;
        mSortOrder = sortOrder;
    }

    @Override
    protected PersistenceSearchStrategy getSearchStrategy(HighlightedItem.HighlightItemIdentifier highlightedItemID) {
        // Each call builds a new strategy, bound to the given highlighted item and to the model's
        // configuration mode.
        return new BaseSearchStrategy(highlightedItemID, getConfigurationMode()) {
            {
                // The instance initializer sets the owner as the strategy is created, before any
                // query is built.
                setOwner(MyPlacesSafeListModel.this);
            }

            @Override
            protected DataStore.Query getQuery(MyPlacesConfiguration.ConfigurationMode configurationMode) {
                DataStore.Query query = new DataStore.Query();
                // With exclusion as the default, adding the safe name as an exception selects that
                // safe's items alone.
                query.mDefaultSearchMode = DataStore.Query.DefaultSearchMode.ExcludeByDefault;
                query.mNameExceptions.add(mSafeName);
                // CONFIG_MODE_NO_TRIPS: locations only.
                query.mIncludedResultTypes.add(DataStore.Query.IncludedResultTypes.ResultTypeLocation);
                query.mSortOrder = mSortOrder;
                return query;
            }
        };
    }

    @Override
    protected String getAssociatedSafeName() {
        // The same name the query selects, so the safe the model reports matches the items it
        // lists.
        return mSafeName;
    }
}
