package com.melvera.SmartGPS.Widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.melvera.SmartGPS.R;

/**
 * A drawer that slides its content (app:content) out from one edge of its parent (app:fromEdge)
 * behind a handle (app:handle) that always shows. Closed, it shows the closed ratio of the content
 * (none by default); open, all of it. A tap on the handle opens or closes it, a drag on the handle
 * moves it, and on release it settles open or closed, whichever is nearer. Its size along its axis
 * is the handle's plus the shown part of the content.
 *
 * Its listener hears of each move: the offset (-10001 once settled closed, -10002 once settled
 * open, else the shown part of the content in pixels), whether it has settled, and the size of the
 * closed drawer, which always covers the parent.
 */
public class SlidingDrawer extends ViewGroup {

    public interface OnDrawerSizeChangedListener {
        void onDrawerSizeChanged(int offset, boolean settled, int closedSize);
    }

    public static final int OFFSET_CLOSED = -10001;
    public static final int OFFSET_OPENED = -10002;

    private static final int STATE_MOVING = 0;
    private static final int STATE_CLOSED = 1;
    private static final int STATE_OPEN = 2;

    /** app:fromEdge values */
    private static final int EDGE_LEFT = 1;
    private static final int EDGE_RIGHT = 2;
    private static final int EDGE_TOP = 3;

    private static final int ANIMATION_MS = 250;

    private final int mHandleId;
    private final int mContentId;
    private final int mEdge;
    private final int mTouchSlop;
    private View mHandle;
    private View mContent;
    private float mClosedRatio;
    private int mState = STATE_CLOSED;
    /** The shown part of the content, in pixels. */
    private int mShown;
    private OnDrawerSizeChangedListener mListener;
    private ValueAnimator mAnimator;
    private boolean mTracking;
    private float mTouchStart;
    private int mShownAtTouch;

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingDrawer);
        mHandleId = a.getResourceId(R.styleable.SlidingDrawer_handle, 0);
        mContentId = a.getResourceId(R.styleable.SlidingDrawer_content, 0);
        mEdge = a.getInt(R.styleable.SlidingDrawer_fromEdge, 0);
        a.recycle();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHandle = findViewById(mHandleId);
        mContent = findViewById(mContentId);
        mHandle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateTo(mState == STATE_OPEN ? STATE_CLOSED : STATE_OPEN);
            }
        });
    }

    public void setOnDrawerSizeChangedListener(OnDrawerSizeChangedListener listener) {
        mListener = listener;
    }

    /**
     * @param ratio the part of the content (0 to 1) that the closed drawer shows
     */
    public void setClosedRatio(float ratio) {
        mClosedRatio = ratio;
        requestLayout();
    }

    public boolean isFullyClosed() {
        return mState == STATE_CLOSED;
    }

    public boolean isFullyOpened() {
        return mState == STATE_OPEN;
    }

    public void animateOpenDrawer() {
        animateTo(STATE_OPEN);
    }

    public void animateCloseDrawer() {
        animateTo(STATE_CLOSED);
    }

    private boolean isVertical() {
        return mEdge != EDGE_LEFT && mEdge != EDGE_RIGHT;
    }

    private int sizeOf(View view) {
        return isVertical() ? view.getMeasuredHeight() : view.getMeasuredWidth();
    }

    private int shownWhen(int state) {
        return state == STATE_OPEN ? sizeOf(mContent) : Math.round(sizeOf(mContent) * mClosedRatio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);
        measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
        if (mState != STATE_MOVING) {
            mShown = shownWhen(mState);
        }
        int along = sizeOf(mHandle) + mShown;
        if (isVertical()) {
            int across = Math.max(mHandle.getMeasuredWidth(), mContent.getMeasuredWidth());
            setMeasuredDimension(resolveSize(across, widthMeasureSpec), along);
        } else {
            int across = Math.max(mHandle.getMeasuredHeight(), mContent.getMeasuredHeight());
            setMeasuredDimension(along, resolveSize(across, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // From the bottom or right the handle leads and the content follows; from the top or left
        // the content comes first, its hidden part outside the drawer.
        if (mEdge == EDGE_TOP || mEdge == EDGE_LEFT) {
            place(mContent, mShown - sizeOf(mContent));
            place(mHandle, mShown);
        } else {
            place(mHandle, 0);
            place(mContent, sizeOf(mHandle));
        }
    }

    private void place(View child, int position) {
        if (isVertical()) {
            child.layout(0, position, child.getMeasuredWidth(), position + child.getMeasuredHeight());
        } else {
            child.layout(position, 0, position + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        report();
    }

    private void report() {
        if (mListener != null) {
            int offset = mState == STATE_CLOSED ? OFFSET_CLOSED : mState == STATE_OPEN ? OFFSET_OPENED : mShown;
            mListener.onDrawerSizeChanged(offset, mState != STATE_MOVING, sizeOf(mHandle) + shownWhen(STATE_CLOSED));
        }
    }

    private void moveTo(int shown) {
        mState = STATE_MOVING;
        mShown = Math.max(shownWhen(STATE_CLOSED), Math.min(shownWhen(STATE_OPEN), shown));
        requestLayout();
        report();
    }

    private void settle(int state) {
        mState = state;
        mShown = shownWhen(state);
        requestLayout();
        report();
    }

    private void stopAnimation() {
        // Cleared first: cancelling calls onAnimationEnd, which must not settle then.
        ValueAnimator animator = mAnimator;
        mAnimator = null;
        if (animator != null) {
            animator.cancel();
        }
    }

    private void animateTo(final int state) {
        stopAnimation();
        mAnimator = ValueAnimator.ofInt(mShown, shownWhen(state));
        mAnimator.setDuration(ANIMATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (animation == mAnimator) {
                    moveTo((Integer) animation.getAnimatedValue());
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation == mAnimator) {
                    mAnimator = null;
                    settle(state);
                }
            }
        });
        mAnimator.start();
    }

    /** Along the drawer's axis, on the screen: the drawer itself moves while it is dragged. */
    private float along(MotionEvent event) {
        return isVertical() ? event.getRawY() : event.getRawX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mTracking = event.getX() >= mHandle.getLeft() && event.getX() < mHandle.getRight()
                    && event.getY() >= mHandle.getTop() && event.getY() < mHandle.getBottom();
            mTouchStart = along(event);
            mShownAtTouch = mShown;
            break;
        case MotionEvent.ACTION_MOVE:
            // A drag on the handle is taken from it, which cancels its click.
            return mTracking && Math.abs(along(event) - mTouchStart) > mTouchSlop;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTracking) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            stopAnimation();
            float moved = along(event) - mTouchStart;
            // Towards the edge it comes from, the drawer closes.
            moveTo(mShownAtTouch + Math.round(mEdge == EDGE_TOP || mEdge == EDGE_LEFT ? moved : -moved));
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mTracking = false;
            int closed = shownWhen(STATE_CLOSED);
            animateTo(mShown - closed > (shownWhen(STATE_OPEN) - closed) / 2 ? STATE_OPEN : STATE_CLOSED);
            break;
        }
        return true;
    }
}
