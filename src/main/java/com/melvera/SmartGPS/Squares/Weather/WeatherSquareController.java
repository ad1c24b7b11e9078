/*
 * Runs a dashboard weather square. It listens for location changes, fetches the weather for the
 * latest coordinate through HttpWeatherProvider, and shows the result as a single item in a
 * Rolodex. A fetch starts only when a location change has arrived and the refresh timer has
 * elapsed. The timer starts elapsed, so the first changed fix fetches at once, and each result
 * restarts the 8-second wait. Results replace mWeatherData, refresh the adapter and queue a roll
 * through InteractivityMediator. Changes to the temperature unit preference redraw the square.
 * destroy unregisters the listeners and clears pending handler work.
 */
package com.melvera.SmartGPS.Squares.Weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.melvera.SmartGPS.Util.LoadImageFromUrlTask;
import com.quanotra.SmartEco.InteractivityMediator.InteractivityMediator;
import com.quanotra.SmartEco.InteractivityMediator.RolodexUpdateQueue;
import com.quanotra.SmartEco.InteractivityMediator.RolodexUpdateRunnable;
import com.quanotra.SmartEco.Location.LocationSourceType;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.UI.Navigation.Dashboard.DashboardSquareController;
import com.quanotra.SmartEco.UI.Rolodex;

/**
 * Important note :
 * This weather square is not use android local weather service
 * It use online API to get wheather information
 *
 */
