package com.melvera.SmartGPS;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.GuidanceUtility.TurnIconGroup;
import com.melvera.SmartGPS.Widget.GuidanceBar;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.State;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.mutable.MutableLong;

import java.util.HashSet;
import java.util.Set;

/**
 * Calls updates to the guidance bar depending on the guidance state.
 *
 */
public final class GuidanceController {

	/**
	 * Listener for when the guidance state changes.
	 */
	public interface GuidanceStateListener {
		/**
		 * Invoked when the guidance state changes.
		 * @param p_newState The new guidance state.
		 */
		void onGuidanceStateChanged(State p_newState);
	}

	/**
	 * A future turn is shown only if its time value is at most 25 more than the time value of the
	 * instruction before it. For example, 40 and 62 give 22, so the turn is shown; 40 and 70 give
	 * 30, so it is hidden.
	 */
	private static final long FUTUREINSTRUCTION_MAX_TIME = 25;

	/**
	 * Poll period in milliseconds for Handler.postDelayed, so the bar is refreshed about twice a
	 * second.
	 */
	private static final long TIMER_DURATION = 500L;

	private final GuidanceBar mGuidanceBar;
	private final Handler mHandler;
	private final ActiveGuidanceManager.GuidanceInfo mGuidanceInfo;
	private State mCurrentGuidanceState;
	private ActiveGuidanceListener mActiveGuidanceListener;

	private boolean mRouteChanged = false;
	/**
	 * A HashSet ignores duplicate listeners and notifies in no fixed order. Callbacks must not add
	 * or remove listeners while run() is iterating this set.
	 */
	private final Set<GuidanceStateListener> mGuidanceStateListeners = new HashSet<GuidanceStateListener>();
	private final Context mContext;


	/**
	 * Instantiates a new GuidanceController.
	 *
	 * @param p_guidanceBar Guidance bar which will show the guidance notifications.
	 */
	public GuidanceController(Context p_context, GuidanceBar p_guidanceBar) {
		this.mContext = p_context;
		mGuidanceBar = p_guidanceBar;
		// Bound to the main looper, so mUpdateTask and every bar update run on the UI thread.
		mHandler = new Handler(p_context.getMainLooper());
		mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
		// Listeners are notified only when the engine reports a state that differs from this one.
		// If the engine starts inactive, the first poll does not redraw the bar.
		mCurrentGuidanceState = State.STATE_INACTIVE;

		// This built-in listener draws the bar. It is removed only by destroy(), which clears the
		// whole set.
		addListener(new GuidanceStateListener()
		{
			@Override
			public void onGuidanceStateChanged(State p_newState)
			{
				switch (p_newState)
				{
					case STATE_BACK_ON_TRACK:
						mGuidanceBar.reset();
						updateGuidanceBar(com.melvera.SmartGPS.R.drawable.adp_global_launcher_icon, R.string.ID_ROUTE_BACKONTRACK);
						break;
					case STATE_CALCULATING:
						mGuidanceBar.reset();
						updateGuidanceBar(com.melvera.SmartGPS.R.drawable.adp_global_launcher_icon, R.string.ID_ROUTE_CALCULATING_ROUTE);
						break;
					case STATE_PAUSED:
						mGuidanceBar.reset();
						updateGuidanceBar(com.melvera.SmartGPS.R.drawable.adp_guidancecontroller_pause_icon, R.string.ID_NAVIGATION_ROUTE_PAUSED);
						break;
					case STATE_INACTIVE:
						mGuidanceBar.reset();
						updateGuidanceBar(com.melvera.SmartGPS.R.drawable.adp_global_launcher_icon, R.string.ID_APP_NAME);
						break;
					case STATE_LEFT_ROUTE:
						break;
					case STATE_LOCATION_UNKNOWN:
						// While a mySPIN connection is active, this state leaves the bar
						// unchanged.
						if (!MySpinServerSDK.sharedInstance().isConnected())
						{
							// If the GPS provider is enabled, the bar shows "no GPS"; otherwise it
							// shows "GPS disabled".
							boolean locProviderEnabled = Settings.Secure.isLocationProviderEnabled(mContext.getContentResolver(), LocationManager.GPS_PROVIDER);
							int textId = locProviderEnabled ? R.string.ID_ROUTE_NOGPS : R.string.ID_ROUTE_GPS_DISABLED;
							mGuidanceBar.reset();
							updateGuidanceBar(R.drawable.adp_guidancecontroller_nogps_icon, textId);
						}

						break;
					case STATE_NORMAL:
						// Cleared here so the next poll goes back to incremental updates instead
						// of a full redraw.
						mRouteChanged = false;
						// A next index of 0 is treated as 1, the same rule run() applies. For
						// example, 0 shows instruction 1 and sets the future index to 2.
						long nextInstructionIx = 0 == mGuidanceInfo.getNextInstructionIx() ? 1 : mGuidanceInfo.getNextInstructionIx();
						// run() compares the engine's next index with this value to decide between
						// advancing the bar and refreshing the distance only.
						mFutureInstructionIx = nextInstructionIx + 1;
						GuidanceInstruction nextInstruction = mGuidanceInfo.getInstruction(nextInstructionIx);
						try
						{
							mGuidanceBar.reset();
							mGuidanceBar.setText(GuidanceUtility.getInstructionString(mContext,nextInstruction));
							TurnIconGroup turnIconGroup = TurnIconGroup.LARGE;
							mGuidanceBar.updateInstruction(0, GuidanceUtility.getInstructionTurnIcon(nextInstruction, turnIconGroup),
									getDistanceString(nextInstructionIx, false));
						}
						finally
						{
							// Instructions from getInstruction are released after use, even when
							// drawing throws.
							nextInstruction.release();
						}
						addFutureTurns(nextInstructionIx, mGuidanceInfo.getInstructionCount());
						break;
					case STATE_DESTINATION_REACHED:
						break;
					case STATE_TRAFFIC_DETOUR:
						mGuidanceBar.reset();
						updateGuidanceBar(com.melvera.SmartGPS.R.drawable.adp_global_launcher_icon, R.string.ID_ROUTE_TRAFFICDETOUR);
						break;
					case STATE_UTURN_REQUIRED:
						mGuidanceBar.reset();
						updateGuidanceBar(com.melvera.SmartGPS.R.drawable.adp_guidanceutility_uturnleftbig_icon, R.string.ID_ROUTE_UTURN);
						break;
					case STATE_VIA_POINT_REACHED:
						break;
					default:
						mGuidanceBar.reset();
						updateGuidanceBar(com.melvera.SmartGPS.R.drawable.adp_global_launcher_icon, R.string.ID_APP_NAME);
						break;
				}
			}
		});
		// Starts the poll loop. Every path through run() posts it again until destroy() removes
		// it.
		mHandler.post(mUpdateTask);
	}

