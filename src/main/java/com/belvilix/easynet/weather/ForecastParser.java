package com.belvilix.easynet.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the cached hourly forecast. Each entry of "forecast24Hours" is
 * {"time": start of the hour in ms, "weatherCode": "a:b:icon", "temperature": degrees Celsius}.
 */
public final class ForecastParser {
	private static final long HOUR = 60 * 60 * 1000L;

	private ForecastParser() {
	}

	public static List<HourWeather> get24HourWhether(JSONArray array) throws JSONException {
		List<HourWeather> list = new ArrayList<HourWeather>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			HourWeather weather = new HourWeather();
			weather.time = item.getLong("time");
			weather.weatherCode = item.getString("weatherCode");
			double celsius = item.getDouble("temperature");
			weather.tempCelsius = (int) Math.round(celsius);
			weather.tempFahrenheit = (int) Math.round(celsius * 9 / 5 + 32);
			list.add(weather);
		}
		return list;
	}

	/** The entry whose hour contains the current time, or null. */
	public static HourWeather getHourWeather(List<HourWeather> list) {
		long now = System.currentTimeMillis();
		for (HourWeather weather : list) {
			if (weather.time <= now && now < weather.time + HOUR) {
				return weather;
			}
		}
		return null;
	}
}
