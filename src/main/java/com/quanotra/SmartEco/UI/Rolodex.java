/*
 * A paged AdapterView that shows one adapter item at a time and changes items like a split-flap
 * card. Changes either scale flap drawables over clipped halves of the views or rotate two
 * bitmap-backed halves. Public flip and roll calls resolve a target through calculateIndex. A flip
 * goes straight to flipView. A roll goes through the scheduler to doAnimateView, which creates
 * mNextView and starts AnimHelper. AnimHelper's progress drives dispatchDraw until AnimListener
 * calls endRoll, which promotes mNextView to mCurrentView and notifies listeners. Touch events run
 * a REST/CLICK/SCROLL state machine that triggers user rolls, and DataObserver resets mPageIndex
 * when adapter changes lose the shown item.
 */
package com.quanotra.SmartEco.UI;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quanotra.SmartEco.R;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;

public final class Rolodex extends AdapterView<Adapter> {

	// Fields
	private final static RolodexRollScheduler	STANDARD_SCHEDULER = new RolodexRollScheduler();
	private final static String 				TAG				   = "Rolodex";
	/**
	 * Returned by the touch handlers to mean the event is neither intercepted nor consumed.
	 */
	private final static boolean				NO_UPDATES_OR_DRAW = false;
	/**
	 * Page index meaning the empty view is shown; no check compares it with -1, so it passes where
	 * calculateIndex results are tested against -1.
	 */
	public  final static int 					EmptyPageIndex 	   = -2;
	/**
	 * Also the value calculateIndex returns for "no valid target", so callers treat both cases
	 * alike.
	 */
	public  final static int 					UnknownPageIndex   = -1;

