package com.cloudmade.mapsafe.api;

import com.cloudmade.mapsafe.api.base.BaseEntity;

/**
 * Stand-in for CloudMade's Mapsafe Tag.
 */
public interface Tag extends BaseEntity {

    String getValue();
}
