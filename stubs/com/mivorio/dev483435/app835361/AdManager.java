package com.mivorio.dev483435.app835361;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * 	Stand-in for the ad service, which is not part of this app: it loads no ads and shows nothing
 * 	in the ad layout the screens hand it.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Load an ad into the screen's ad layout: the stand-in leaves the layout empty */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	/** Refresh the ads shown: the stand-in has none */
	public static void refresh() {
	}
}
