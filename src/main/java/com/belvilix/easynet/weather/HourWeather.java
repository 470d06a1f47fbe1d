package com.belvilix.easynet.weather;

/**
 * The forecast for one hour. weatherCode has colon-separated parts, the third naming the icon.
 */
public class HourWeather {
	/** Start of the hour, in milliseconds. */
	public long time;
	public String weatherCode;
	public int tempCelsius;
	public int tempFahrenheit;
}
