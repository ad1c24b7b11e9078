package com.quanotra.EML;

/**
 * Stand-in for the native navigation engine's NetworkUsageMode: how freely a part of the engine may
 * use the network.
 */
public enum NetworkUsageMode {
    NETWORK_USAGE_MODE_NORMAL
}
