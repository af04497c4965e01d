package com.mivorio.dev483435.app835361;

/**
 * 	How a screen's player plays its tracks
 */
public enum PlayerType {
	STREAM
}
