package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * Told, on the main thread, when the map camera's mode changes.
 */
public interface CameraModeChangeListener {
    void onCameraModeChange(CameraMode mode);
}