	/**
	 * Adds a GuidanceStateListener to the Set of listeners.
	 * @param p_listener To be added.
	 */
	public void addListener(final GuidanceStateListener p_listener) {
		mGuidanceStateListeners.add(p_listener);
	}

	/**
	 * Removes a GuidanceStateListener from the Set of listeners.
	 * @param p_listener To be removed.
	 */
	public void removeListener(final GuidanceStateListener p_listener) {
		mGuidanceStateListeners.remove(p_listener);
	}

	/**
	 * Call this method on application destroy.
	 */
	public void destroy() {
		// Stops the self-reposting poll before mGuidanceInfo is released, so no poll reads it
		// afterwards.
		mHandler.removeCallbacksAndMessages(null);
		mGuidanceStateListeners.clear();
		mGuidanceInfo.release();
		// The engine listener exists only if a poll found a guidance manager and a location
		// provider.
		if (mActiveGuidanceListener != null)
		{
			Engine engine = EngineManager.getEngineManager().getEngine();
			if (engine != null)
			{
				ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
				if (activeGuidanceManager != null)
				{
					activeGuidanceManager.removeListener(mActiveGuidanceListener);
				}
			}
			// Unregistered from the engine first, then its native adapter is destroyed.
			mActiveGuidanceListener.destroy();
			mActiveGuidanceListener = null;
		}
	}

	/**
	 * Show or hide the next future instruction.
	 *
	 * @param p_enable Whether the next future instruction will be shown or not.
	 */
	public void enableNextFutureInstruction(final boolean p_enable) {
		// Takes effect the next time future turns are added; the bar is not redrawn now.
		mShowNextFutureInstruction = p_enable;
	}



	// Update the main instruction's icon and text, and clear the distance text.
	private void updateGuidanceBar(int iconId, int textId) {
		mGuidanceBar.setIcon(iconId);
		mGuidanceBar.setText(textId);
		mGuidanceBar.setDistanceText(null);
	}

