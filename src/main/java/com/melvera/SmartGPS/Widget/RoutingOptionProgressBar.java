package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin bar in the colour of a route option (its background) that shows a progress from 0 to 1:
 * the part still to come is drawn pale over it.
 */
public class RoutingOptionProgressBar extends View {

    private final Paint mPaint = new Paint();
    private float mProgress = 1f;

    public RoutingOptionProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xB0FFFFFF);
    }

    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(getWidth() * mProgress, 0, getWidth(), getHeight(), mPaint);
    }
}
