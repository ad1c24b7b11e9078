package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.Persistence.DataStore;

import java.util.EnumMap;
import java.util.Map;

/**
 * The list models of the My Places screens for a configuration: the wishlist and the recent
 * places, sharing the data store, the search runner and one search client, and telling one
 * listener of their searches.
 */
public class MyPlacesModelContainer {

    /** The lists that models show. */
    public enum ModelType {
        MODEL_TYPE_WISHLIST,
        MODEL_TYPE_RECENTS,
        MODEL_TYPE_CONTACTS,
        MODEL_TYPE_SAVED_TRIPS
    }

    private final MyPlacesConfiguration.ConfigurationMode mConfigurationMode;
    private final Map<ModelType, MyPlacesBaseModel> mModels = new EnumMap<ModelType, MyPlacesBaseModel>(ModelType.class);

    public MyPlacesModelContainer(MyPlacesConfiguration.ConfigurationMode configurationMode,
                                  PersistenceSearchRunner searchRunner, PersistenceSearchRunner.SearchClient searchClient,
                                  DataStore dataStore, MyPlacesBaseModel.ISearchProgressListener searchProgressListener) {
        mConfigurationMode = configurationMode;
        MyPlacesBaseModel.ModelSharedState sharedState =
                new MyPlacesBaseModel.ModelSharedState(dataStore, searchRunner, searchClient);
        addModel(new MyPlacesSafeListModel(configurationMode, ModelType.MODEL_TYPE_WISHLIST, "Temporary",
                DataStore.Query.SortOrder.SortByLastAddedToWishlistDesc), sharedState, searchProgressListener);
        addModel(new MyPlacesSafeListModel(configurationMode, ModelType.MODEL_TYPE_RECENTS, "RecentlySelected",
                DataStore.Query.SortOrder.SortByLastUsage), sharedState, searchProgressListener);
    }

    private void addModel(MyPlacesBaseModel model, MyPlacesBaseModel.ModelSharedState sharedState,
                          MyPlacesBaseModel.ISearchProgressListener searchProgressListener) {
        model.mSharedState = sharedState;
        model.setSearchProgressListener(searchProgressListener);
        mModels.put(model.getModelType(), model);
    }

    /** The model of the type, or null when the configuration has none. */
    public MyPlacesBaseModel getModelForType(ModelType modelType) {
        return mModels.get(modelType);
    }

    /**
     * The model that a screen of the configuration (null: the container's) opens on: the one of
     * the type, else the wishlist; null for another configuration.
     */
    public MyPlacesBaseModel getInitialModelForConfiguration(MyPlacesConfiguration.ConfigurationMode configurationMode,
                                                             ModelType modelType) {
        if (configurationMode != null && configurationMode != mConfigurationMode) {
            return null;
        }
        MyPlacesBaseModel model = (modelType == null) ? null : mModels.get(modelType);
        return (model != null) ? model : mModels.get(ModelType.MODEL_TYPE_WISHLIST);
    }

    /** Destroys the models; their search client is the caller's to destroy. */
    public void destroyModels() {
        for (MyPlacesBaseModel model : mModels.values()) {
            model.destroy();
        }
        mModels.clear();
    }
}
