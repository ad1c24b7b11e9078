package com.quanotra.EML;

/**
 * Stand-in for the native navigation engine's GuidanceVoiceManager: keeps the sound that guidance
 * gives before a manoeuvre (nothing is played).
 */
public class GuidanceVoiceManager {

    private volatile ChimeGuidanceSound mChimeSounds = ChimeGuidanceSound.cgsVoice;

    public void setChimeSounds(ChimeGuidanceSound sound) {
        mChimeSounds = sound;
    }
}
