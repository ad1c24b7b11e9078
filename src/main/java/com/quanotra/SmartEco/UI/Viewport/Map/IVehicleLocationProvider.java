package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;

/**
 * Where the vehicle is, as the map shows and follows it; asked on the render thread every frame.
 */
public interface IVehicleLocationProvider {

    /**
     * The vehicle's position and heading.
     */
    final class Result {
        public final GeographicCoord mPosition;
        /** Degrees clockwise from north. */
        public final float mHeading;
        /** Whether the position is a current fix, not one kept from before. */
        public final boolean mIsCurrent;

        public Result(final GeographicCoord position, final float heading, final boolean isCurrent) {
            mPosition = position;
            mHeading = heading;
            mIsCurrent = isCurrent;
        }
    }

    Result getCurrent();
}
