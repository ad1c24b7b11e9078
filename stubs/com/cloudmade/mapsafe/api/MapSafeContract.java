package com.cloudmade.mapsafe.api;

import android.net.Uri;

/**
 * Stand-in for CloudMade's MapSafeContract: the content URIs of the Mapsafe tables.
 */
public final class MapSafeContract {

    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://com.cloudmade.mapsafe/items");
    }

    public static final class Safes {
        public static final Uri CONTENT_URI = Uri.parse("content://com.cloudmade.mapsafe/safes");
    }
}
