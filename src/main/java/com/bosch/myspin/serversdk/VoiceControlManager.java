package com.bosch.myspin.serversdk;

/**
 * <p>Manages Voice Control for the app: listeners, constraints and string forms of the Voice Control constants.</p>
 */
public abstract class VoiceControlManager {
    /**
     * Internal enum with states for VC session.
     */
    enum VoiceControlState {
        STATE_INITIALIZED,
        STATE_DEINITIALIZED,
        STATE_SERVICE_CONNECTED,
        STATE_UNAVAILABLE,
        STATE_IDLE,
        STATE_REQUESTING,
        STATE_REQUESTED,
        STATE_REQUEST_GRANTED,
        STATE_SCO,
        STATE_ACTIVE,
        STATE_RESIGNING
    }

    /**
     * @return a string representation for VoiceControl status constants.
     * @param status VoiceControl status constant
     */
    static String statusToString(final int status) {
        // This never returns null or throws. Codes 0 to 4 get fixed labels, and any other value,
        // including negatives, gets the fallback label with the number, e.g. 7 gives "[UNKNOWN
        // CONSTRAINT] 7".
        final String msg;
        switch (status) {
            case 0:
                msg = "[VOICECONTROL_STATUS_UNAVAILABLE]";
                break;
            case 1:
                msg = "[VOICECONTROL_STATUS_IDLE]";
                break;
            case 2:
                msg = "[VOICECONTROL_STATUS_START_REQUESTED]";
                break;
            case 3:
                msg = "[VOICECONTROL_STATUS_START_RECORDING]";
                break;
            case 4:
                msg = "[VOICECONTROL_STATUS_END_REQUESTED]";
                break;
            default:
                msg = "[UNKNOWN CONSTRAINT] " + status;
                break;
        }
        return msg;
    }

    /**
     * @return a string representation for VoiceControl session constraint constants.
     * @param constraint VoiceControl session constraint constant
     */
    static String sessionConstraintToString(final int constraint) {
        // Cases are literal numbers, so the bracketed name is the only link to the constant it
        // labels. Values outside 0 to 3 give e.g. "[UNKNOWN CONSTRAINT] -1".
        final String msg;
        switch (constraint) {
            case 0:
                msg = "[VOICECONTROL_SESSION_CONSTRAINT_NONE]";
                break;
            case 1:
                msg = "[VOICECONTROL_SESSION_CONSTRAINT_NOHFP]";
                break;
            case 2:
                msg = "[VOICECONTROL_SESSION_CONSTRAINT_ALREADYACTIVE]";
                break;
            case 3:
                msg = "[VOICECONTROL_SESSION_CONSTRAINT_SCOTIMEOUT]";
                break;
            default:
                msg = "[UNKNOWN CONSTRAINT] " + constraint;
                break;
        }
        return msg;
    }

    /**
     * @return a string representation for VoiceControl support state.
     * @param state VoiceControl support state constant
     */
    static String supportStatusToString(final int state) {
        // Only 0 to 2 are known here, so 3 gives "[UNKNOWN STATE] 3".
        final String msg;
        switch (state) {
            case 0:
                msg = "[VOICECONTROL_SUPPORT_STATUS_NOTSUPPORTED]";
                break;
            case 1:
                msg = "[VOICECONTROL_SUPPORT_STATUS_VIRTUALCALLONLY]";
                break;
            case 2:
                msg = "[VOICECONTROL_SUPPORT_STATUS_FULLSCO]";
                break;
            default:
                msg = "[UNKNOWN STATE] " + state;
                break;
        }
        return msg;
    }

    /**
     * @return a string representation for VoiceControl support constraint constant.
     * @param constraint VoiceControl support constraint constant
     */
    static String supportConstraintToString(final int constraint) {
        final String msg;
        // Only 0 and 1 are known, so 2 gives "[UNKNOWN CONSTRAINT] 2". The output is meant for
        // logging, not for parsing back to a number.
        switch (constraint) {
            case 0:
                msg = "[VOICECONTROL_SUPPORT_CONSTRAINT_NONE]";
                break;
            case 1:
                msg = "[VOICECONTROL_SUPPORT_CONSTRAINT_MICANDSPEAKER]";
                break;
            default:
                msg = "[UNKNOWN CONSTRAINT] " + constraint;
                break;
        }
        return msg;
    }

    /**
     * @return if Voice Control is available in the current session.
     */
    public abstract boolean isVoiceControlAvailable();

    /**
     * Register a VoiceControlListener.
     * 
     * @param listener
     *            the listener to register
     */
    public abstract void addVoiceControlListener(final MySpinServerSDK.VoiceControlListener listener);

    /**
     * Unregister a VoiceControlListener.
     * 
     * @param listener
     *            the listener to unregister
     */
    public abstract void removeVoiceControlListener(final MySpinServerSDK.VoiceControlListener listener);

    /**
     * Sets a session constraint.
     * 
     * @param constraint to be set.
     */
    public abstract void setSessionConstraint(final int constraint);

    /**
     * Sets a support constraint.
     * 
     * @param constraint to be set.
     */
    public abstract void setSupportConstraint(final int constraint);

}
