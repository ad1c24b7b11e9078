package com.melvera.SmartGPS;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.Location.CountryProvider;

import java.util.Locale;

/**
 * Selects the guidance voice for the country being driven in: the user's language as spoken
 * there, a language tag such as "en-GB", stored in the default preferences under
 * {@link #VOICE_PREFERENCE_KEY}, where the engine's localiser is pointed to it. An unknown country
 * (null) keeps the voice stored before.
 */
public class VoiceSelection implements CountryProvider.CountryChangedListener {

    /** The preference key of the voice, as MainEngineServiceParams names it. */
    public static final String VOICE_PREFERENCE_KEY = "VoiceSelection.VOICE_PREFERENCE_KEY";

    private final Context mContext;

    /** The engine stand-in has no voices of its own: it is not told. */
    public VoiceSelection(Engine engine, Context context) {
        mContext = context;
    }

    public void setGuidanceCountry(String countryCode) {
        if (countryCode == null) {
            return;
        }
        final String voice = new Locale(Locale.getDefault().getLanguage(), countryCode).toLanguageTag();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(VOICE_PREFERENCE_KEY, voice).apply();
    }

    @Override
    public void onCountryChanged(String countryCode, CountryProvider provider) {
        setGuidanceCountry(countryCode);
    }
}
