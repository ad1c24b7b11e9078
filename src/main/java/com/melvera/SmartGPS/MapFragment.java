/*
 * Hosts the engine's map view inside a fragment and connects it to the app: onCreateView builds
 * the viewport, the MapController and the overlay layer, and onEngineReady must follow before the
 * map has data. Render callbacks from the GL thread are posted to the main thread's Handler, where
 * overlay views pinned to geographic positions are moved to follow the map. The camera mode drives
 * the center-me button, which is shown only while the camera is away from its default mode and
 * restores that mode on click. Map presses go to the host activity when it implements
 * MapInteractionListener, but only between onResume and onSaveInstanceState.
 */
package com.melvera.SmartGPS;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.GPSLocationListener;
import com.quanotra.SmartEco.InteractivityMediator.InteractivityMediator;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraController;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraModeChangeListener;
import com.quanotra.SmartEco.UI.Viewport.Map.ExploreTimerListener;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapInteractionListener;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.VehicleLocationProvider;

import java.util.HashMap;
import java.util.Map;

final public class MapFragment extends Fragment {

	private View mMapView;
	private ViewportView mViewportView;
	private MapController mMapController;
	private RelativeLayout mOverlayLayout;
	private View mClickCatcherView;
	private DayModeController mDayModeController;
	/**
	 * Value from getMapControllerState captured in onPause and written to the saved state as
	 * "mapsize".
	 */
	private float mMapSize;
	/**
	 * Created on the thread that constructs the fragment, normally the main thread, so posted
	 * runnables run where views may be touched.
	 */
	private Handler mHandler = new Handler();
	private boolean mShowActiveRoute;
	private boolean mShowCenterMe;
	private boolean mEnableExploreTimer;
	private boolean mShowZoom;
	/**
	 * When false, onResume and onPause leave the viewport's own pause and resume alone.
	 */
	private boolean mResumeViewport = true;
	/**
	 * True until onResume; updateOverlayViews does nothing while set.
	 */
	private boolean mPaused = true;
	private ImageView mCenterMeBtn;
	/**
	 * Last margins given to setMapPaddings; onCreateView reapplies them once the center-me button
	 * is found.
	 */
	private int mCenterMeLeftMargin;
	private int mCenterMeBottomMargin;

	@Override
	public void onInflate(Activity activity, AttributeSet attrs,
			Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		// Flags keep their false defaults when the fragment is created without layout attributes.
		if (attrs != null) {
			final TypedArray a = activity.obtainStyledAttributes(attrs,
					R.styleable.MapFragment);
			try {
				// Attributes are read by index into the MapFragment styleable: route display,
				// center-me button and explore timer.
				mShowActiveRoute = a.getBoolean(0, false);
				mShowCenterMe = a.getBoolean(1, false);
				mEnableExploreTimer = a.getBoolean(2, false);
			} finally {
				// Recycled in finally so the TypedArray is returned even if a read throws.
				a.recycle();
			}
		}
	}

