package com.quanotra.EML;

/**
 * Stand-in for the native navigation engine's INameAndAddress: a place's name and address parts.
 */
public interface INameAndAddress {

    /** The kinds of address part. ADDRESS_COMPONENT_COUNT counts them and is no kind itself. */
    enum AddressComponentType {
        ADDRESS_COMPONENT_UNKNOWN,
        ADDRESS_COMPONENT_NAME,
        ADDRESS_COMPONENT_NAME_PHONEME,
        ADDRESS_COMPONENT_NUMBER_AND_STREET,
        ADDRESS_COMPONENT_CROSSED_STREET,
        ADDRESS_COMPONENT_SETTLEMENT,
        ADDRESS_COMPONENT_TELEPHONE,
        ADDRESS_COMPONENT_POITYPEIDS,
        ADDRESS_COMPONENT_OPEN_HOURS,
        ADDRESS_COMPONENT_PAYMENT_TYPES,
        ADDRESS_COMPONENT_PARKING_CAPACITY,
        ADDRESS_COMPONENT_PARKING_TYPE,
        ADDRESS_COMPONENT_GOOGLE_LOCATION,
        ADDRESS_COMPONENT_YELP_LOCATION,
        ADDRESS_COMPONENT_BING_LOCATION,
        ADDRESS_COMPONENT_BESTPARKING_LOCATION,
        ADDRESS_COMPONENT_FOURSQUARE_LOCATION,
        ADDRESS_COMPONENT_TRUELOCAL_LOCATION,
        ADDRESS_COMPONENT_NAVTEQ_ADS_CAMPAIGN_ID,
        ADDRESS_COMPONENT_CONTACT_NAME,
        ADDRESS_COMPONENT_CONTACT_CREATION_DATE,
        ADDRESS_COMPONENT_CONTACT_RECORD_ID,
        ADDRESS_COMPONENT_CONTACT_ADDRESS_TYPE,
        ADDRESS_COMPONENT_FAVOURITE_TYPE,
        ADDRESS_COMPONENT_FAVOURITE_UTC_EXPIRY_DATE,
        ADDRESS_COMPONENT_SEARCH_RESULT_TYPE,
        ADDRESS_COMPONENT_RECENT_NAME_OVERRIDE,
        ADDRESS_COMPONENT_COUNT
    }

    /** The name part, or null without one. */
    String getName();

    /** The part of this kind, or null without one. */
    String getAddressComponent(AddressComponentType type);

    /** The parts, still owned by this object (not retained for the caller). */
    IAddressComponents getAddressComponents();
}