	// Timer to refresh guidance bar.
	private final Runnable mUpdateTask = new Runnable() {

		@Override
		public void run() {
			// The engine may not exist yet. Each branch below reschedules the poll so it keeps
			// retrying.
			if(EngineManager.getEngineManager() != null)
			{
				if(EngineManager.getEngineManager().getEngine() != null )
				{
					Engine engine = EngineManager.getEngineManager().getEngine();
					if (engine.getActiveGuidanceManager() != null && engine.getLocationProvider() != null)
					{
						ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();

							// Registered once, lazily, on the first poll that finds a guidance
							// manager.
							if (mActiveGuidanceListener == null)
							{
								mActiveGuidanceListener = new ActiveGuidanceListener();
								activeGuidanceManager.addListener(mActiveGuidanceListener);
							}

							try
							{

								activeGuidanceManager.getGuidanceInfo(mGuidanceInfo);
								// A route change while already in STATE_NORMAL notifies the
								// listeners again with the same state. This makes the built-in
								// listener redraw the whole bar and clear mRouteChanged.
								if (mCurrentGuidanceState != mGuidanceInfo.getState())
								{
									mCurrentGuidanceState = mGuidanceInfo.getState();
									for (GuidanceStateListener listener : mGuidanceStateListeners)
									{
										listener.onGuidanceStateChanged(mCurrentGuidanceState);
									}
								}
								else if (mCurrentGuidanceState == State.STATE_NORMAL)
								{
									if (mRouteChanged)
									{
										for (GuidanceStateListener listener : mGuidanceStateListeners)
										{
											listener.onGuidanceStateChanged(mCurrentGuidanceState);
										}
									}

									else
									{
										// ix of next instruction
										final long ix = mGuidanceInfo.getNextInstructionIx() == 0  ? 1 : mGuidanceInfo.getNextInstructionIx();
										// The engine has reached or passed the turn that was shown
										// first in the future slots. For example, with instruction
										// 4 shown the future index is 5: a next index of 5
										// advances the bar, while 4 only refreshes the distance.
										if (ix >= mFutureInstructionIx)
										{
											mFutureInstructionIx = ix + 1;
											instructionsUpdated(ix, mGuidanceInfo.getInstructionCount());
										}

										else
										{
											// only update the distance to instruction.
												mGuidanceBar.setDistanceText(getDistanceString(ix, false));

										}
									}
								}
							}
							finally
							{
								// The poll is rescheduled whether or not the update above throws.
								mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
							}
					}

					else
					{
						mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
					}
				}

				else
				{
					mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
				}
			}

			else
			{
				// EngineManager returned null, so the engine has not been created yet. Let's set the
				// timer and call ourselves back in a while.
				mHandler.postDelayed(mUpdateTask, TIMER_DURATION);
			}
		}
	};

	// Class to get notified about state change of the route.
	private class ActiveGuidanceListener implements IActiveGuidanceListener
	{

		/**
		 * Created on first request and cached, so the engine always gets the same adapter and
		 * destroy() can free it.
		 */
		private IActiveGuidanceListener.NativeAdapter mNativeAdapter;

		@Override
		public IActiveGuidanceListener.NativeAdapter getNativeAdapter() {
			if(mNativeAdapter == null)
			{
				mNativeAdapter = new NativeAdapter(this);
			}
			return mNativeAdapter;
		}

		@Override
		public void onActiveRouteChange() {
			// Only sets a flag. The redraw happens on the next poll on the main thread.
			activeRouteChanged();
		}

		@Override
		public void notifyCalculationFailure(RouteDirector p_RouteDirector,
				Routing.CalcType p_CalcType, Routing.CalcError p_CalcError) {
		}

		protected void destroy()
		{
			if (this.mNativeAdapter != null)
			{
				this.mNativeAdapter.destroy();
			}
		}
	}

	// Returns the distance to dest. instructions, in a human readable string that can then be
	// displayed (e.g. '31.5 mi' or '1.5 km).
	private String getDistanceString(final long p_instructionIx, final boolean p_forFuture)
	{
		final MutableLong timeToInstruction = new MutableLong();
		final MutableLong distanceToInstruction = new MutableLong();
		mGuidanceInfo.getTimeAndDistanceToInstruction(p_instructionIx, timeToInstruction, distanceToInstruction);
		long distance = distanceToInstruction.mValue;

		if (p_forFuture)
		{

			// For a future turn, the distance shown is the gap from the previous instruction. For
			// example, 1200 to instruction 5 minus 800 to instruction 4 gives 400.
			mGuidanceInfo.getTimeAndDistanceToInstruction(p_instructionIx - 1, timeToInstruction, distanceToInstruction);
			distance = distance - distanceToInstruction.mValue;
		}

        return GuidanceUtility.getDistanceText(distance) + ' ' + GuidanceUtility.getDistanceUnit(distance);
	}