	/**
	 * Needs mMapController, so it may only be called after onCreateView has run
	 * createMapController.
	 */
	public void onEngineReady(Engine engine,
			GPSLocationListener gpsLocationListener) {
		Assert.assertNotNull(engine);
		Assert.assertNotNull(gpsLocationListener);
		mMapController.setEngine(engine);
		mMapController.setVehicleLocationProvider(new VehicleLocationProvider(
				engine.getLocationProvider(), gpsLocationListener));
		mMapController.setPOIIconVisibilityProvider(new PoiVisibilityProvider(
				PreferenceManager
				.getDefaultSharedPreferences(getActivity()),
				((MainApplication)getActivity().getApplication()).getPoiTypeManager()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mMapView = inflater.inflate(R.layout.fragment_view_map, container,
				false);
		mViewportView = (ViewportView) mMapView.findViewById(R.id.viewportView);
		mOverlayLayout = (RelativeLayout) mMapView
				.findViewById(R.id.overlayLayout);
		mClickCatcherView = mMapView.findViewById(R.id.clickCatcherView);
		final InteractivityMediator interactivityMediator = InteractivityMediator
				.getInstance();
		// Lets the viewport attach itself to and detach from the shared mediator's frame rendering
		// when it resumes or pauses.
		final ViewportView.FrameScheduler frameScheduler = new ViewportView.FrameScheduler() {
			@Override
			public void resume() {
				interactivityMediator.setFrameRenderer(mViewportView);
			}

			@Override
			public void pause() {
				interactivityMediator.removeFrameRenderer(mViewportView);
			}
		};
		final ViewportView.GestureStatusListener gestureStatusListener = new ViewportView.GestureStatusListener() {

			@Override
			public void onGestureBegin() {
				interactivityMediator.startUserInteraction();
			}

			@Override
			public void onGestureEnd() {
				// Interaction is reported as ended with a 2000 ms argument to the mediator rather
				// than ending at once.
				interactivityMediator
						.endUserInteraction(2000L);
			}
		};
		final ViewportViewRenderer.RenderEventListener renderEventListener = new ViewportViewRenderer.RenderEventListener() {

			private Object mUpdateOverlaysLock = new Object();
			// Set false when the render thread stops; the next posted frame callback only sets it
			// back to true and skips the overlay update.
			private boolean mUpdateOverlays = true;

			@Override
			public void onRenderThreadStarted() {
				interactivityMediator.registerGLThread(mViewportView);
			}

			@Override
			public void onFrameDrawCompleted() {
				interactivityMediator.notifyFrameDrawComplete(mViewportView);
				// Called on the render thread, so the overlay update is posted to the Handler to
				// run on the Handler's thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mUpdateOverlaysLock) {
							if (!mUpdateOverlays)
								mUpdateOverlays = true;
							else
								updateOverlayViews();
						}
					}
				});
			}

