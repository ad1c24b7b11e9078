package com.quanotra.SmartEco.Util;

import android.app.Application;
import android.content.SharedPreferences;

import com.quanotra.EML.IAppLocaliser;

/**
 * The localiser that the app hands the engine, for the strings the engine asks the app for, in the
 * language of the guidance voice stored in the settings under the voice preference key. Neither
 * the engine stand-in nor the app asks it for any string yet (IAppLocaliser has no methods), so it
 * has nothing to answer and keeps nothing.
 */
public class EngineStringLocaliser implements IAppLocaliser {

    public EngineStringLocaliser(Application application, SharedPreferences settings, String voicePreferenceKey) {
    }
}
