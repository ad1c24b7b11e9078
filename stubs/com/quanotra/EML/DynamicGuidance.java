package com.quanotra.EML;

/**
 * Stand-in for the native navigation engine's DynamicGuidance: keeps whether guidance is spoken
 * (no speech is made).
 */
public class DynamicGuidance {

    private volatile boolean mGuidanceSpeechEnabled;

    public void setGuidanceSpeechEnabled(boolean enabled) {
        mGuidanceSpeechEnabled = enabled;
    }
}
