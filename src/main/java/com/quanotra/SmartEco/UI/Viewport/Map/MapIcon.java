package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;

/**
 * An icon that the app adds to the map (through {@link MapController#addIcon}): where it stands, its picture,
 * an optional number and label drawn on it, and the app's own object behind it. Icons equal in all of these
 * are equal.
 */
public final class MapIcon {

    final GeographicCoord mPosition;
    final MapIconTypeInfo mType;
    /** Drawn on the icon; -1 for none. */
    final int mNumber;
    /** Icons of a higher priority are drawn over those of a lower; -1 for the default. */
    final int mPriority;
    /** Drawn beside the icon; null for none. */
    final String mLabel;
    private final Object mObject;

    public MapIcon(final GeographicCoord position, final MapIconTypeInfo type) {
        this(position, type, -1);
    }

    public MapIcon(final GeographicCoord position, final MapIconTypeInfo type, final int number) {
        this(position, type, number, -1, null, null);
    }

    public MapIcon(final GeographicCoord position, final MapIconTypeInfo type, final int number, final int priority,
                   final String label, final Object object) {
        mPosition = new GeographicCoord(position.getLatitude(), position.getLongitude());
        mType = type;
        mNumber = number;
        mPriority = priority;
        mLabel = label;
        mObject = object;
    }

    public GeographicCoord getPosition() {
        return new GeographicCoord(mPosition.getLatitude(), mPosition.getLongitude());
    }

    /**
     * @return the app's object behind the icon, or null
     */
    public Object getObject() {
        return mObject;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof MapIcon)) {
            return false;
        }
        final MapIcon icon = (MapIcon) other;
        return icon.mPosition.getLatitude() == mPosition.getLatitude()
                && icon.mPosition.getLongitude() == mPosition.getLongitude() && icon.mType.equals(mType)
                && icon.mNumber == mNumber && icon.mPriority == mPriority && same(icon.mLabel, mLabel)
                && same(icon.mObject, mObject);
    }

    @Override
    public int hashCode() {
        return Double.valueOf(mPosition.getLatitude()).hashCode() * 31 + Double.valueOf(mPosition.getLongitude()).hashCode();
    }

    private static boolean same(final Object a, final Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
