package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.EnumSet;

/**
 * A safety alert or a traffic event near the vehicle, as the squares show it and the alert sounds
 * announce it: its distance from the vehicle and whether it still needs announcing. Reference
 * counted; the creator holds the first reference.
 */
public class AlertDataPoint implements LocalDataPointManager.LocalDataPoint {

    /** Whether the alert is to be announced. */
    public enum NotificationType {
        NOT_REQUIRED,
        REQUIRED,
        NOTIFIED
    }

    /** The alerts that announce their speed limit. */
    private static final EnumSet<SafetyAlert.Type> SPEED_AUDIBLE = EnumSet.of(SafetyAlert.Type.TYPE_SPEED_FIXED,
            SafetyAlert.Type.TYPE_SPEED_MOBILE, SafetyAlert.Type.TYPE_SPEED_KNOWN_MOBILE,
            SafetyAlert.Type.TYPE_SPEED_AVERAGE, SafetyAlert.Type.TYPE_SPEED_TRAP, SafetyAlert.Type.TYPE_SPEED_CHECK,
            SafetyAlert.Type.TYPE_RED_LIGHT_AND_SPEED, SafetyAlert.Type.TYPE_SCHOOL_ZONE);

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final SafetyAlert mSafetyAlert;
    private final TrafficEvent mTrafficEvent;
    private volatile int mDistance;
    private volatile NotificationType mAudioNotificationStatus;

    public AlertDataPoint(SafetyAlert safetyAlert, NotificationType audioNotificationStatus) {
        mSafetyAlert = safetyAlert;
        mTrafficEvent = null;
        mAudioNotificationStatus = audioNotificationStatus;
    }

    public AlertDataPoint(TrafficEvent trafficEvent) {
        mSafetyAlert = null;
        mTrafficEvent = trafficEvent;
        mAudioNotificationStatus = NotificationType.NOT_REQUIRED;
    }

    public static boolean isSpeedAudibleForAlertType(SafetyAlert.Type type) {
        return SPEED_AUDIBLE.contains(type);
    }

    /** Null for a traffic event. */
    public SafetyAlert getSafetyAlert() {
        return mSafetyAlert;
    }

    /** Null for a safety alert. */
    public TrafficEvent getTrafficEvent() {
        return mTrafficEvent;
    }

    /** The engine's id of the alert or event. */
    public long getEventID() {
        return (mSafetyAlert != null) ? mSafetyAlert.mID : mTrafficEvent.mID;
    }

    @Override
    public GeographicCoord getPosition() {
        return (mSafetyAlert != null) ? mSafetyAlert.mPosition : mTrafficEvent.mPosition;
    }

    @Override
    public LocalDataPointManager.PointType getDataPointType() {
        return (mSafetyAlert != null) ? LocalDataPointManager.PointType.SAFETY_ALERT
                : LocalDataPointManager.PointType.TRAFFIC;
    }

    @Override
    public boolean isSameAs(LocalDataPointManager.LocalDataPoint point) {
        return point instanceof AlertDataPoint && point.getDataPointType() == getDataPointType()
                && ((AlertDataPoint) point).getEventID() == getEventID();
    }

    @Override
    public int getDistance() {
        return mDistance;
    }

    @Override
    public void setDistance(int distance) {
        mDistance = distance;
    }

    public NotificationType getAudioNotificationStatus() {
        return mAudioNotificationStatus;
    }

    public void setAudioNotificationStatus(NotificationType audioNotificationStatus) {
        mAudioNotificationStatus = audioNotificationStatus;
    }

    @Override
    public synchronized void retain() {
        mRefCount.retain();
    }

    @Override
    public synchronized void release() {
        mRefCount.release();
    }

    @Override
    public synchronized void logRefCount() {
        mRefCount.logRefCount();
    }
}
