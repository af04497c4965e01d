package com.mivorio.dev483435.app835361;

import android.content.Context;

/**
 * 	Player settings of the screens
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** @return the player type: the app streams its tracks */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
