package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose rows alternate between two background colours. With headers enabled, rows that
 * cannot be selected (such as preference categories) get a colour of their own and the rows after
 * them start the alternation again.
 */
public class TwoColourListView extends ListView {

    private static final int COLOUR_EVEN = 0xFFFFFFFF;
    private static final int COLOUR_ODD = 0xFFECEFF1;
    private static final int COLOUR_HEADER = 0xFFCFD8DC;

    private final Paint mPaint = new Paint();
    private boolean mHeaders;

    public TwoColourListView(Context context) {
        this(context, null);
    }

    public TwoColourListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The row colours are drawn under the rows, so the selector goes on top to stay visible.
        setDrawSelectorOnTop(true);
    }

    public void enableHeaders(boolean enabled) {
        mHeaders = enabled;
        invalidate();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        ListAdapter adapter = getAdapter();
        int position = getFirstVisiblePosition() + indexOfChild(child);
        if (adapter != null && position < adapter.getCount()) {
            mPaint.setColor(colourAt(adapter, position));
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), mPaint);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private int colourAt(ListAdapter adapter, int position) {
        int row = position;
        if (mHeaders) {
            if (!adapter.isEnabled(position)) {
                return COLOUR_HEADER;
            }
            int header = position - 1;
            while (header >= 0 && adapter.isEnabled(header)) {
                header--;
            }
            row = position - header - 1;
        }
        return row % 2 == 0 ? COLOUR_EVEN : COLOUR_ODD;
    }
}
