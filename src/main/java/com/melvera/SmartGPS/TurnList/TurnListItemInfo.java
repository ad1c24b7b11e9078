package com.melvera.SmartGPS.TurnList;

import android.content.Context;

import com.melvera.SmartGPS.GuidanceUtility;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.GuidanceInstruction;

/**
 * A row of the turn list: an instruction, with the distance of the leg that leads to it, or a line
 * of status text (no instruction: no type, direction or position, and no distance).
 */
public final class TurnListItemInfo {

    private final String mName;
    private final long mInstructionIndex;
    private final long mDistance;
    private final GuidanceInstruction.Type mType;
    private final GuidanceInstruction.Direction mDirection;
    private final GeographicCoord mPosition;

    /**
     * The instruction's parts are copied: the caller keeps its reference.
     *
     * @param time seconds of the leg, which the list does not show
     * @param distance metres of the leg
     */
    public TurnListItemInfo(GuidanceInstruction instruction, long instructionIndex, long time, long distance,
                            Context context) {
        mName = GuidanceUtility.getInstructionString(context, instruction);
        mInstructionIndex = instructionIndex;
        mDistance = distance;
        mType = instruction.getType();
        mDirection = instruction.getDirection();
        mPosition = instruction.getPosition();
    }

    public TurnListItemInfo(String text, Context context) {
        mName = text;
        mInstructionIndex = -1;
        mDistance = 0;
        mType = null;
        mDirection = null;
        mPosition = null;
    }

    public String getName() {
        return mName;
    }

    public long getInstructionIndex() {
        return mInstructionIndex;
    }

    public long getDistance() {
        return mDistance;
    }

    public GuidanceInstruction.Type getType() {
        return mType;
    }

    public GuidanceInstruction.Direction getDirection() {
        return mDirection;
    }

    public GeographicCoord getPosition() {
        return mPosition;
    }
}
