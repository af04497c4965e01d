package com.mivorio.dev483435.app835361;

import android.content.Context;

/**
 * 	The app's name, for the text a screen shares
 */
public final class AppInfo {
	private AppInfo() {
	}

	/** @return the string resource of the app's name */
	public static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** @return the text of the name resource that getAppNameRes returned */
	public static String getAppName(Context context, int nameRes) {
		return context.getString(nameRes);
	}
}