			@Override
			public void onRenderThreadStopped() {
				synchronized (mUpdateOverlaysLock) {
					mUpdateOverlays = false;
					// Under the same lock, dropping pending posts stops any queued overlay update
					// from running after the render thread has gone.
					mHandler.removeCallbacksAndMessages(null);
				}
				interactivityMediator.deregisterGLThread(mViewportView);
			}
		};
		mViewportView.setup(frameScheduler, gestureStatusListener,
				renderEventListener);
		// Must run before setClient and the listener setup below, since they all use
		// mMapController.
		createMapController(savedInstanceState);
		// The runnable releases the controller, so the viewport decides when the map controller is
		// released.
		mViewportView.setClient(mMapController, new Runnable() {
			@Override
			public void run() {
				mMapController.release();
			}
		});
		mMapController.setCameraModeChangeListener(mCameraModeChangeListener);
		// Called once by hand so the center-me button starts in the right state before any mode
		// change arrives.
		mCameraModeChangeListener.onCameraModeChange(mMapController.getCamera()
				.getMode());
		if (mShowCenterMe) {
			mCenterMeBtn = (ImageView) mMapView.findViewById(R.id.centerMeBtn);
			// Applies the stored margins now that mCenterMeBtn exists, so they reach both the
			// button and the controller's padding.
			setMapPaddings(mCenterMeLeftMargin, 0, 0, mCenterMeBottomMargin);
			mCenterMeBtn.setOnClickListener(mCenterMeOnClickListener);
		}
		if (mShowZoom) {
			showZoomButtons();
		}
		return mMapView;
	}
	
	/**
	 * Makes the zoom layout visible and wires plus and minus to zoom in and out; needs mMapView,
	 * so it only works once onCreateView has run.
	 */
	private void showZoomButtons() {
		final View zoomLayout = mMapView.findViewById(R.id.zoomButtonsLayout);
		zoomLayout.setVisibility(View.VISIBLE);
		final ImageButton plusBtn = (ImageButton)zoomLayout.findViewById(R.id.zoomPlusBtn);
		plusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mMapController != null) {
					mMapController.zoom(true);
				}
			}
		});
		final ImageButton minusBtn = (ImageButton)zoomLayout.findViewById(R.id.zoomMinusBtn);
		minusBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mMapController != null) {
					mMapController.zoom(false);
				}
			}
		});
	}

	private void createMapController(Bundle savedInstanceState) {
		final DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		// map scale is capped at 2
		final float scale = metrics.density > 2 ? 2 : metrics.density;

		final String themesPath = MainEngineServiceParams
				.getEngineFilesPath(getActivity())
				+ "/resources/Jupiter/ColourSchemes/";

		final ExploreTimerListener exploreTimerListener = new ExploreTimerListener() {

			@Override
			public void onExploreTimer() {
				// The timer only returns the camera to follow mode when the explore-timer
				// attribute was set in the layout.
				if (mEnableExploreTimer) {
					// stop exploring and switch to follow mode
					mMapController.getCamera().follow();
				}
			}
		};

		mMapController = new MapController(getActivity(), null,
				mMapInteractionListener, null, "vespucci", scale, null,
				mShowActiveRoute, exploreTimerListener, null, false,
				themesPath, savedInstanceState);
		Assert.assertNotNull(mMapController);
		// The day mode controller is built with the map controller because its listener pushes day
		// or night into it.
		mDayModeController = new DayModeController(getActivity(),
				mOnDayModeChanged);
	}

	@Override
	public void onDestroyView() {
		// Detaching the listener stops mode changes from reaching the cleared button after the
		// view is gone.
		mMapController.setCameraModeChangeListener(null);
		mCenterMeBtn = null;
		mMapView = null;
		mViewportView.destroy();
		mViewportView = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Guarded by the same flag as onPause so the viewport's resume and pause calls stay
		// paired.
		if (mResumeViewport)
			mViewportView.onResume();
		mDayModeController.onResume();
		// Restores the listener removed in onSaveInstanceState, so presses reach the activity
		// again.
		mMapController.setMapInteractionListener(mMapInteractionListener);
		mPaused = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putFloat("mapsize", mMapSize);
		super.onSaveInstanceState(outState);
		// After the state is saved, map presses are no longer passed on to the activity until the
		// fragment resumes.
		mMapController.setMapInteractionListener(null);
	}

	@Override
	public void onPause() {
		mPaused = true;
		mDayModeController.onPause();
		// Captured here so onSaveInstanceState, which may run after onPause, saves a current
		// value.
		mMapSize = mMapController.getMapControllerState();
		if (mResumeViewport)
			mViewportView.onPause();
		super.onPause();
	}

	public ViewportView getViewportView() {
		return mViewportView;
	}

	public MapController getMapController() {
		return mMapController;
	}

	/**
	 * Margins on the center-me button are remembered even before the button exists only through
	 * this method; the rect always goes to the controller, with right and top unused for the
	 * button.
	 */
	public void setMapPaddings(int left, int right, int top, int bottom) {
		if (mCenterMeBtn != null) {
			mCenterMeBottomMargin = bottom;
			mCenterMeLeftMargin = left;
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) (mCenterMeBtn
					.getLayoutParams());
			params.leftMargin = left;
			params.bottomMargin = bottom;
			mCenterMeBtn.setLayoutParams(params);
		}
		mMapController.setPadding(new Rect(left, top, right, bottom));
	}

	/**
	 * SHOW must come with a rectangle and every other mode with null; the rectangle is cloned so
	 * later changes by the caller don't move the default view.
	 */
	public void setDefaultCameraMode(CameraMode mode, GeographicRect rect) {
		Assert.assertNotNull(mode);
		mMapController.setDefaultCameraMode(mode);
		if (mode == CameraMode.SHOW) {
			Assert.assertNotNull(rect);
			mMapController.setDefaultCameraRect(rect.clone());
		} else {
			Assert.assertNull(rect);
			mMapController.setDefaultCameraRect(null);
		}
	}

	/**
	 * Moves the camera into whatever default mode setDefaultCameraMode stored; a mode with no case
	 * here leaves the camera as it is.
	 */
	public void resetCameraMode() {
		final CameraController camera = mMapController.getCamera();
		switch (mMapController.getDefaultCameraMode()) {
		case FOLLOW:
			camera.follow();
			break;
		case EXPLORE:
			camera.explore();
			break;
		case SHOW:
			camera.showRectangle(mMapController.getDefaultCameraRect());
			break;
		default:
			// do nothing
			break;
		}
	}

	/**
	 * Compares only modes, so a SHOW camera counts as default even if it shows a rectangle other
	 * than the default one.
	 */
	public boolean isDefaultCameraMode() {
		return mMapController.getCamera().getMode() == mMapController
				.getDefaultCameraMode();
	}

	/**
	 * Links an overlay view to a map coordinate: mOffset is added to the screen point, and mPoint
	 * holds the last screen point used so unchanged frames can be skipped.
	 */
	private static class ViewPosition {
		public final Pair<Float, Float> mOffset;
		public final GeographicCoord mPosition;
		public Pair<Float, Float> mPoint;

		public ViewPosition(GeographicCoord position,
				Pair<Float, Float> offset, Pair<Float, Float> point) {
			this.mOffset = offset;
			this.mPosition = position;
			this.mPoint = point;
		}
	}

	/**
	 * Keyed by the overlay view itself; adding the same view again replaces its stored position.
	 */
	private Map<View, ViewPosition> mOverlayViews = new HashMap<View, ViewPosition>();

	/**
	 * Forwards onDayModeChanged events to the map control client.
	 */
	private final DayModeController.OnDayModeChangedListener mOnDayModeChanged = new DayModeController.OnDayModeChangedListener() {
		@Override
		public void onDayModeChanged(boolean isDay) {
			if (mMapController != null) {
				mMapController.setDayMode(isDay);
				Logger.d(
						"MapFragment/OnDayModeChangedListener",
						"Changed into " + (isDay ? "day" : "night") + " mode.");
			}
		}
	};

	/**
	 * Forwards car icon, long press and press events to the host activity only if it implements
	 * MapInteractionListener; map icon presses are dropped.
	 */
	private final MapInteractionListener mMapInteractionListener = new MapInteractionListener() {
		@Override
		public void onCarIconPress() {
			Activity activity = getActivity();
			if (activity != null && activity instanceof MapInteractionListener)
				((MapInteractionListener) activity).onCarIconPress();
		}

		@Override
		public void onLongPress(float x, float y) {
			Activity activity = getActivity();
			if (activity != null && activity instanceof MapInteractionListener)
				((MapInteractionListener) activity).onLongPress(x, y);
		}

		@Override
		public void onMapIconPress(MapIcon mapIcon) {
		}

		@Override
		public void onPress(float x, float y) {
			Activity activity = getActivity();
			if (activity != null && activity instanceof MapInteractionListener)
				((MapInteractionListener) activity).onPress(x, y);
		}

	};

	private final CameraModeChangeListener mCameraModeChangeListener = new CameraModeChangeListener() {
		@Override
		public void onCameraModeChange(CameraMode mode) {
			// Nothing happens when the center-me button is not shown.
			if (mCenterMeBtn != null) {
				if (mode == mMapController.getDefaultCameraMode()) {
					mCenterMeBtn.setVisibility(View.INVISIBLE);
				} else
					mCenterMeBtn.setVisibility(View.VISIBLE);
				// Asks the parent to recompute the transparent region over the viewport after the
				// visibility change.
				mCenterMeBtn.getParent().requestTransparentRegion(mViewportView);
			}
		}
	};

	private final View.OnClickListener mCenterMeOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			resetCameraMode();
		}
	};
	
	/**
	 * Adds a view on top of the map view. The view position will be
	 * recalculated on each frame. 
	 * @param view - the view to add. Should have layout parameters correctly specified.
	 * 
	 * @return true if the view position would take it off the padded area, 
	 * false if it is left inside. NOTE: The view is added anyway, so take
	 * this outcome into consideration e.g. by animation to center, etc.
	 */
	public boolean addOverlayView(View view, GeographicCoord position, Pair<Float, Float> offset) {
		// Screen point of the coordinate at the current camera; the stored copy lets
		// updateOverlayViews skip frames where it has not moved.
		Pair<Float, Float> point = mMapController.getXYFromGeographicCoord(position);
		mOverlayViews.put(view, new ViewPosition(position, offset, point));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getLayoutParams());		
		// Left and top margins are the screen point plus offset, truncated to int; for example
		// point (120.7, 40.2) and offset (-10, -30) give margins 110 and 10.
		params.setMargins(point.first.intValue() + offset.first.intValue(), 
				point.second.intValue() + offset.second.intValue(), Integer.MIN_VALUE, Integer.MIN_VALUE);
		mOverlayLayout.addView(view, params);
		Rect padding = mMapController.getPadding();
		// Out of bounds if any edge passes the padded area; for example with left padding 16 a
		// left margin of 10 returns true.
		return (params.leftMargin < padding.left)
				|| (params.topMargin < padding.top)
				|| ((params.leftMargin + params.width) > (mOverlayLayout.getWidth() - padding.right))
				|| ((params.topMargin + params.height) > (mOverlayLayout.getHeight() - padding.bottom));
	}
	
	public void removeOverlayView(View view) {
		mOverlayLayout.removeView(view);
		mOverlayViews.remove(view);
	}
	
	public RelativeLayout getOverlayLayout() {
		return mOverlayLayout;
	}
	
	/**
	 * Runs on the Handler thread after each drawn frame; views whose screen point matches the
	 * stored one keep their layout, the others get new margins and store the new point.
	 */
	private void updateOverlayViews() {
		if (!mPaused) {
			for (Map.Entry<View, ViewPosition> entry : mOverlayViews.entrySet()) {
				Pair<Float, Float> point = mMapController.getXYFromGeographicCoord(entry.getValue().mPosition);
				if (point.equals(entry.getValue().mPoint))
					continue;
				View view = entry.getKey();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();		
				params.setMargins(point.first.intValue() + entry.getValue().mOffset.first.intValue(), 
						point.second.intValue() + entry.getValue().mOffset.second.intValue(), Integer.MIN_VALUE, Integer.MIN_VALUE);
				view.setLayoutParams(params);
				entry.getValue().mPoint = point;
			}
		}
	}

	/**
	 * Must be set before onResume or onPause to affect whether they pass through to the viewport.
	 */
	public void setResumeViewport(boolean resumePause) {
		mResumeViewport = resumePause;
	}
	
	/**
	 * Passing null makes the catcher unclickable and invisible so touches reach the map; a
	 * listener shows it over the map to take clicks.
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		mClickCatcherView.setOnClickListener(onClickListener);
		if (onClickListener == null) {
			mClickCatcherView.setClickable(false);
			mClickCatcherView.setVisibility(View.INVISIBLE);
		} else
			mClickCatcherView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Needs mMapView, so it only works once onCreateView has run; the flag also makes a later
	 * onCreateView show the buttons.
	 */
	public void enableZoomButtons(boolean visible) {
		mShowZoom = visible;
		if (mShowZoom) {
			showZoomButtons();
		} else {
			mMapView.findViewById(R.id.zoomButtonsLayout).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both arguments are RelativeLayout rule verbs added to a copy of the zoom layout's current
	 * margins.
	 */
	public void setAlignZoomButtons(int horizontal, int vertical) {
		final View zoomLayout = mMapView.findViewById(R.id.zoomButtonsLayout);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) zoomLayout.getLayoutParams());
		layoutParams.addRule(horizontal);
		layoutParams.addRule(vertical);
		zoomLayout.setLayoutParams(layoutParams);
	} 
}
