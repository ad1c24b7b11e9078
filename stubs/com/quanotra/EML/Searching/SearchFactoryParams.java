package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native navigation engine's SearchFactoryParams: the providers that the on-board
 * search factory marks its results with, one for each map named (the same index in both lists), and
 * a default. Reference counted; the creator holds the first reference.
 */
public class SearchFactoryParams implements ReferenceCountable {

    private final ReferenceCount mRefCount = new ReferenceCount();
    final String mDefaultProvider;
    final List<String> mMapNames;
    final List<String> mProviderNames;

    public SearchFactoryParams(String defaultProvider, List<String> mapNames, List<String> providerNames) {
        mDefaultProvider = defaultProvider;
        mMapNames = new ArrayList<String>(mapNames);
        mProviderNames = new ArrayList<String>(providerNames);
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        mRefCount.release();
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
