package com.belvilix.easynet.weather;

/**
 * Result of an asynchronous location request, delivered on the main thread.
 */
public interface LocationCallback<T> {
	void onSuccess(T result);

	void onFailure(int errorCode, String errorMsg);
}
