package com.quanotra.SmartEco.ContentTemplate;

/**
 * The settings that a content template gives all its fields; the fields in use take none of them.
 */
public class CommonConfig {
}
