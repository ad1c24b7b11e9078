package com.quanotra.SmartEco.UI;

import com.quanotra.EML.Searching.SearchResultType;

import java.util.List;

/**
 * The app's drawables for places, chosen by their POI types.
 */
public interface IResourceProvider {

    /** The icon of a square showing a place of these POI types. */
    int getSquareIcon(int[] poiTypeIDs);

    /** The list icon of a place of these POI types (or of a result of this type without any). */
    int getIcon(List<Integer> poiTypeIDs, SearchResultType searchResultType);
}
