package com.mivorio.dev483435.app835361;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * 	Reads the tags of an asset track (a TrackMetadata, or null if it has none)
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	public AssetMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... assets) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return fail(e);
		} finally {
			release(retriever);
			try {
				assets[0].close();
			} catch (IOException e) {
				// the descriptor is gone either way
			}
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// nothing is left to free
		}
	}
}
