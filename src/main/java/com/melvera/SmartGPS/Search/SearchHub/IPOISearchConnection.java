package com.melvera.SmartGPS.Search.SearchHub;

/**
 * A connection's POI search: the engine's POI categories and, with item searches on, the places
 * near the vehicle after them, handed to the subscribed listeners once complete. Both are off
 * until enabled; each change starts the search again.
 */
public interface IPOISearchConnection {

    void subscribeToCategoryResults(SearchConnection.ISearchResultListener listener);

    void unsubscribeFromCategoryResults(SearchConnection.ISearchResultListener listener);

    void setCategorySearchesEnabled(boolean enabled);

    void setItemSearchesEnabled(boolean enabled);
}
