package com.quanotra.SmartEco.UI.Viewport;

import com.quanotra.EML.Theme;

/**
 * Which colour scheme the map is drawn with: a theme name from the themes folder, in its day or night
 * version. Callers that compare and change it, or make a theme from it, hold its monitor meanwhile.
 */
public final class ThemeManager {

    private final String mThemesPath;
    private String mThemeName;
    private boolean mDayMode = true;

    /**
     * @param themesPath the folder of the engine's colour schemes
     * @param themeName the scheme drawn first
     */
    public ThemeManager(final String themesPath, final String themeName) {
        mThemesPath = themesPath;
        mThemeName = themeName;
    }

    public synchronized String getThemeName() {
        return mThemeName;
    }

    public synchronized void setThemeName(final String themeName) {
        mThemeName = themeName;
    }

    public synchronized boolean getDayMode() {
        return mDayMode;
    }

    public synchronized void setDayMode(final boolean dayMode) {
        mDayMode = dayMode;
    }

    /**
     * @return the current scheme, which the caller releases
     */
    public synchronized Theme createTheme() {
        return new Theme(mThemesPath, mThemeName, mDayMode);
    }
}
