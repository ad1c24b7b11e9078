package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;

/**
 * Moves the map camera. Mode and settings change at once; moves reach the map at its next frame, those made
 * between {@link #beginTransaction()} and {@link #endTransaction()} all at the same frame, in order.
 */
public interface CameraController {

    CameraMode getMode();

    /** Follows the vehicle. */
    void follow();

    /** Stays where the user moves the map, until the explore timer runs out. */
    void explore();

    /** Shows the point, keeping the map size. */
    void showPoint(GeographicCoord position);

    /** Shows the whole rectangle, north up (a rectangle of one point: that point, keeping the map size). */
    void showRectangle(GeographicRect rectangle);

    /** Multiplies the map size (the metres shown across): below 1 zooms in, above 1 out. */
    void zoom(float factor);

    void set3DMode(boolean is3D);

    /** Whether the map turns to the vehicle's heading in follow mode (else north stays up). */
    void setUseVehicleHeadingInFollowMode(boolean useVehicleHeading);

    /** Whether the map size follows the guidance while following the vehicle. */
    void setAutoZoomEnabled(boolean autoZoomEnabled);

    void beginTransaction();

    void endTransaction();
}
