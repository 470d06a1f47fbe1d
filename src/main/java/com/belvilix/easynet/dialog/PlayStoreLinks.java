package com.belvilix.easynet.dialog;

import android.net.Uri;

public final class PlayStoreLinks {

	/**
	 * A null package returns null. Otherwise the name is appended as-is, so "com.belvilix.easynet"
	 * gives ...details?id=com.belvilix.easynet.
	 */
	public static Uri buildStoreUri(String packageName) {
		if (packageName == null) {
			return null;
		}
		return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
	}

}
