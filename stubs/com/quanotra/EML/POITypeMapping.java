package com.quanotra.EML;

/**
 * Stand-in for the native navigation engine's mapping between the app's POI types and its own,
 * which the app hands the engine at start. Its members come with their first caller.
 */
public class POITypeMapping {
}
