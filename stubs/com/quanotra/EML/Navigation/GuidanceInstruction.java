package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

/**
 * Stand-in for the engine's GuidanceInstruction: what to do at a point of a route. A route of
 * straight legs has one at its start, one at each waypoint and one at its destination. The creator
 * holds the first reference.
 */
public class GuidanceInstruction implements ReferenceCountable {

    public enum Type {
        TYPE_START,
        TYPE_WAYPOINT,
        TYPE_DESTINATION
    }

    /** The turn from the leg before the point onto the leg after it; straight at start and end. */
    public enum Direction {
        DIRECTION_STRAIGHT,
        DIRECTION_LEFT,
        DIRECTION_RIGHT,
        DIRECTION_UTURN
    }

    private final ReferenceCount mRefCount = new ReferenceCount();
    private final Type mType;
    private final Direction mDirection;
    private final GeographicCoord mPosition;
    private final String mName;

    GuidanceInstruction(Type type, Direction direction, GeographicCoord position, String name) {
        mType = type;
        mDirection = direction;
        mPosition = position;
        mName = name;
    }

    public Type getType() {
        return mType;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public GeographicCoord getPosition() {
        return new GeographicCoord(mPosition.getLatitude(), mPosition.getLongitude());
    }

    /** The name of the place the instruction leads to: the next destination, or the one reached. */
    public String getName() {
        return mName;
    }

    @Override
    public void retain() {
        mRefCount.retain();
    }

    @Override
    public void release() {
        mRefCount.release();
    }

    @Override
    public void logRefCount() {
        mRefCount.logRefCount();
    }
}
