package com.mivorio.dev483435.app835361;

/**
 * 	Marks a service that keeps what a playlist's tracks need loaded (AudioCacheService)
 */
public interface PlaylistLoader {
}