	// Called when a guidance instruction is updated, it may be a new instruction too.
	// The current instruction will be displayed in the main bar with a big direction icon, and if possible, the two next
	// instructions will be displayed on the future turn slots.
	private void instructionsUpdated(long p_instructionIx, long p_instructionCount)
	{

		GuidanceInstruction nextInstruction = mGuidanceInfo.getInstruction(p_instructionIx);

		try
		{

			mGuidanceBar.setFutureInstructionText(GuidanceUtility.getInstructionString(mContext,nextInstruction));

			// With no future slot filled, the current instruction goes into slot 0. Otherwise the
			// bar advances its existing slots.
			if(!mGuidanceBar.hasFutureInstruction())
			{

				final TurnIconGroup turnIconGroup = TurnIconGroup.LARGE;

				// No future instruction is shown, so add the current instruction to the first slot.
				mGuidanceBar.addInstruction(0, GuidanceUtility.getInstructionTurnIcon(nextInstruction, turnIconGroup), getDistanceString(p_instructionIx, false));

			}

			else
			{
				mGuidanceBar.advance();
			}
			addFutureTurns(p_instructionIx, p_instructionCount);
		}

		finally
		{
			nextInstruction.release();
		}

	}

	// Add up to two future instructions considering their distances.
	private void addFutureTurns(long p_instructionIx, long p_instructionCount)
	{
		// look for the next turns
		if(p_instructionCount >= p_instructionIx + 2)
		{
			// if the first future-turn is accepted
			if( showFutureInstruction(p_instructionIx + 1))
			{
				// Slot 1 is only filled when the bar has no future instruction yet.
				if (!mGuidanceBar.hasFutureInstruction())
				{
					GuidanceInstruction futureInstruction = mGuidanceInfo.getInstruction(p_instructionIx + 1);
					try
					{
						mGuidanceBar.addInstruction(1, GuidanceUtility.getInstructionTurnIcon(futureInstruction, TurnIconGroup.LARGE),
								getDistanceString(p_instructionIx + 1, true));
					}
					finally
					{
						futureInstruction.release();
					}
				}

				// If there are 3 instructions in the guidance-info, then use the 3rd as the 2nd future-instructions item
				// (the future-turns) IF the user allows it and the third is accepted AND respects the duration rule.
				if(mShowNextFutureInstruction && p_instructionCount >= p_instructionIx + 3 && showFutureInstruction(p_instructionIx + 2))
				{
					// Starts as null so the finally block skips release if getInstruction throws.
					GuidanceInstruction nextFutureInstruction = null;
					try
					{
						nextFutureInstruction = mGuidanceInfo.getInstruction(p_instructionIx + 2);
						mGuidanceBar.addInstruction(2, GuidanceUtility.getInstructionTurnIcon(nextFutureInstruction, TurnIconGroup.LARGE), getDistanceString(p_instructionIx + 2, true));
					}
					finally
					{
						if(nextFutureInstruction !=null)
						{
							nextFutureInstruction.release();
						}
					}

				}
			}
		}
	}

	// filters the instructions whose start is too far away (measured in time to get there).
	private boolean showFutureInstruction(long p_instructionIx)
	{
		final MutableLong timeToInstruction = new MutableLong();
		final MutableLong distanceToInstruction = new MutableLong();
		// The time gap from the previous instruction to this one is compared with
		// FUTUREINSTRUCTION_MAX_TIME.
		mGuidanceInfo.getTimeAndDistanceToInstruction(p_instructionIx - 1, timeToInstruction, distanceToInstruction);
		long startTime = timeToInstruction.mValue;
		mGuidanceInfo.getTimeAndDistanceToInstruction(p_instructionIx, timeToInstruction, distanceToInstruction);
		return (timeToInstruction.mValue - startTime) <= FUTUREINSTRUCTION_MAX_TIME;
	}

	/**
	 * Marks the active route as changed. Called by the active guidance listener.
	 */
	private void activeRouteChanged()
	{
		// Read and cleared by the poll loop, not here.
		mRouteChanged = true;
	}

	/**
	 * Whether the next future instruction is shown.
	 */
	private boolean mShowNextFutureInstruction;

	/**
	 * Index of the instruction following the one currently shown.
	 */
	private long mFutureInstructionIx;

}
