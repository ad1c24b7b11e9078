package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

/**
 * Stand-in for the native navigation engine's Theme: the colour scheme (a name, day or night) that the native
 * renderer reads from the themes folder and a map viewport draws with. Nothing is drawn here, so it only
 * names the scheme. The creator holds the first reference.
 */
public class Theme implements ReferenceCountable {

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final String mThemesPath;
    private final String mName;
    private final boolean mDayMode;

    public Theme(String themesPath, String name, boolean dayMode) {
        mThemesPath = themesPath;
        mName = name;
        mDayMode = dayMode;
    }

    @Override
    public String toString() {
        return mThemesPath + mName + (mDayMode ? " (day)" : " (night)");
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
