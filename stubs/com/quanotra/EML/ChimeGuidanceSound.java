package com.quanotra.EML;

/**
 * Stand-in for the native navigation engine's ChimeGuidanceSound: the sound guidance gives before a
 * manoeuvre, a voice or a chime.
 */
public enum ChimeGuidanceSound {
    cgsVoice,
    cgsNone,
    cgsBells,
    cgsChimes,
    cgsBeeps
}
