package com.cloudmade.mapsafe.api.base;

/**
 * Stand-in for CloudMade's Mapsafe BaseEntity: what items, safes and tags share.
 */
public interface BaseEntity {

    String getSourceId();

    long getUpdatedAt();

    boolean isDeleted();

    boolean isReadOnly();

    long getLocalId();
}
