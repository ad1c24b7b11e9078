package com.bosch.myspin.serversdk;

/**
 * Listener for screen size changes.
 *
 */
public interface ScreenSizeListener {

    /**
     * Is notified when the screen size (resolution) is changing.
     * @param width new screen width in pixels.
     * @param height new screen height in pixels.
     */
    void onSizeChanged(final int width, final int height);

    /**
     * Is notified when the screen offset (top left screen pixel position relative to the remote device's screen position) is changing.
     * @param left current screen offset to left of image.
     * @param top current screen offset to top of image.
     */
    void onOffsetChanged(final int left, final int top);
}
