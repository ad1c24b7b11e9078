/*
 * Holds the three values of a POI search and tests whether a stored entity records the same search
 * by comparing them with its poiCategoryID, poiSubcategoryID and poiSearchKeyword attributes.
 */
package com.quanotra.SmartEco.Persistence;

import android.text.TextUtils;

/**
 * A POI search to keep: packed category and subcategory IDs, and a keyword.
 */
public class PersistedKeywordSearchParameters {
    /**
     * The packed IDs are kept and compared as whole text, never parsed.
     */
    private final String mPackedCategoryIDs;
    private final String mPackedSubcategoryIDs;
    private final String mSearchKeyword;

    public PersistedKeywordSearchParameters(String packedCategoryIDs, String packedSubcategoryIDs, String searchKeyword) {
        mPackedCategoryIDs = packedCategoryIDs;
        mPackedSubcategoryIDs = packedSubcategoryIDs;
        mSearchKeyword = searchKeyword;
    }

    String getPackedCategoryIDsString() {
        return mPackedCategoryIDs;
    }

    String getPackedSubcategoryIDsString() {
        return mPackedSubcategoryIDs;
    }

    String getSearchKeyword() {
        return mSearchKeyword;
    }

    /** True when the entity keeps this search (an empty keyword is none). */
    boolean sameSearchAs(DataStore.Transaction transaction, BackingEntity entity) {
        // TextUtils.equals treats two nulls as equal. An empty keyword becomes null first, so ""
        // here matches an entity whose keyword reads as null but not one stored as "". The IDs get
        // no such step, so null and "" differ for them. Later attributes are read only while
        // earlier ones match.
        return TextUtils.equals(mPackedCategoryIDs, entity.getSingularStringAttribute(transaction, "poiCategoryID"))
                && TextUtils.equals(mPackedSubcategoryIDs, entity.getSingularStringAttribute(transaction, "poiSubcategoryID"))
                && TextUtils.equals(TextUtils.isEmpty(mSearchKeyword) ? null : mSearchKeyword,
                        entity.getSingularStringAttribute(transaction, "poiSearchKeyword"));
    }
}
