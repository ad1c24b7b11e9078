/*
 * Fetches the current weather for a coordinate from the OpenWeatherMap HTTP API on an AsyncTask
 * and passes the parsed result to one listener. requestWeatherData builds the query URL. The task
 * reads the whole response body off the main thread, and onPostExecute parses the JSON into a
 * WeatherData for the listener. reset drops the listener and cancels the latest task.
 */
package com.melvera.SmartGPS.Squares.Weather;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpWeatherProvider {
	private static String BASE_URL = "http://api.openweathermap.org/data/2.5/weather?";
	private static String IMG_URL = "http://openweathermap.org/img/w/";
	private static String APPID = "&appid=YOUR_APP_ID";
	private static String UNIT = "&units=metric";
	private HttpRequestTask mTask;
	private HttpWeatherProviderListener mListener;

	public interface HttpWeatherProviderListener {
		public void updateWeather(WeatherData weatherData);
	}
	
	public void setListener(HttpWeatherProviderListener listener) {
		mListener = listener;
	}

	public void requestWeatherData(String latitude, String longitude) {
		// For latitude "52.5" and longitude "13.4" this gives BASE_URL + "lat=52.5&lon=13.4"
		// followed by the units and appid parameters. Metric units make the API send temperatures
		// in Celsius.
		String requestUrl = BASE_URL + "lat=" + latitude + "&lon=" + longitude + UNIT + APPID;
		// Each call creates a new task and overwrites mTask, so reset can cancel only the most
		// recent request.
		mTask = new HttpRequestTask();
		mTask.execute(requestUrl);
	}
	
	public void reset() {
		mListener = null;
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}

	private class HttpRequestTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread and returns null on any failure.
			return httpRequestWithCooridnate(params[0]);
		}
		
		@Override
		protected void onPostExecute(String response) {
			// Runs on the main thread, so the listener is called there.
			parseRequestResult(response);
		}
	}

	private String httpRequestWithCooridnate(String requestUrl) {
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.connect();

			// Any response code other than 200 gives null. The parser then reports null to the
			// listener.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = connection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
				StringBuffer sb = new StringBuffer();
				String readline;
				while ((readline = bufferedReader.readLine()) != null) {
					sb.append(readline + "\r\n");
				}
				return sb.toString();
			}
			return null;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private String getIconUrl(String baseUrl) {
		return IMG_URL + baseUrl + ".png";
	}
	
	/**
	 * If JSON parsing fails partway, the fields set before the failure are kept and the rest stay
	 * null. finally still hands over this partial object, and its hasData decides whether anything
	 * is shown.
	 */
	private void parseRequestResult(String response) {
		if (response == null) {
			if (mListener != null) {
				mListener.updateWeather(null);
			}
			return;
		}
		
		WeatherData data = new WeatherData();
		try {
			JSONObject json = new JSONObject(response);
			JSONObject mainObject = json.getJSONObject("main");
			data.setTemperature(mainObject.getString("temp"));
			data.setHighTemperature(mainObject.getString("temp_max"));
			data.setLowTemperature(mainObject.getString("temp_min"));
			
			JSONArray weatherArray = json.getJSONArray("weather");
			JSONObject weatherObject = weatherArray.getJSONObject(0);
			data.setIconUrl(getIconUrl((weatherObject.getString("icon"))));
			data.setDescription(weatherObject.getString("description"));
			
			data.setPlaceName(json.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (mListener != null) {
				mListener.updateWeather(data);
			}
			// The task is finished once delivery is done, so the reference is cleared.
			mTask = null;
		}
	}
}
