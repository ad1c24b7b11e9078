/*
 * Item accessors; tags and attributes come in pages by offset and limit.
 */
package com.cloudmade.mapsafe.api;

import com.cloudmade.mapsafe.api.base.BaseEntity;

import java.util.List;

/**
 * Stand-in for CloudMade's Mapsafe Item.
 */
public interface Item extends BaseEntity {

    void delete();

    String getDescription();

    long getExpiresAt();

    Geometry getGeometry();

    String getName();

    String getObjectType();

    String getPermalink();

    String getProviderKey();

    String getProviderName();

    List<Tag> getTags(int offset, int limit);

    List<Attribute> getAttributes(int offset, int limit);
}
