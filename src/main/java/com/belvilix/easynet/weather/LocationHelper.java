package com.belvilix.easynet.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.belvilix.easynet.utils.Logger;

import java.util.List;
import java.util.Locale;

/**
 * The device's location for the weather row: the newest last-known fix of the enabled
 * providers, with the city from the platform geocoder when it has one. The last address found is
 * kept in preferences, beside the unit setting and the cached forecasts (by city).
 */
public final class LocationHelper {
	public static final int ERROR_NO_PERMISSION = 1;
	public static final int ERROR_NO_LOCATION = 2;
	private static final String PREFS = "weather_location";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_CITY = "city";
	private static final String KEY_CELSIUS = "temp_celsius";
	private static final String KEY_FORECAST = "forecast_";

	private static LocationHelper instance;
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private LocationHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized LocationHelper initInstance(Context context) {
		// A new application context (a new process, or a new test) starts over.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LocationHelper(context);
		}
		return instance;
	}

	/**
	 * Looks the location up on a worker thread and answers on the main thread. A found address
	 * becomes the last location.
	 */
	public void getLocationAddress(final LocationCallback<Address> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Address address;
				int error = ERROR_NO_LOCATION;
				Address found = null;
				try {
					found = locate();
				} catch (SecurityException e) {
					error = ERROR_NO_PERMISSION;
					Logger.e("LocationHelper", "getLocationAddress: " + e);
				}
				address = found;
				final int errorCode = error;
				if (address != null) {
					save(address);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (address != null) {
							callback.onSuccess(address);
						} else {
							callback.onFailure(errorCode, errorCode == ERROR_NO_PERMISSION ? "no location permission" : "no location");
						}
					}
				});
			}
		}, "LocationHelper").start();
	}

	private Address locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		if (best == null) {
			return null;
		}
		String city = null;
		if (Geocoder.isPresent()) {
			try {
				List<android.location.Address> results = new Geocoder(context, Locale.getDefault())
						.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
				if (results != null && !results.isEmpty()) {
					city = results.get(0).getLocality();
				}
			} catch (Exception e) {
				Logger.e("LocationHelper", "geocoder: " + e);
			}
		}
		return new Address(best.getLatitude(), best.getLongitude(), city);
	}

	private void save(Address address) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_LATITUDE, String.valueOf(address.latitude))
				.putString(KEY_LONGITUDE, String.valueOf(address.longitude))
				.putString(KEY_CITY, address.city)
				.apply();
	}

	/** The last address found, or null before the first success. */
	public static Address getLastLocation(Context context) {
		if (context == null) {
			return null;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains(KEY_LATITUDE)) {
			return null;
		}
		return new Address(Double.parseDouble(prefs.getString(KEY_LATITUDE, "0")),
				Double.parseDouble(prefs.getString(KEY_LONGITUDE, "0")), prefs.getString(KEY_CITY, null));
	}

	/** The chosen unit: true Celsius, false Fahrenheit, null when the user has not chosen. */
	public static Boolean getTempSetting(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs.contains(KEY_CELSIUS) ? Boolean.valueOf(prefs.getBoolean(KEY_CELSIUS, true)) : null;
	}

	/** The cached forecast JSON of the city, or null. */
	public static String getCacheData(Context context, String city) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FORECAST + city, null);
	}
}
