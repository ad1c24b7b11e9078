package com.quanotra.EML.Searching;

/**
 * Stand-in for the engine's HybridDataInitializedListener: told when the offline search data is
 * ready.
 */
public interface HybridDataInitializedListener {

    void hybridDataInitialized();
}
