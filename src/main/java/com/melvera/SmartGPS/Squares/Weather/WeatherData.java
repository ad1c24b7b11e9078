/*
 * Holds one weather reading as display strings: the temperatures as received text, an icon URL, a
 * description and a place name. The provider fills it through the setters and the square's adapter
 * reads it.
 */
package com.melvera.SmartGPS.Squares.Weather;

public class WeatherData {
	private String mIconUrl;
	private String mTemperature;
	private String mHighTemperature;
	private String mLowTemperature;
	private String mDescription;
	private String mPlaceName;
	
	public void setIconUrl(String url) {
		mIconUrl = url;
	}
	
	public String getIconUrl() {
		return mIconUrl;
	}
	
	public void setTemperature(String temp) {
		mTemperature = temp;
	}
	
	public String getTemperature() {
		return mTemperature;
	}
	
	public void setHighTemperature(String highTemp) {
		mHighTemperature = highTemp;
	}
	
	public String getHighTemperature() {
		return mHighTemperature;
	}
	
	public void setLowTemperature(String lowTemp) {
		mLowTemperature = lowTemp;
	}
	
	public String getLowTemperature() {
		return mLowTemperature;
	}
	
	public void setPlaceName(String name) {
		mPlaceName = name;
	}
	
	public String getPlaceName() {
		return mPlaceName;
	}
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	/**
	 * True when the icon URL or the current temperature is non-empty. The description, place name
	 * and high/low values do not count, so a parse that failed before either field was set gives
	 * false.
	 */
	public boolean hasData() {
		return (mIconUrl != null && !mIconUrl.isEmpty()) ||
				(mTemperature != null && !mTemperature.isEmpty());
	}
}
