package com.quanotra.SmartEco.Util;

import android.media.AudioManager;

/** Holds the app's AudioManager, which the first activity fills in. */
public final class AudioManagerFocusHelper {

    public static AudioManager am;

    private AudioManagerFocusHelper() {
    }
}
