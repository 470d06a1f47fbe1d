package com.belvilix.easynet.dialog;

import android.net.Uri;

final class PlayStoreLinks {

	/**
	 * A null package returns null. Otherwise the name is appended as-is, so "com.belvilix.easynet"
	 * gives ...details?id=com.belvilix.easynet.
	 */
	static Uri buildStoreUri(String packageName) {
		if (packageName == null) {
			return null;
		}
		return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
	}

}
