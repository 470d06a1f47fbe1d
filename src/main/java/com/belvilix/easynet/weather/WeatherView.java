package com.belvilix.easynet.weather;

import android.content.Context;
import android.widget.ImageView;

import com.belvilix.easynet.R;

import java.util.List;
import java.util.Locale;

/**
 * Helpers for showing a forecast.
 */
public final class WeatherView {

	private WeatherView() {
	}

	/** True for a non-empty list whose entries all have a weather code of three or more parts. */
	public static boolean isHourWeatherValid(List<HourWeather> list) {
		if (list == null || list.isEmpty()) {
			return false;
		}
		for (HourWeather weather : list) {
			if (weather == null || weather.weatherCode == null || weather.weatherCode.split(":").length < 3) {
				return false;
			}
		}
		return true;
	}

	/** Shows drawable weather_&lt;code&gt;, or weather_a for a code without one. */
	public static void showWhetherImage(String code, ImageView imageView) {
		Context context = imageView.getContext();
		int resId = context.getResources().getIdentifier("weather_" + code.toLowerCase(Locale.US), "drawable",
				context.getPackageName());
		imageView.setImageResource(resId != 0 ? resId : R.drawable.weather_a);
	}
}
