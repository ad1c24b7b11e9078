package com.quanotra.SmartEco.UI.Viewport;

import com.quanotra.SmartEco.Util.Logger;

import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A config chooser that chooses the best multisample configuration automatically.
 */

public final class MultisampleConfigChooser implements SurfaceViewMGL.EGLConfigChooser {

    /**
     * The logging tag.
     */
    private static final String LOG_TAG = "SmartEco";

    /**
     * The maximum number of samples we will try to use.
     */
    private final int mMaxSamples;

    /**
     * Constructor.
     */
    public MultisampleConfigChooser() {
        // The default of 4 tries 4 samples, then 2, then 1.
        this(4);
    }

    /**
     * Constructor.
     *
     * @param maxSamples Use between 1 and this number of samples. Any values other than 1, 2, 4, 8, 16 are treated as
     * 1.
     */
    public MultisampleConfigChooser(int maxSamples) {
        // Sanity check
        switch (maxSamples) {
        // Only powers of two are accepted, so halving in chooseConfig ends exactly at 1. Any other
        // value falls back to 1.
        case 1:
        case 2:
        case 4:
        case 8:
        case 16:
            mMaxSamples = maxSamples;
            break;
        default:
            Logger.e(LOG_TAG, "MultisampleConfigChooser.MultisampleConfigChooser(): bad number of samples");
            mMaxSamples = 1;
            break;
        }
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        final int[] theNumConfigBuffer = new int[1];
        EGLConfig theConfig;

        // First check how many configs are available at all
        int[] theAttributeList = null;
        // This stays 0 if every pass fails or matches nothing; that case is handled after the
        // loop.
        int theNumConfigs = 0;
        boolean eglRet;

        // Try from the max possible, through all values larger than 1, down to 1
        for (int theNumSamples = mMaxSamples; theNumSamples > 0; theNumSamples /= 2) {
            // Do eglChooseConfig
            theAttributeList = new int[] {EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
                    EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_SAMPLE_BUFFERS,
                    theNumSamples > 1 ? 1 : 0, EGL10.EGL_SAMPLES, theNumSamples > 1 ? theNumSamples : 0, EGL10.EGL_NONE};
            // Passing a null config array only counts the matches into theNumConfigBuffer[0]. With
            // 1 sample, both sample attributes are 0, which requests no multisampling.
            eglRet = egl.eglChooseConfig(display, theAttributeList, null, 0, theNumConfigBuffer);
            if (!eglRet) {
                Logger.e(LOG_TAG,
                        "MultisampleConfigChooser.chooseConfig(): eglChooseConfig failed");
                // This could be a programming error, but we will just continue and see if we get any configs
            } else {
                // theAttributeList keeps the list from the matching pass, and the second
                // eglChooseConfig call reuses it.
                theNumConfigs = theNumConfigBuffer[0];
                if (theNumConfigs > 0) {
                    // We got a match!
                    break;
                }
            }
        }
        if (theNumConfigs <= 0) {
            Logger
                    .e(LOG_TAG,
                            "MultisampleConfigChooser.chooseConfig(): No configs match configSpec");
            theConfig = null;
        } else {
            // Fetch the matching configs
            assert theAttributeList != null;
            final EGLConfig[] theConfigBuffer = new EGLConfig[theNumConfigs];

            // Same attribute list, now filling an array sized by the count from the first call.
            eglRet = egl.eglChooseConfig(display, theAttributeList, theConfigBuffer, theNumConfigs,
                    theNumConfigBuffer);
            if (!eglRet) {
                Logger.e(LOG_TAG,
                        "MultisampleConfigChooser.chooseConfig(): data eglChooseConfig failed");
                theConfig = null;
            } else {
                assert theConfigBuffer.length == theNumConfigs;
                // Select the first config which uses 5 bits for the red channel
                int theConfigIdx = -1;
                final int theConfigAttr = EGL10.EGL_RED_SIZE;
                for (int i = 0; i < theNumConfigs; i++) {
                    EGLConfig cfg = theConfigBuffer[i];
                    // theNumConfigBuffer is reused as the output slot for the attribute value. A
                    // failure here returns null instead of falling back to a config.
                    if (!egl.eglGetConfigAttrib(display, cfg, theConfigAttr, theNumConfigBuffer)) {
                        Logger
                                .e(LOG_TAG,
                                        "MultisampleConfigChooser.chooseConfig(): eglGetConfigAttrib failed");
                        return null;
                    }
                    // The sizes in the attribute list are minimums, so configs with wider red
                    // channels also match. Exactly 5 bits is preferred.
                    if (theNumConfigBuffer[0] == 5) {
                        theConfigIdx = i;
                        break;
                    }
                }
                if (theConfigIdx == -1) {
                    Logger.w(LOG_TAG,
                            "MultisampleConfigChooser.chooseConfig(): Did not find sane config, using first");
                    // If no config has a 5-bit red channel, the first match is used.
                    theConfigIdx = 0;
                }

                Object theEGLConfig;
                try {
                    // Log the KHRONOS config number
                    Field theEGLConfigField = theConfigBuffer[theConfigIdx].getClass().getDeclaredField("mEGLConfig");
                    theEGLConfigField.setAccessible(true);
                    theEGLConfig = theEGLConfigField.get(theConfigBuffer[theConfigIdx]);
                    Logger.d(LOG_TAG, "Chose config: " + theEGLConfig.toString());
                } catch (SecurityException e) {
                    // ignored
                } catch (NoSuchFieldException e) {
                    // ignored
                } catch (IllegalArgumentException e) {
                    // ignored
                } catch (IllegalAccessException e) {
                    // ignored
                }
                // Return the chosen config
                theConfig = theConfigBuffer[theConfigIdx];
            }
        }

        return theConfig;
    }
}
