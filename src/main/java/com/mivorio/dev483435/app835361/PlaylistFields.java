package com.mivorio.dev483435.app835361;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 	The fields a playlist shares with the expander that builds it: its id and storage name, its
 * 	asset folder, modes and cursor, and the channel fields of a podcast feed that the playlist
 * 	services copy from one playlist to the expander of the next. They are copied and stored by
 * 	name, so a field added here is carried along without further code.
 */
abstract class PlaylistFields {
	/** Identifies the owner of the playlist (its activity's class name) */
	public String id;
	/** Storage name, for example "Audio368266/playlist_835361_483435_368266" */
	public String name;
	/** Asset folder of the tracks; by default the directory part of the name */
	public String folder;
	public Playlist.PlaylistSource source = Playlist.PlaylistSource.AUTOMATIC;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public int currentIndex;
	public int currentPosition;
	public boolean shuffle;

	public String album, annotation, artist, artwork, artworkUrl, author, baseUrl, category,
			categoryOrder, copyright, creator, credentials, currentTrack, defaultAlbum, defaultArtist,
			defaultArtwork, defaultGenre, description, directory, entries, extra, fileTypesFormat, genre,
			image, imageUrl, info, lastUpdated, link, mediaType, sourceType, trackOrder, tracks;
	public int maxCategoryQty, maxTrackQty;
	public String[] descriptions, files, titles, trackTypes;

	private static Field[] fields() {
		return PlaylistFields.class.getDeclaredFields();
	}

	private static boolean isCopied(Field field) {
		return !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic();
	}

	void copyFieldsTo(PlaylistFields target) {
		try {
			for (Field field : fields()) {
				if (isCopied(field)) {
					field.set(target, field.get(this));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	void writeFields(JSONObject json) throws JSONException {
		try {
			for (Field field : fields()) {
				Object value = isCopied(field) ? field.get(this) : null;
				if (value instanceof String[]) {
					JSONArray array = new JSONArray();
					for (String element : (String[]) value) {
						array.put(element == null ? JSONObject.NULL : element);
					}
					value = array;
				} else if (value instanceof Enum) {
					value = ((Enum<?>) value).name();
				}
				if (value != null) {
					json.put(field.getName(), value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void readFields(JSONObject json) throws JSONException {
		try {
			for (Field field : fields()) {
				if (!isCopied(field) || !json.has(field.getName())) {
					continue;
				}
				Class<?> type = field.getType();
				String key = field.getName();
				if (type == String.class) {
					field.set(this, json.getString(key));
				} else if (type == int.class) {
					field.setInt(this, json.getInt(key));
				} else if (type == boolean.class) {
					field.setBoolean(this, json.getBoolean(key));
				} else if (type == String[].class) {
					JSONArray array = json.getJSONArray(key);
					String[] values = new String[array.length()];
					for (int i = 0; i < values.length; i++) {
						values[i] = array.isNull(i) ? null : array.getString(i);
					}
					field.set(this, values);
				} else if (type.isEnum()) {
					field.set(this, Enum.valueOf((Class<Enum>) type, json.getString(key)));
				}
			}
		} catch (IllegalAccessException | IllegalArgumentException e) {
			throw new JSONException("bad playlist field: " + e.getMessage());
		}
	}
}
