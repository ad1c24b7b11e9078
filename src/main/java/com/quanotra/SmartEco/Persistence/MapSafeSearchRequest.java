package com.quanotra.SmartEco.Persistence;

/**
 * A search of the Mapsafe store.
 */
final class MapSafeSearchRequest {
    /** How a key's value is tested: ==, >=, <=, >, <, = (contains), =$ (ends with), =^ (starts with). */
    enum SearchOperator {
        STRICT_EQ,
        GE,
        LE,
        GT,
        LT,
        LIKE,
        LIKE_END,
        LIKE_START
    }

    private MapSafeSearchRequest() {
    }
}
