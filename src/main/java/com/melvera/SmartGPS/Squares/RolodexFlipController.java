/*
 * Rolls a Rolodex forward every 8 seconds by posting a Runnable that reposts itself on a Handler,
 * and records taps and user rolls as square interaction events. A roll started by the user moves
 * the next automatic roll out to 16 seconds, and a touch interaction moves it to 32 seconds. pause
 * and destroy remove the pending roll. resume posts a roll to run at once when flipping is
 * enabled. destroy also detaches the listener added in the constructor.
 */
package com.melvera.SmartGPS.Squares;

import android.os.Handler;

import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.SmartData.RecordSmartDataEvent;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.UI.RolodexListener;
import com.quanotra.SmartEco.Util.Logger;

public final class RolodexFlipController{

	private static final int UPDATE_TIME = 8000;
	private final Handler mHandler = new Handler();
	private boolean mIsFlippingEnabled;
	private final Rolodex mRolodex;

	/**
	 * Once posted, this keeps rolling every UPDATE_TIME ms because it reposts itself. It stops
	 * only when removeCallbacks removes it.
	 */
	private final Runnable mFlipper = new Runnable(){
			@Override
			public void run(){
				mRolodex.roll(true);
				mHandler.postDelayed(mFlipper,UPDATE_TIME);
	        }
	    }; 
  
	private final RolodexListener mRolodexListener = new RolodexListener(){

			@Override
			public void onTap(int currentIndex)
			{
				RecordSmartDataEvent.recordSquareInteractionEvent(EngineManager.getEngineManager().getEngine(), mRolodex.getName(), getProviderNameForIndex(currentIndex), RolodexMotion.TAP);
			}

			@Override
			public void onRollStarted(int toIndex,boolean initiatedByUser,RolodexMotion rolodexMotion)
			{
				if(initiatedByUser){
					RecordSmartDataEvent.recordSquareInteractionEvent(EngineManager.getEngineManager().getEngine(), mRolodex.getName(), getProviderNameForIndex(toIndex), rolodexMotion);
				
					
					//assure we never queue multiple events
					mHandler.removeCallbacks(mFlipper);
					// After the queue is cleared, the roll is rescheduled at twice the period,
					// 16000 ms, so an automatic roll does not come right after the user's own
					// roll.
					if(mIsFlippingEnabled){
							mHandler.postDelayed(mFlipper,UPDATE_TIME*2);        
					}
				}
				
			}

			@Override
			public void onRollCompleted(int currentIndex,boolean initiatedByUser){
				//not using this method currently
			}

			@Override
			public void onInteractionStarted(){
				if(mRolodex != null){
					mHandler.removeCallbacks(mFlipper);
					if(mIsFlippingEnabled){
						// A touch interaction delays the next automatic roll by four periods,
						// 32000 ms.
						mHandler.postDelayed(mFlipper,UPDATE_TIME*4);        
					}
				}
			}

		};



	public RolodexFlipController(final Rolodex rolodex){
		assert rolodex != null;
		mRolodex = rolodex;
		mRolodex.addListener(mRolodexListener);
		mHandler.postDelayed(mFlipper,UPDATE_TIME);
		
	}
	public void destroy(){
		mRolodex.removeListener(mRolodexListener);
		mHandler.removeCallbacks(mFlipper);
	}
	
	public void resume(){
		// Removing first keeps at most one flipper queued, and post runs a roll right away instead
		// of waiting a period.
		mHandler.removeCallbacks(mFlipper);
		if(mIsFlippingEnabled){
			mHandler.post(mFlipper);
		}
	}
	
	public void pause(){
		mHandler.removeCallbacks(mFlipper);
	}
	
	/**
	 * Only the rescheduling paths read this flag. Changing it does not remove a flip that is
	 * already queued.
	 */
	public void enableFlipping(final boolean flipping){
		mIsFlippingEnabled = flipping;
	}
	
	/**
	 * Gives the label recorded with an interaction event. A SearchDataPoint gives its provider
	 * name and a LocalDataPoint gives its type name. A negative index, a null item or any other
	 * type gives null. Items that are LocalDataPoint instances are released in finally.
	 */
	private String getProviderNameForIndex(int index) {
		if (index >= 0) {
			Object dataPoint = mRolodex.getAdapter().getItem(index);
			if(dataPoint != null){
				try{
					
					if(dataPoint instanceof SearchDataPoint){
						return ((SearchDataPoint)dataPoint).getProviderName();
					} else if(dataPoint instanceof LocalDataPointManager.LocalDataPoint){
						return ((LocalDataPointManager.LocalDataPoint)dataPoint).getDataPointType().toString();
					} else {
						Logger.e("RolodexFlipController","Unknown type of data point: "+dataPoint.toString());
					}
				}finally{
					if(dataPoint instanceof LocalDataPointManager.LocalDataPoint){
						((LocalDataPointManager.LocalDataPoint)dataPoint).release();
					}
				}
			}
		}
		return null;
	}
	
}