	// Members
	private final DataObserver 				mObserver 			= new DataObserver();
	/**
	 * Used only as a timer: started on this view, it pushes its interpolated progress into
	 * mAnimationTime and never moves the view.
	 */
	private final AnimHelper   				mAnimationHelper 	= new AnimHelper();
	private boolean			   				mInfinite 			= true;
	private boolean			   				mInteractive 		= true;
	private Adapter            				mAdapter;
	/**
	 * Adapter position of the shown page; once a roll starts it already holds the target position.
	 */
	private int                				mPageIndex 			= UnknownPageIndex;
	/**
	 * Adapter id of mPageIndex, compared by DataObserver to detect that the shown item moved or
	 * vanished.
	 */
	private long               				mCurrentItemId;
	/**
	 * Last removed view, offered to the adapter as convertView unless it is the empty view;
	 * createView clears it once a new view exists.
	 */
	private View               				mPreviousView;
	private View               				mCurrentView;
	/**
	 * Target view while a roll runs; endRoll sets it back to null.
	 */
	private View               				mNextView;
	private View               				mEmptyView;
	private boolean            				mRolling;
	/**
	 * Interpolated progress from 0 to 1; below 0.5 the current view folds away, from 0.5 the next
	 * view unfolds.
	 */
	private float              				mAnimationTime;
	private boolean            				mInitiatedByUser;
	private TouchState		   				mTouchState 		= TouchState.REST;
	private float              				mTouchStartY;
	private boolean            				mIsStretchy 		= false;
	private boolean            				mForward 			= true;
	private String             				mName 				= "";
	/**
	 * Both rects are reused for every forwarded touch event rather than allocated per event.
	 */
	private final Rect         				mRolodexRect 		= new Rect();
	private final Rect         				mChildViewRect 		= new Rect();
	private RolodexRollScheduler			mScheduler          = STANDARD_SCHEDULER;
	/**
	 * Installed on ListView descendants so drags over a list still reach processTouchEvent.
	 */
	private final View.OnTouchListener 		mOnTouchListener	= new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Calculate offset of event
			Rolodex.this.getGlobalVisibleRect(mRolodexRect);
			// The offset between the two global rects converts child coordinates to Rolodex
			// coordinates, e.g. child top 300 and Rolodex top 200 turn an event at y 10 into y
			// 110.
			v.getGlobalVisibleRect(mChildViewRect);
			if (mInteractive) {
				processTouchEvent(event.getAction(),
								  event.getX() + (mChildViewRect.left-mRolodexRect.left), event.getY() + (mChildViewRect.top-mRolodexRect.top));
			}
			// Returning false leaves the ListView to handle its own event as usual.
			return false;
		}
	};

	// Members tuned by attributes
	private int                                                   mFixedWidth;
	private int                                                   mFixedHeight;
	private int                                                   mFlapWidth;
	private int                                                   mFlapHeight;
	/**
	 * Vertical drag in pixels, measured from the touch-down point, that triggers a user roll.
	 */
	private int                                                   mRollThreshold;
	/**
	 * Vertical drag in pixels that moves a press from CLICK into SCROLL.
	 */
	private int                                                   mScrollThreshold;
	private Drawable                                              mBackgroundDrawable;
	private Drawable                                              mDividerImage;
	private Drawable                                              mTopImage;
	private Drawable                                              mBottomImage;
	private ImageView                                             mTopShadowView;
	private ImageView                                             mBottomShadowView;
	private ImageView                                             mBottomHighlightView;
	private float                                                 mCameraDistance;

	// Members used for new animation method
	private boolean                                               mUseNewAnimation;
	private ArrayList<RolodexListener>                            mListeners;
	private LinearLayout                                          mRootAnimationLayout;
	private FrameLayout                                           mTopAnimationLayout;
	private FrameLayout                                           mBottomAnimationLayout;
	private ImageView                                             mTopFlipView;
	private ImageView                                             mBottomFlipView;
	private Bitmap                                                mBitmapCache;
	private Canvas                                                mBitmapCanvas;
	/**
	 * Tells the nested draw into mBitmapCanvas whether to render the current view (first half of
	 * the roll) or the next view.
	 */
	private boolean                                               mCacheCurrentView;

	// Methods
	public Rolodex (Context context)
	{
		// Create rolodex
		super(context, null);
	}

	public Rolodex (Context context, AttributeSet attrSet)
	{
		// Create rolodex
		this(context, attrSet, 0);
	}

	/**
	 * getDrawable(int) is deprecated on newer APIs, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public Rolodex (Context context, AttributeSet attrSet, int defStyle)
	{
		// Initialize parent
		super(context, attrSet, defStyle);

		// Initialise animation helper
		mAnimationHelper.setAnimationListener(new AnimListener());
		// Eases in and out, so the fold moves slowest near the start, the middle, and the end of
		// each half.
		mAnimationHelper.setInterpolator(new AccelerateDecelerateInterpolator());

		// Read attributes
		TypedArray attributes = context.obtainStyledAttributes(attrSet, R.styleable.Rolodex, 0, defStyle);
		if (attributes != null)
		{
			try
			{
				for (int attrCount = 0; attrCount < attributes.getIndexCount(); attrCount++)
				{
					int attrId = attributes.getIndex(attrCount);
					if (attrId == R.styleable.Rolodex_eco_width)
					{
						mFixedWidth = attributes.getDimensionPixelSize(attrId, 0);
					}
					else if (attrId == R.styleable.Rolodex_eco_height)
					{
						mFixedHeight = attributes.getDimensionPixelSize(attrId, 0);
					}
					else if (attrId == R.styleable.Rolodex_eco_flapWidth)
					{
						mFlapWidth = attributes.getDimensionPixelSize(attrId, 0);
					}
					else if (attrId == R.styleable.Rolodex_eco_flapHeight)
					{
						mFlapHeight = attributes.getDimensionPixelSize(attrId, 0);
					}
					else if (attrId == R.styleable.Rolodex_eco_rollTime)
					{
						// rollTime is the roll duration in milliseconds.
						mAnimationHelper.setDuration(attributes.getInteger(attrId, -1));
					}
					else if (attrId == R.styleable.Rolodex_eco_rollThreshold)
					{
						mRollThreshold = attributes.getDimensionPixelOffset(attrId, 0);
					}
					else if (attrId == R.styleable.Rolodex_eco_scrollThreshold)
					{
						mScrollThreshold = attributes.getDimensionPixelOffset(attrId, 0);
					}
					else if (attrId == R.styleable.Rolodex_eco_backgroundImage)
					{
						mBackgroundDrawable = getResources().getDrawable(attributes.getResourceId(attrId, -1));
					}
					else if (attrId == R.styleable.Rolodex_eco_dividerImage)
					{
						mDividerImage = getResources().getDrawable(attributes.getResourceId(attrId, -1));
					}
					else if (attrId == R.styleable.Rolodex_eco_topImage)
					{
						mTopImage = getResources().getDrawable(attributes.getResourceId(attrId, -1));
					}
					else if (attrId == R.styleable.Rolodex_eco_bottomImage)
					{
						mBottomImage = getResources().getDrawable(attributes.getResourceId(attrId, -1));
					}
					else if (attrId == R.styleable.Rolodex_eco_topShadow)
					{
						mTopShadowView = new ImageView(context);
						mTopShadowView.setImageResource(attributes.getResourceId(attrId, -1));
					}
					else if (attrId == R.styleable.Rolodex_eco_bottomShadow)
					{
						mBottomShadowView = new ImageView(context);
						mBottomShadowView.setImageResource(attributes.getResourceId(attrId, -1));
					}
					else if (attrId == R.styleable.Rolodex_eco_bottomHighlight)
					{
						mBottomHighlightView = new ImageView(context);
						mBottomHighlightView.setImageResource(attributes.getResourceId(attrId, -1));
					}
					else if (attrId == R.styleable.Rolodex_eco_stretchy)
					{
						mIsStretchy = attributes.getBoolean(attrId, false);
					}
					else if (attrId == R.styleable.Rolodex_eco_infinite)
					{
						mInfinite = attributes.getBoolean(attrId, true);
					}
					else if (attrId == R.styleable.Rolodex_eco_cameraDistance) {
						mCameraDistance = (float)attributes.getDimensionPixelSize(attrId, 0);
					}
					else if (attrId == R.styleable.Rolodex_eco_useNewAnimation) {
						mUseNewAnimation = attributes.getBoolean(attrId, false);
					}
				}
			}
			finally
			{
				attributes.recycle();
			}
		}

		// Calculate sizes of background image and flip image (if not set explicitly )
		if (mFixedWidth == 0 || mFixedHeight == 0)
		{
			// With either size attribute missing or zero, both sizes come from the background
			// drawable, so eco_backgroundImage must be set in that case.
			mFixedWidth  = mBackgroundDrawable.getIntrinsicWidth();
			mFixedHeight = mBackgroundDrawable.getIntrinsicHeight();
		}

		if (mFlapWidth == 0 || mFlapHeight == 0)
		{
			// Likewise the flap size falls back to mTopImage, which must then be set.
			mFlapWidth  = mTopImage.getIntrinsicWidth();
			mFlapHeight = mTopImage.getIntrinsicHeight();
		}

		// Create a new animation layout
		mListeners = new ArrayList<RolodexListener>();
		// The rotation path uses View rotation, pivot and camera-distance APIs, which are not
		// available below HONEYCOMB_MR1, so it is forced off there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
			mUseNewAnimation = false;
		}

		// Default camera distance scaled by screen density
		if (mCameraDistance == 0.0f) {
			// Default camera distance scales with density, e.g. density 2.0 gives 12000.
			mCameraDistance = 6000.0f * getContext().getResources().getDisplayMetrics().density;
		}
		// Builds the overlay for the rotation path: a vertical layout split into two equal-weight
		// halves. The top half holds the top flip view and its shadow. The bottom half holds the
		// bottom shadow, flip view and highlight. The shadow and highlight views come only from
		// attributes, so those attributes are required here.
		if (mUseNewAnimation) {
			mRootAnimationLayout = new LinearLayout(context);
			mRootAnimationLayout.setOrientation(LinearLayout.VERTICAL);
			mRootAnimationLayout.setClipChildren(false);
			mTopAnimationLayout = new FrameLayout(context);
			mRootAnimationLayout.addView(mTopAnimationLayout,
					new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
			mBottomAnimationLayout = new FrameLayout(context);
			mRootAnimationLayout.addView(mBottomAnimationLayout,
					new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
			mTopFlipView = new ImageView(context);
			mTopFlipView.setVisibility(INVISIBLE);
			mTopFlipView.setScaleType(ImageView.ScaleType.MATRIX);
			mTopAnimationLayout.addView(mTopFlipView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mTopShadowView.setVisibility(INVISIBLE);
			mTopShadowView.setScaleType(ImageView.ScaleType.FIT_XY);
			mTopAnimationLayout.addView(mTopShadowView,
					new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mBottomShadowView.setVisibility(INVISIBLE);
			mBottomShadowView.setScaleType(ImageView.ScaleType.FIT_XY);
			mBottomAnimationLayout.addView(mBottomShadowView,
					new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mBottomFlipView = new ImageView(context);
			mBottomFlipView.setVisibility(INVISIBLE);
			mBottomFlipView.setScaleType(ImageView.ScaleType.MATRIX);
			mBottomAnimationLayout.addView(mBottomFlipView,
					new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mBottomHighlightView.setVisibility(INVISIBLE);
			mBottomHighlightView.setScaleType(ImageView.ScaleType.FIT_XY);
			mBottomAnimationLayout.addView(mBottomHighlightView,
					new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Added last, while attachView inserts adapter views at index 0, so the overlay stays
			// drawn above every page.
			addViewInLayout(mRootAnimationLayout, -1,
					new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Clipping is off so rotated halves may draw beyond their own and this view's bounds.
			setClipToPadding(false);
			setClipChildren(false);
		}
	}

	public void addListener(RolodexListener listener) {
		// Duplicate registrations are ignored, so each listener is called once per event.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(RolodexListener listener) {
		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}

	public boolean isInteractive() {
		return mInteractive;
	}

	public void setInteractive(boolean interactive) {
		mInteractive = interactive;
		// Resetting to REST discards any gesture in progress, so it cannot complete a tap or roll
		// afterwards.
		mTouchState = TouchState.REST;
	}

	public boolean isInfinite() {
		return mInfinite;
	}

	public void setInfinite(boolean infinite) {
		mInfinite = infinite;
	}

	/**
	 * Shifts the shown page after items were inserted or removed before it, or rebinds it when
	 * forced; only acts while a real page is shown. Out-of-range results are clamped, e.g. page 3
	 * with delta -5 gives 0, page 3 with delta 2 and count 4 gives 3, and count 0 gives
	 * EmptyPageIndex.
	 */
	public void adapterRenumbered(int indexDelta, boolean forceViewUpdate) {
		if ((mPageIndex != EmptyPageIndex) && (mPageIndex >= 0) && ((indexDelta != 0) || (forceViewUpdate))) {
			int newIndex = mPageIndex;
			if (indexDelta != 0) {
				newIndex += indexDelta;
				if (newIndex < 0) {
					newIndex = 0;
				}
				if (newIndex >= mAdapter.getCount()) {
					if (mAdapter.getCount() > 0) {
						newIndex = mAdapter.getCount() - 1;
					} else {
						newIndex = EmptyPageIndex;
					}
				}
			}
			// During a roll the target view is replaced, not the one being folded away.
			if (isRolling()) {
				removeViewInLayout(mNextView);
				mPreviousView = mNextView;
				mNextView = createView(newIndex);
			} else {
				removeViewInLayout(mCurrentView);
				mPreviousView = mCurrentView;
				mCurrentView = createView(newIndex);
				requestLayout();
				invalidate();
			}
			mPageIndex = newIndex;
			mCurrentItemId = getItemId(mPageIndex);
		}
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	protected void onVisibilityChanged (View changedView, int visibility) {

		// Remove any current motion
		if (visibility != VISIBLE) {
			// A hidden Rolodex jumps straight to the roll's end state instead of animating unseen.
			abortRolling();
		}
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	public View getSelectedView () {
		// A single shown page has no selection model, so selection calls are rejected.
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public void setSelection (int position) {
		throw new UnsupportedOperationException("Not supported");
	}

	/**
	 * Only the first non-null adapter triggers a flip to firstVisiblePage; replacing an adapter
	 * keeps the shown views but marks the page unknown. The observer is moved from the old adapter
	 * to the new one.
	 */
	public void setAdapter (Adapter adapter, int firstVisiblePage) {
		boolean initialize = (mAdapter == null) && (adapter != null);
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}

		// Set adapter
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}

		// Initialize with first page
		if (initialize && (firstVisiblePage >= 0)) {
			flip(firstVisiblePage);
		} else {
			mPageIndex = UnknownPageIndex;
		}
	}

	@Override
	public void setAdapter (Adapter adapter) {
		setAdapter(adapter, 0);
	}

	@Override
	public int getFirstVisiblePosition () {
		// Only one page is ever visible, so first and last visible position are the same.
		return (mPageIndex);
	}

	@Override
	public int getLastVisiblePosition () {
		return (mPageIndex);
	}

	public View getCurrentView() {
		// During a roll this is the target view, matching mPageIndex.
		return (isRolling() ? mNextView : mCurrentView);
	}

	/**
	 * Jumps without animation and without listener calls. A result of -1 (already shown or out of
	 * range) does nothing, while EmptyPageIndex passes and shows the empty view.
	 */
	public void flip (int targetIndex) {
		int newIndex = calculateIndex(targetIndex, false);
		if (newIndex != -1) {
			flipView(newIndex);
		}
	}

	/**
	 * Animates one step; does nothing at either end of a non-infinite list, or when the step wraps
	 * back to the same page, e.g. an infinite list of one item.
	 */
	public void roll (boolean rollForward) {
		int newIndex = calculateIndex(rollForward ? 1 : -1, true);
		if ((newIndex != mPageIndex) && (newIndex != -1)) {
			animateView(rollForward, newIndex, false);
		}
	}

	public void roll (boolean rollForward, int targetIndex) {
		int newIndex = calculateIndex(targetIndex, false);
		if (newIndex != mPageIndex) {
			// The animation needs a current view, so without one the page is flipped in instead.
			if (mCurrentView == null) {
				flip(newIndex);
			} else if (newIndex != -1) {
				animateView(rollForward, newIndex, false);
			}
		}
	}

	/**
	 * Marks the roll as user-initiated for listeners; the direction comes from the caller, not
	 * from the index.
	 */
	public void rollByUser (boolean rollForward, int targetIndex) {
		int newIndex = calculateIndex(targetIndex, false);
		if (newIndex != -1) {
			animateView(rollForward, newIndex, true);
		}
	}

	private void rollByUser (boolean rollForward) {
		int newIndex = calculateIndex(rollForward ? 1 : -1, true);
		if (newIndex != -1) {
			animateView(rollForward, newIndex, true);
		}
	}

	/**
	 * Absolute targets wrap when infinite, e.g. count 5 maps 7 to 2 and -1 to 4. Without wrapping,
	 * 7 falls out of range and gives -1. Offsets use only their sign. From page 4 of 5, a forward
	 * step wraps to 0 when infinite and gives -1 otherwise.
	 */
	private int calculateIndex (int indexValue, boolean isOffset) {
		int newIndex = UnknownPageIndex;

		// Check rolodex
		if (!hasData()) {
			// With no data the result is the empty page if an empty view exists, else no page.
			newIndex = ((mEmptyView != null) ? EmptyPageIndex : UnknownPageIndex);

		} else {

			// Calculate absolute value of index if needed
			if (!isOffset) {
				newIndex = indexValue;
				if (mInfinite) {
					newIndex = newIndex % mAdapter.getCount();
					if (newIndex < 0) {
						newIndex = newIndex + mAdapter.getCount();
					}
				}
				// Already showing the requested page
				if ((mPageIndex != UnknownPageIndex) && (mPageIndex == newIndex)) {
					return (UnknownPageIndex);
				}

			} else {
				if ((mPageIndex == UnknownPageIndex) || (mPageIndex == EmptyPageIndex)) {
					// With no known page, or from the empty page, a forward step starts at the
					// first item and a backward step at the last.
					newIndex = ((indexValue >= 0) ? 0 : (mAdapter.getCount() - 1));
				
				} else {
					newIndex = mPageIndex + (indexValue >= 0 ? 1 : -1);
					if (mInfinite) {
						if (newIndex < 0) {
							newIndex = mAdapter.getCount() - 1;
						} else if (newIndex > (mAdapter.getCount() - 1)) {
							newIndex = 0;
						}
					}
				}
			}

			// Check if index is within bounds
			if ((newIndex < 0) || (newIndex >= mAdapter.getCount())) {
				newIndex = -1;
			}
		}
		return (newIndex);
	}

	private boolean hasData () {
		return ((mAdapter != null) && (!mAdapter.isEmpty()));
	}

	private boolean isRolling () {
		return (mRolling);
	}

	/**
	 * Cancelling can report the animation's end through its listener, so the listener is detached
	 * first. Otherwise endRoll would also run from AnimListener, and it is called exactly once
	 * below.
	 */
	private void abortRolling () {
		// Is any roll ongoing?
		if (mRolling) {
			// Clear listener, cancel and reset animation helper and reassign listener
			mAnimationHelper.setAnimationListener(null);
			mAnimationHelper.cancel();
			mAnimationHelper.reset();
			mAnimationHelper.setAnimationListener(new AnimListener());

			// Manually signal event
			if (mRolling) {
				endRoll();
			}
		}
	}

	/**
	 * EmptyPageIndex yields mEmptyView, which may be null. Otherwise the removed view is recycled
	 * unless it was the empty view, since the adapter must not rebind that.
	 */
	private View createView (int viewIndex) {
		// Request new view
		View view = (viewIndex != EmptyPageIndex) ?
						mAdapter.getView(viewIndex, (mPreviousView != mEmptyView) ? mPreviousView : null, Rolodex.this) :
						mEmptyView;

		// Pre-initialize view
		if (view != null) {
			mPreviousView = null;
			attachView(view);
			view.setVisibility(VISIBLE);
		}

		return (view);
	}

	/**
	 * Adds at index 0 so pages sit beneath the animation overlay. addViewInLayout skips an
	 * immediate layout request; callers request layout themselves. A view that is already a child
	 * is not added twice.
	 */
	private void attachView (View view) {
		// Get layout parameters of view or create new layout parameters
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null)
		{
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}

		// Set invisible and insert in view hierarchy
		view.setVisibility(INVISIBLE);
		if (view.getParent() != this) {
			addViewInLayout(view, 0, lp);
			doListViewWorkaround(view);
		}
	}

	private long getItemId(int index) {
		// Tests mPageIndex rather than index; every caller passes mPageIndex, so empty or unknown
		// pages get id 0.
		return((mPageIndex != EmptyPageIndex) && (mPageIndex != UnknownPageIndex) ? mAdapter.getItemId(index) : 0);
	}

	/**
	 * Walks the view tree recursively and hooks every ListView found at attach time; descendants
	 * added later are not hooked.
	 */
	private void doListViewWorkaround (View view) {
		// Patch view
		if (view instanceof ListView) {
			view.setOnTouchListener(mOnTouchListener);
		}

		// Are we a layout-container?
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int childIndex = 0; childIndex < vg.getChildCount(); childIndex++) {
				View childView = vg.getChildAt(childIndex);
				doListViewWorkaround(childView);
			}
		}
	}

	/**
	 * Leaves mCurrentView pointing at the removed view; callers overwrite it right after.
	 */
	private void removeCurrentView () {
		if (mCurrentView != null) {
			removeViewInLayout(mCurrentView);
			mPreviousView = mCurrentView;
			requestLayout();
		}
	}

	private void flipView (int newIndex) {
		// Abort any roll
		abortRolling();

		// Remove current view
		removeCurrentView();

		// Create new view
		mCurrentView = createView(newIndex);
		// A null view, e.g. an empty page without an empty view, leaves the page unknown.
		mPageIndex = ((mCurrentView != null) ? newIndex : UnknownPageIndex);
		mCurrentItemId = getItemId(mPageIndex);
		if (mCurrentView != null) {
			mCurrentView.setVisibility(VISIBLE);
		}

		// Invalidate
		requestLayout();
		invalidate();
	}

	private void endRoll () {
		// Remove current view
		if (mNextView != mCurrentView) {
			removeCurrentView();
		}

		// Done
		mRolling = false;
		mCurrentView = mNextView;
		mNextView = null;
		if (mCurrentView != null) {
			mCurrentView.setVisibility(VISIBLE);
		}

		// Invalidate
		requestLayout();
		invalidate();

		// Fire listeners
		for (RolodexListener listener : mListeners) {
			// mPageIndex was already set to the target when the roll started.
			listener.onRollCompleted(mPageIndex, mInitiatedByUser);
		}
	}

	/**
	 * The scheduler chooses between a full animation and an instant flip; the standard scheduler
	 * always answers RollNow.
	 */
	private void animateView (final boolean forward, int newIndex, final boolean rollByUser) {
		// Ask scheduler to determine what to do (immediate flip or animation)
		boolean notifyRollCompleted = false;

		RolodexRollScheduler.RollAction action = mScheduler.requestRoll(Rolodex.this, forward, newIndex,rollByUser);
		switch (action) {
			case RollNow : {
				// Notify scheduler once the roll has been started
				doAnimateView(forward, newIndex, rollByUser);
				mScheduler.notifyRollStartComplete();
				break;
			}
			// An instant flip still reports a start, with motion FLIP, and a completion, so
			// listeners see the same pair of events as for a roll.
			case FlipNow : {
				for (RolodexListener listener : mListeners) {
					listener.onRollStarted(mPageIndex, mInitiatedByUser, RolodexListener.RolodexMotion.FLIP);
				}
				flipView(newIndex);
				notifyRollCompleted = true;
				break;
			}
			default : {
				break;
			}
		}

		// Fire listeners after we have flipped
		if (notifyRollCompleted) {
			for (RolodexListener listener : mListeners) {
				listener.onRollCompleted(mPageIndex, mInitiatedByUser);
			}
		}
	}
	private void doAnimateView (final boolean forward, int newIndex, final boolean rollByUser) {
		// Abort any roll
		abortRolling();

		// Create new view
		if (mCurrentView == null) {
			Logger.e(TAG, "Trying to animate Rolodex while current view is null");
		}
		mForward = forward;
		mNextView = createView(newIndex);
		// The target index is published at roll start, so positions and listeners report the
		// target while the animation runs.
		mPageIndex = ((mNextView != null) ? newIndex : UnknownPageIndex);
		mCurrentItemId = getItemId(mPageIndex);
		// When no view could be created, nothing animates and the page stays unknown.
		if (mNextView != null)
		{
			// Set rolling
			mRolling = true;

			// Animate if needed
			mInitiatedByUser = rollByUser;
			for (RolodexListener listener : mListeners)
			{
				RolodexListener.RolodexMotion rollType = (forward ? RolodexListener.RolodexMotion.ROLL_UP : RolodexListener.RolodexMotion.ROLL_DOWN);
				listener.onRollStarted(mPageIndex, mInitiatedByUser, rollType);
			}
			// The framework advances this animation while drawing, and each step invalidates this
			// view, so dispatchDraw runs once per frame until the end listener fires.
			startAnimation(mAnimationHelper);

			// Invalidate
			requestLayout();
			invalidate();
		}
	}

	/**
	 * References to the old empty view are swapped for the new one. While a roll runs and the
	 * empty view is cleared, the current and next references are left untouched.
	 */
	@Override
	public void setEmptyView (View emptyView) {
		// Update empty view
		View prevEmptyView = mEmptyView;
		mEmptyView = emptyView;

		// Remove old empty view
		if (prevEmptyView != null) {
			removeViewInLayout(prevEmptyView);
		}

		// Insert new empty view
		if (mEmptyView != null) {
			attachView(mEmptyView);
		}

		// Update views
		if (mPreviousView == prevEmptyView)
		{
			mPreviousView = mEmptyView;
		}
		if (!isRolling() || (emptyView != null)) {
			if (mNextView == prevEmptyView)
			{
				mNextView = mEmptyView;
			}
			if (mCurrentView == prevEmptyView) {
				mCurrentView = mEmptyView;
				if (mCurrentView != null) {
					mCurrentView.setVisibility(VISIBLE);
				}
			}
		}

		// Invalidate
		requestLayout();
		invalidate();
	}

	@Override
	public View getEmptyView () {
		return (mEmptyView);
	}

	/**
	 * Without stretchy mode the given sizes are used as-is. In stretchy mode the view becomes
	 * square. One exact dimension sets the side, and a non-exact pair takes the smaller size, e.g.
	 * AT_MOST 400 by 300 gives 300 by 300. Zero with UNSPECIFIED width falls back to mFixedWidth.
	 * Both exact leaves the sizes unchanged.
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Determine whether dimension is determined by width or height
		if (mIsStretchy)
		{
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
			{
				if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
				{
					// Use given with for side
					width  = MeasureSpec.getSize(widthMeasureSpec);
					height = width;
				}
			}
			else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			{
				// Use given height for side
				width  = MeasureSpec.getSize(heightMeasureSpec);
				height = width;
			}
			else
			{
				// Use smallest of width and height and use UNSPECIFIED as fallback
				width  = (width < height ? width : height);
				height = width;
				if ((width == 0) && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED))
				{
					width  = resolveSize(mFixedWidth, widthMeasureSpec);
					height = width;
				}
			}
		}
		setMeasuredDimension(width, height);

		// Measure children
		measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		// Every child is laid out over the whole area at the origin, so pages and overlay overlap.
		for (int index = 0; index < getChildCount(); index++) {
			View view = getChildAt(index);
			if (view.getVisibility() != GONE) {
				view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			}
		}
	}

	/**
	 * Chooses which pages take part by visibility alone, then draws children normally; GONE pages
	 * are skipped by dispatchDraw.
	 */
	private void drawViews(Canvas canvas, boolean drawCurrentBottom, boolean drawNextTop) {
		if (mNextView == mCurrentView) {
			// Next is current == draw as normal
			mNextView.setVisibility(View.VISIBLE);
		} else {
			if (mNextView != null) {
				mNextView.setVisibility(drawNextTop ? View.VISIBLE : View.GONE);
			}
			if (mCurrentView != null) {
				mCurrentView.setVisibility(drawCurrentBottom ? View.VISIBLE : View.GONE);
			}
		}

		// Draw present children as normal (children are simply hidden away from view)
		super.dispatchDraw(canvas);
	}

	@Override
	protected void dispatchDraw (Canvas canvas) {
		// Draw order is background, then pages or animation, then the divider on top of
		// everything.
		if (getVisibility() == View.VISIBLE) {
			// Fill background of canvas
			Rect clip = new Rect(0, 0, getWidth(), getHeight());
			mBackgroundDrawable.setBounds(clip);
			mBackgroundDrawable.draw(canvas);

			// Hide animation layout overlays (will only become visible temporary during animation)
			if (mRootAnimationLayout != null) {
				// Overlay views are hidden every frame; drawRotateAnimation shows them again only
				// while a rotation roll is drawn.
				mTopFlipView.setVisibility(INVISIBLE);
				mBottomFlipView.setVisibility(INVISIBLE);
				mTopShadowView.setVisibility(INVISIBLE);
				mBottomShadowView.setVisibility(INVISIBLE);
				mBottomHighlightView.setVisibility(INVISIBLE);
			}
			if (!isRolling()) {
				// Draw all children as-is
				super.dispatchDraw(canvas);
			} else if (mUseNewAnimation) {
				drawRotateAnimation(canvas);
			} else {
				drawScaleAnimation(canvas);
			}

			// Draw divider image over children
			mDividerImage.setBounds(clip);
			mDividerImage.draw(canvas);
		}
	}

	/**
	 * Forward: the current view's top half and the next view's bottom half stay still. In the
	 * first half the current bottom half shrinks toward the middle, e.g. t 0.25 scales it to 0.5.
	 * In the second half the next top half grows back out, e.g. t 0.75 gives 0.5. Backward mirrors
	 * both halves.
	 */
	private void drawScaleAnimation(Canvas canvas) {
		// Determine what view is on top and what view is at bottom
		View topView = (mForward ? mCurrentView : mNextView);
		View bottomView = (mForward ? mNextView : mCurrentView);

		// Draw top view (always visible)
		long drawingTime = getDrawingTime();
		canvas.save();
		canvas.clipRect(0, 0, topView.getWidth(), topView.getHeight() / 2);
		drawChild(canvas, topView, drawingTime);
		canvas.restore();

		// Draw bottom view (always visible)
		canvas.save();
		canvas.clipRect(0, bottomView.getHeight() / 2, bottomView.getWidth(), bottomView.getHeight());
		drawChild(canvas, bottomView, drawingTime);
		canvas.restore();

		// Draw scaling drawable first half
		if ((mAnimationTime >= 0.0f) && (mAnimationTime < 0.5f)) {
			float scaleFactor = 2.0f * mAnimationTime;
			int pivotYDraw = mCurrentView.getHeight() / 2;
			Drawable drawable = (mForward ? mBottomImage : mTopImage);
			// Scale top/bottom half towards centre
			canvas.save();
			canvas.clipRect(0, mForward ? pivotYDraw : 0, mCurrentView.getWidth(), mForward ? mCurrentView.getHeight() : pivotYDraw);
			canvas.scale(1.0f, 1 - scaleFactor, 0, pivotYDraw);
			drawable.setBounds(new Rect(0, mForward ? pivotYDraw : 0, mCurrentView.getWidth(), mForward ? mCurrentView.getHeight() : pivotYDraw));
			// Each flap drawable is drawn under the view inside the same clip and scale, so it
			// backs the folding half.
			drawable.draw(canvas);
			drawChild(canvas, mCurrentView, drawingTime);
			canvas.restore();
		} else {
			float scaleFactor = 2.0f * (mAnimationTime - 0.5f);
			int pivotYDraw = mNextView.getHeight() / 2;
			Drawable drawable = (mForward ? mTopImage : mBottomImage);
			// Scale top/bottom half towards centre
			canvas.save();
			canvas.clipRect(0, mForward ? 0 : pivotYDraw, mNextView.getWidth(), mForward ? pivotYDraw : mNextView.getHeight());
			canvas.scale(1.0f, scaleFactor, 0, pivotYDraw);
			drawable.setBounds(new Rect(0, mForward ? 0 : pivotYDraw, mNextView.getWidth(), mForward ? pivotYDraw : mNextView.getHeight()));
			drawable.draw(canvas);
			drawChild(canvas, mNextView, drawingTime);
			canvas.restore();
		}
	}

	/**
	 * Drawing happens in two passes. This pass calls draw(mBitmapCanvas), which re-enters
	 * dispatchDraw with the bitmap canvas and renders only the folding page. Both flip views then
	 * show that bitmap as the top and bottom halves hinged at the middle.
	 */
	@TargetApi(12)
	private void drawRotateAnimation(Canvas canvas) {

		// Only render bitmap
		if (canvas == mBitmapCanvas) {

			// Only draw either top or bottom (depends on current animation phase)
			drawViews(canvas, mCacheCurrentView, !mCacheCurrentView);

		} else {

			// Update for rotation we need a buffer bitmap allowing us to start and stop rotation any time
			// We need to create it only once and use it for every animation
			if ((mBitmapCache == null) || (mBitmapCache.getWidth() != canvas.getWidth()) || (mBitmapCache.getHeight() != canvas.getHeight())) {
				// The buffer is reallocated only when the canvas size changes, not on every frame.
				mBitmapCache = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
				mBitmapCanvas = new Canvas(mBitmapCache);
			}

			// Determine what to draw top and what bottom first time we enter here (drawing into the bitmap)
			if ((mAnimationTime >= 0.0f) && (mAnimationTime < 0.5f)) {
				mCacheCurrentView = true;
				draw(mBitmapCanvas);
			} else {
				mCacheCurrentView = false;
				draw(mBitmapCanvas);
			}

			// Set image bitmap and make top half visible by default
			mTopFlipView.setImageBitmap(mBitmapCache);
			mTopFlipView.setVisibility(VISIBLE);
			mTopFlipView.setPivotX(mTopFlipView.getWidth() / 2);
			mTopFlipView.setPivotY(mTopFlipView.getHeight());
			mTopFlipView.setCameraDistance(mCameraDistance);

			// Set image bitmap and make bottom half visible by default
			mBottomFlipView.setImageBitmap(mBitmapCache);
			// A negative top padding shifts the unscaled bitmap up by one half, so the bottom flip
			// view shows the lower half of the same image.
			mBottomFlipView.setPadding(0, -mTopFlipView.getHeight(), 0, 0);
			mBottomFlipView.setVisibility(VISIBLE);
			mBottomFlipView.setPivotX(mBottomFlipView.getWidth() / 2);
			mBottomFlipView.setPivotY(0.0f);
			mBottomFlipView.setCameraDistance(mCameraDistance);

			// Also make highlighting available
			mBottomHighlightView.setPivotX(mBottomHighlightView.getWidth() / 2);
			mBottomHighlightView.setPivotY(0.0f);
			mBottomHighlightView.setCameraDistance(mCameraDistance);

			// Add shadow views for top and bottom half
			mTopShadowView.setPivotX(mTopShadowView.getWidth() / 2);
			mTopShadowView.setPivotY(mTopShadowView.getHeight());
			mTopShadowView.setCameraDistance(mCameraDistance);

			mBottomShadowView.setPivotX(mBottomShadowView.getWidth() / 2);
			mBottomShadowView.setPivotY(0.0f);

			mBottomShadowView.setVisibility(VISIBLE);
			if (mForward) {
				// The bottom shadow shrinks and fades with progress, e.g. forward at t 0.5: scale
				// about 0.707, alpha 0.25.
				mBottomShadowView.setScaleY((float) Math.cos(mAnimationTime * Math.PI / 2));
				mBottomShadowView.setAlpha((1.0f - mAnimationTime) * 0.5f);
			} else {
				mBottomShadowView.setScaleY((float) Math.sin(mAnimationTime * Math.PI / 2));
				mBottomShadowView.setAlpha(mAnimationTime * 0.5f);
			}

			// Front image
			if ((mAnimationTime >= 0.0f) && (mAnimationTime < 0.5f)) {
				if (mForward) {
					mTopFlipView.setRotationX(0.0f);
					mBottomFlipView.setRotationX(180.0f * mAnimationTime);
					mBottomHighlightView.setVisibility(VISIBLE);
					mBottomHighlightView.setRotationX(180.0f * mAnimationTime);
					mBottomHighlightView.setAlpha(2.0f * mAnimationTime);
					mBottomFlipView.bringToFront();
					mBottomHighlightView.bringToFront();
				} else {
					mTopFlipView.setRotationX(-180.0f * mAnimationTime);
					mBottomFlipView.setRotationX(0.0f);
					mTopShadowView.setVisibility(VISIBLE);
					mTopShadowView.setRotationX(-180.0f * mAnimationTime);
					mTopShadowView.setAlpha(2.0f * mAnimationTime);
					mBottomShadowView.bringToFront();
				}

				// Draw contents of views and render it
				drawViews(canvas, false, true);
			} else {
				if (mForward) {
					// Forward second half: the next top half drops from -90 degrees at t 0.5 back
					// to 0 at t 1, over the current page drawn beneath.
					mTopFlipView.setRotationX(180.0f * (mAnimationTime - 1.0f));
					mBottomFlipView.setRotationX(0.0f);
					mTopShadowView.setVisibility(VISIBLE);
					mTopShadowView.setRotationX(180.0f * (mAnimationTime - 1.0f));
					mTopShadowView.setAlpha(2.0f * (1.0f - mAnimationTime));
					mBottomShadowView.bringToFront();
				} else {
					mTopFlipView.setRotationX(0.0f);
					mBottomFlipView.setRotationX(180.0f * (1.0f - mAnimationTime));
					mBottomHighlightView.setVisibility(VISIBLE);
					mBottomHighlightView.setRotationX(180.0f * (1.0f - mAnimationTime));
					mBottomHighlightView.setAlpha(2.0f * (1.0f - mAnimationTime));
					mBottomFlipView.bringToFront();
					mBottomHighlightView.bringToFront();
				}

				// Draw contents of views and render it
				drawViews(canvas, true, false);
			}
		}
	}

	/**
	 * Watches every event on its way to the children without stealing it, so drags that start on a
	 * child can still roll the cards.
	 */
	@Override
	public boolean onInterceptTouchEvent (MotionEvent event) {
		if (mInteractive) {
			processTouchEvent(event.getAction(), event.getX(), event.getY());
		}

		return (NO_UPDATES_OR_DRAW);
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		if (!mInteractive) {
			return (NO_UPDATES_OR_DRAW);
		}
		processTouchEvent(event.getAction(), event.getX(), event.getY());
		// Consuming the event keeps later move and up events coming here.
		return (true);
	}

	/**
	 * A down press enters CLICK and an up in CLICK is a tap. A move beyond mScrollThreshold enters
	 * SCROLL, and in SCROLL a move beyond mRollThreshold rolls once. For example, with thresholds
	 * 10 and 50 and a down at y 200, a move to 185 scrolls and a move to 140 rolls forward. Upward
	 * drags roll forward. Ending the touch afterwards limits each gesture to one roll.
	 */
	private void processTouchEvent(int action, float x, float y) {
		// Process event type
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				for (RolodexListener listener : mListeners) {
					listener.onInteractionStarted();
				}
				startTouch(x, y);
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (mTouchState == TouchState.CLICK) {
					for (RolodexListener listener : mListeners) {
						listener.onTap(mPageIndex);
					}
				}
				endTouch();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Drop in to state scroll
				if (mTouchState == TouchState.CLICK) {
					tryStartScroll(x, y);
				}

				// Perform scrolling if possible
				if (mTouchState == TouchState.SCROLL) {
					if (Math.abs(y - mTouchStartY) > mRollThreshold) {
						rollByUser(y - mTouchStartY < 0);
						endTouch();
					}
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				endTouch();
				break;
			}
			// Any other action value, including multi-touch pointer actions, ends the gesture.
			default: {
				endTouch();
				break;
			}
		}
	}

	private void startTouch(float x, float y) {
		// Reset touch state
		mTouchStartY = y;
		mTouchState = TouchState.CLICK;
	}

	private void endTouch() {
		// Reset touch state
		mTouchState = TouchState.REST;
	}

	@Override
	public void setVisibility(int visibility) {
		// Reset touch state
		if (visibility != VISIBLE) {
			// Hiding the view always leaves the touch state at REST.
			mTouchState = TouchState.SCROLL;
			endTouch();
		}
		super.setVisibility(visibility);
	}

	/**
	 * Only vertical movement counts; x is ignored.
	 */
	private void tryStartScroll(float x, float y) {
		float deltaY = Math.abs(y - mTouchStartY);
		if (deltaY > mScrollThreshold) {
			mTouchState = TouchState.SCROLL;
		}
	}

	public void setName(String name) {
		// Not read by this class except through getName.
		mName = name;
	}

	public String getName() {
		return (mName);
	}

	// Inner classes
	private class DataObserver extends DataSetObserver {

		/**
		 * The shown view survives a data change only with stable ids and an unchanged id at
		 * mPageIndex. Otherwise the page is marked unknown. When it survives, the adapter rebinds
		 * it in place through convertView.
		 */
		@Override
		public void onChanged() {
			// Discard data when wanted
			if (!mAdapter.hasStableIds() || (mPageIndex == EmptyPageIndex) || (mPageIndex == UnknownPageIndex) || (mCurrentItemId != mAdapter.getItemId(mPageIndex))) {
				onInvalidated ();
			} else {
				// Update view if needed
				if ((mCurrentView != mEmptyView) && (mCurrentView != mAdapter.getView(mPageIndex, mCurrentView, Rolodex.this))) {
					// A different instance from getView is not swapped in; only a warning is
					// logged and the view redrawn.
					Logger.w(TAG, "Current view changed during update");
					invalidate();
				}
			}
		}

		@Override
		public void onInvalidated() {
			// The empty page is kept; any other page becomes unknown, so the next single step
			// starts from the first or last item. The attached views are left in place.
			if ((mPageIndex != EmptyPageIndex)) {
				mPageIndex = UnknownPageIndex;
			}
			invalidate();
		}
	}

	private class AnimListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart (Animation animation) {
		}

		@Override
		public void onAnimationEnd (Animation animation) {
			// Guards against an end arriving after abortRolling has already finished the roll.
			if (isRolling()) {
				endRoll();
			} else {
				Logger.w(TAG, "onAnimationEnd finished while there is no rolling being performed!!! Ignoring");
			}
		}

		@Override
		public void onAnimationRepeat (Animation animation) {
		}
	}

	private class AnimHelper extends Animation {

		@Override
		protected void applyTransformation (float interpolatedTime, Transformation t) {
			// Only progress is recorded; the Transformation stays untouched, so the view itself
			// never moves.
			mAnimationTime = interpolatedTime;

			// Request redraw
			invalidate();
		}
	}

	/**
	 * Default policy always animates. STANDARD_SCHEDULER is shared by all instances, and
	 * subclasses override requestRoll to switch to instant flips, then take over a Rolodex via
	 * registerRolodex.
	 */
	public static class RolodexRollScheduler {

		// Nested classes
		public enum RollAction {
			RollNow,
			FlipNow
		}

		// Methods
		protected RollAction requestRoll(Rolodex sender, boolean rollUp, int newPageIndex, boolean rollByUser) {
			return RollAction.RollNow;
		}

		/**
		 * Called only after an animated roll has started, not for instant flips.
		 */
		protected void notifyRollStartComplete() {
		}

		public void registerRolodex(Rolodex rolodex) {
			// The previous scheduler's deregister sets mScheduler to the standard scheduler before
			// this scheduler is assigned.
			rolodex.mScheduler.deregisterRolodex(rolodex);
			rolodex.mScheduler = this;
		}

		public void deregisterRolodex(Rolodex rolodex) {
			// Falls back to the shared standard scheduler unconditionally, regardless of which
			// scheduler is currently installed.
			rolodex.mScheduler = STANDARD_SCHEDULER;
		}
	}

	/**
	 * REST: no gesture. CLICK: pressed, not yet moved past the scroll threshold. SCROLL: dragging
	 * vertically.
	 */
	private enum TouchState {
		REST,
		CLICK,
		SCROLL
	}
}
