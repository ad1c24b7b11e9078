package com.quanotra.SmartEco.UI.Viewport;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Grabs a frame that its {@link ScreenshotState} asks for: after the frame is drawn, its pixels are read
 * back from GL into a bitmap, which becomes the state's last screenshot. Called on the render thread.
 */
public final class ScreenshotGrabber {

    private int mWidth;
    private int mHeight;

    public void setSurfaceSize(final int width, final int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Grabs the frame just drawn if one is asked for. Without GL (no EGL) or a surface nothing can be read,
     * and the request stands.
     */
    public void updateScreenshotState(final ScreenshotState state, final GL10 gl) {
        state.lock();
        try {
            if (!state.getGrabScreenshot() || gl == null || mWidth <= 0 || mHeight <= 0) {
                return;
            }
            final ByteBuffer pixels = ByteBuffer.allocateDirect(mWidth * mHeight * 4).order(ByteOrder.nativeOrder());
            gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
            final int[] colours = new int[mWidth * mHeight];
            for (int y = 0; y < mHeight; y++) {
                // GL's rows go up from the bottom, a bitmap's down from the top.
                final int row = (mHeight - 1 - y) * mWidth;
                for (int x = 0; x < mWidth; x++) {
                    final int at = (y * mWidth + x) * 4;
                    colours[row + x] = ((pixels.get(at + 3) & 0xff) << 24) | ((pixels.get(at) & 0xff) << 16)
                            | ((pixels.get(at + 1) & 0xff) << 8) | (pixels.get(at + 2) & 0xff);
                }
            }
            state.setLastScreenshot(Bitmap.createBitmap(colours, mWidth, mHeight, Bitmap.Config.ARGB_8888));
            state.setGrabScreenshot(false);
        } finally {
            state.unlock();
        }
    }
}