public final class WeatherSquareController implements DashboardSquareController,
													  HttpWeatherProvider.HttpWeatherProviderListener {
	private static final String TAG = "WeatherSquareController";
	
	private static final int UPDATE_TIME = 8000;
	/**
	 * Passed with every queued roll, built with DEDUPE_SAME_ITEM.
	 */
	private final RolodexUpdateQueue.DupeDetectorInserter ROLODEX_QUEUE_DEDUPE_INSERTER = new RolodexUpdateQueue.DupeDetectorInserter(RolodexUpdateQueue.DEDUPE_SAME_ITEM);
	private final Rolodex mSquare;
	private final SharedPreferences mSettings;

	private final String mSquareIdentifier;
	
    private final WeatherAdapter mAdapter;
    private boolean mVisible;
    private String mTemperatureUnit;
    private WeatherData mWeatherData;
    private HttpWeatherProvider mProvider;
    private Handler mHandler;
    private double mLatitude;
    private double mLongitude;
    
	/**
	 * Queued after each weather result. When the mediator runs it, it reports the square's
	 * visibility and calls roll(true, 0).
	 */
	private final RolodexUpdateRunnable mRolodexRollNextAction = new RolodexUpdateRunnable(){
		@Override
		public void run() {
			InteractivityMediator.getInstance().setUpdatedRolodexVisible(mVisible);
			mSquare.roll(true,0);
		}

		@Override
		public String getQueueIdentifier() {
			return "WEATHER";
		}

		@Override
		public int getPriority() {
			return 0;
		}

		@Override
		public Rolodex getRolodex() {
			return mSquare;
		}
	};
	
	/**
	 * Set by the location listener and cleared by checkUpdate when a fetch is posted.
	 */
	private boolean mHasLocationChanged;
	
	private Runnable mUpdateTask;
	
	/**
	 * Starts true so the first changed fix fetches at once. mUpdateTimer sets it true again
	 * UPDATE_TIME ms after each result.
	 */
	private boolean mIsTimeUp;
	
	private Runnable mUpdateTimer;
	
	private WrappedLocationManager.LocationListener mLocationListener;
	
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferencesChangeListener
    = new SharedPreferences.OnSharedPreferenceChangeListener(){
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                final String key){
            // Reacts only to the temperature unit key. It redraws only when the stored unit
            // differs from the adapter's, and uses the SKU default when no settings object exists.
            if(key.equals(mSquare.getContext().getString(R.string.PREF_KEY_WEATHER_TEMPERATURE_UNIT))){
                String unit = SkuSpecific.getDefaultWeatherTemperatureUnit(mSquare.getContext());
                if(mSettings != null){
                    unit = mSettings.getString(
                                        mSquare.getContext()
                                            .getString(R.string.PREF_KEY_WEATHER_TEMPERATURE_UNIT),
                                        SkuSpecific
                                            .getDefaultWeatherTemperatureUnit(mSquare.getContext()));
                    }
                if (!mAdapter.mTemperatureUnit.equals(unit)){
                    mAdapter.mTemperatureUnit = unit;
                    mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

	public WeatherSquareController(final LayoutInflater li,
			final Rolodex rolodex,
			final String squareIdentifier,
			final SharedPreferences settings)
	{
		this.mHasLocationChanged = false;
		
		this.mUpdateTask = new Runnable() {
			@Override
			public void run() {
				if (WeatherSquareController.this.mProvider != null) {
					WeatherSquareController.this.mProvider.requestWeatherData
					(String.valueOf(mLatitude),String.valueOf(mLongitude));
				}
			}
		};

		this.mIsTimeUp = true;

		this.mUpdateTimer = new Runnable() {

			@Override
			public void run() {
				WeatherSquareController.this.mIsTimeUp = true;
				checkUpdate();
			}

		};

		this.mLocationListener = new WrappedLocationManager.LocationListener() {

			@Override
			public void onStatusChanged(LocationSourceType provider, int status,
					Bundle extras) {
				

			}

			@Override
			public void onLocationChanged(LocationSourceType provider,
					Location location) {
				// Exact double comparison, so any difference counts as a change. Both fields start
				// at 0.0, so the first fix anywhere else triggers checkUpdate.
				if ((mLatitude != location.getLatitude()) || (mLongitude != location.getLongitude())) {
					mLatitude = location.getLatitude();
					mLongitude = location.getLongitude();
					mHasLocationChanged = true;
					checkUpdate();
				}
			}
		};

		this.mSquare = rolodex;
		this.mSettings = settings;
		this.mSquareIdentifier = squareIdentifier;
		
		mSquare.setInfinite(true);
		String temperatureUnit=SkuSpecific.getDefaultWeatherTemperatureUnit(mSquare.getContext());
		if(settings != null){
			temperatureUnit = settings.getString(mSquare.getContext().getString(R.string.PREF_KEY_WEATHER_TEMPERATURE_UNIT),
					SkuSpecific.getDefaultWeatherTemperatureUnit(mSquare.getContext()));
		}

		mAdapter = new WeatherAdapter(temperatureUnit);
		mSquare.setEmptyView(li.inflate(R.layout.square_weather_no_data, null));
		mSquare.setAdapter(mAdapter);

		if(settings != null){
			settings.registerOnSharedPreferenceChangeListener(mSharedPreferencesChangeListener);
		}
		mTemperatureUnit = mAdapter.mTemperatureUnit;
		
		mProvider = new HttpWeatherProvider();
		mProvider.setListener(this);
		mHandler = new Handler();
		// Registers for location updates with zero time and distance arguments and the main
		// looper.
		WrappedLocationManager.getSharedInstance().requestLocationUpdates(0L, 0.0F,
				mLocationListener, false,
				Looper.getMainLooper());
		
		
		
	}

	@Override
	public void destroy() {
		if (mSettings != null) {
			mSettings.unregisterOnSharedPreferenceChangeListener(mSharedPreferencesChangeListener);
		}
		mSquare.setAdapter(null);
		if (mProvider != null) {
			mProvider.reset();
			mProvider = null;
		}
		WrappedLocationManager.getSharedInstance().removeUpdates(
				mLocationListener);
		// A null token removes every pending callback on this handler, including a queued fetch
		// and the refresh timer.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void setVisible(final boolean visible) {	
		mVisible = visible;
		if(visible && mTemperatureUnit != mAdapter.mTemperatureUnit && mSquare.getCurrentView() != null) {
			mTemperatureUnit = mAdapter.mTemperatureUnit;
		}
	}

	@Override
	public boolean getVisibility() {
		return mVisible;
	}

	@Override
	public Rolodex getRolodex() {
		return mSquare;
	}

	@Override
	public String getSquareIdentifier() {
		return mSquareIdentifier;
	}

	@Override
	public void updateWeather(WeatherData weatherData) {
		// A failed fetch stores null here, which makes getCount return 0.
		mWeatherData = weatherData;
		// Update UI
		mAdapter.notifyDataSetChanged();
		InteractivityMediator.getInstance().queueRolodexUpdate(mRolodexRollNextAction,
				ROLODEX_QUEUE_DEDUPE_INSERTER);
		// The timer restarts after failures too. The next fetch still also needs a new location.
		mHandler.postDelayed(mUpdateTimer, UPDATE_TIME);
	}

	/**
	 * Both flags must be set, and both are cleared before posting, so each timer cycle gives at
	 * most one request. Example: a fix that arrives 3 s after a result does nothing, because
	 * mIsTimeUp is false. At 8 s the timer calls this method, which then fetches.
	 */
	private void checkUpdate() {
		if (mIsTimeUp && mHasLocationChanged) {
			mIsTimeUp = false;
			mHasLocationChanged = false;
			mHandler.post(mUpdateTask);
		}
	}
	
	/**
	 * Reports at most one item. getItem returns null because getView reads mWeatherData directly.
	 */
	private final class WeatherAdapter extends BaseAdapter{
		/**
		 * Public so the preference listener can compare and replace it before
		 * notifyDataSetChanged.
		 */
		public String mTemperatureUnit;
		
		public WeatherAdapter(String unit){
			mTemperatureUnit = unit;
		}
		
		@Override
		public int getCount() {
			return (mWeatherData != null && mWeatherData.hasData()) ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
		    if (v == null)
		    {
		        LayoutInflater vi = (LayoutInflater)mSquare.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // A recycled convertView is reused, so a field that is skipped because its value
		        // is null keeps its earlier text.
		        v = vi.inflate(R.layout.square_weather, parent, false);
		    }
		    
		    setWeather(v, mWeatherData);
		    
		    return v;
		}

		private void setWeather(View v, WeatherData data) {
			if (data == null || !data.hasData()) {
				return;
			}
			
			// Current temperature
			setTemperatureText((TextView)v.findViewById(R.id.temperature), data.getTemperature(), true);
			// High temperature
			setTemperatureText((TextView)v.findViewById(R.id.highTemperature), data.getHighTemperature(), false);
			// Low temperature
			setTemperatureText((TextView)v.findViewById(R.id.lowTemperature), data.getLowTemperature(), false);
			
			ImageView icon = (ImageView)v.findViewById(R.id.icon);
			if (icon != null && data.getIconUrl() != null && !data.getIconUrl().isEmpty()) {
				// Starts a new image load on every getView call, including redraws after a unit
				// change.
				new LoadImageFromUrlTask(icon).execute(data.getIconUrl());
			}
			
			// Place name
			TextView placeName = (TextView)v.findViewById(R.id.placeName);
			if (placeName != null) {
				placeName.setText(data.getPlaceName());
			}
			
			// Description
			TextView description = (TextView)v.findViewById(R.id.description);
			if (description != null) {
				description.setText(data.getDescription());
			}
		}
		
		/**
		 * The text arrives in Celsius and is parsed, then formatted in the chosen unit. "21.6"
		 * with unit "F" becomes "71°" (70.88 rounded). With "C" and appendUnit it becomes "22°C".
		 * Text that cannot be parsed leaves the view unchanged.
		 */
		private void setTemperatureText(TextView text, String temperature, boolean appendUnit) {
			if (text == null || temperature == null) {
				return;
			}
			
			try {
				double temp = Double.parseDouble(temperature);
				text.setText(TemperatureFormatter.format(temp, mTemperatureUnit, appendUnit));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

}
