package com.cloudmade.mapsafe.api;

import com.cloudmade.mapsafe.api.base.BaseEntity;

import java.util.List;

/**
 * Stand-in for CloudMade's Mapsafe Safe: a named list of items.
 */
public interface Safe extends BaseEntity {

    void delete();

    String getDescription();

    String getName();

    List<Tag> getTags(int offset, int limit);

    List<Item> getItems(int offset, int limit);
}
