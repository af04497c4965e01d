package com.mivorio.dev483435.app835361;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 	A list of tracks with a cursor, a repeat and a shuffle mode. It is built from a screen's track
 * 	arrays by a PlaylistExpander and stored in the app's files by a PlaylistLoader.
 */
public class Playlist extends PlaylistFields {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** Why the cursor moves on: a user's request, or the end of the current track */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Last playback state of the playlist's player, saved by the screens */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private List<AudioItem> items = new ArrayList<>();
	/**
	 * 	Play order: item indices, shuffled by shuffle() and followed in ShuffleMode.SHUFFLE; saved
	 * 	with the list
	 */
	private List<Integer> order = new ArrayList<>();

	Playlist() {
	}

	/**
	 * 	Determine whether a screen's track arrays name a podcast feed, which the playlist service
	 * 	expands into its episodes
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST && !files[i].isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** @return true if the index names a track that has something to play */
	public boolean isPlayable(int index) {
		return isValidIndex(index) && items.get(index).uri != null && !items.get(index).uri.isEmpty();
	}

	/** @return true if the other playlist is this screen's playlist (the same id) */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** @return true if the other object is this very playlist */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** @return true if the other playlist shares this one's play order, so one shuffle reorders both */
	public boolean hasSameOrder(Playlist other) {
		return other != null && other.order == order;
	}

	/**
	 * 	Called by a screen before it compares its playlist with the one the service holds; the
	 * 	playlists keep no state across such comparisons, so there is nothing to reset
	 */
	public static void reset() {
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Draw a new random play order; the items keep their places in the list */
	public void shuffle() {
		Collections.shuffle(order);
	}

	/**
	 * 	Move the cursor to the next track of the play order. A completed track plays again in
	 * 	RepeatMode.ONE_TRACK; past the last track the cursor wraps to the first in ALL_TRACKS and on
	 * 	a user's request, and otherwise leaves the list (index -1).
	 */
	public void advance(AdvanceReason reason) {
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return;
		}
		int position = orderPosition() + 1;
		if (position >= order.size()) {
			position = (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) ? 0 : -1;
		}
		currentIndex = position >= 0 && position < order.size() ? playIndex(position) : -1;
	}

	/** Move the cursor to the previous track of the play order, wrapping to the last */
	public void previous() {
		int position = orderPosition() - 1;
		if (position < 0) {
			position = order.size() - 1;
		}
		currentIndex = position >= 0 ? playIndex(position) : -1;
	}

	private int orderPosition() {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	private int playIndex(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private void add(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	private JSONObject toJson(long timestamp) throws JSONException {
		JSONObject json = new JSONObject();
		writeFields(json);
		json.put("timestamp", timestamp);
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject()
					.put("uri", item.uri).put("title", item.title).put("artist", item.artist)
					.put("album", item.album).put("description", item.description)
					.put("year", item.year).put("type", item.type.name()));
		}
		json.put("items", tracks);
		json.put("order", new JSONArray(order));
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.readFields(json);
		JSONArray tracks = json.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
					track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			playlist.add(item);
		}
		// A shuffled list goes on in the play order that was drawn for it
		JSONArray order = json.optJSONArray("order");
		for (int i = 0; order != null && order.length() == tracks.length() && i < order.length(); i++) {
			playlist.order.set(i, order.getInt(i));
		}
		return playlist;
	}

	/**
	 * 	Builds a playlist from a screen's track arrays (or the arrays a playlist service reads),
	 * 	and carries the cancellable state of that job
	 */
	public static class PlaylistExpander extends PlaylistFields {
		private final List<AudioItem> items = new ArrayList<>();
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		private volatile HttpURLConnection feedConnection;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Add the tracks of the four track arrays of a screen */
		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/** Add one track for each entry of the arrays, of the kind its track type names */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled()) {
				return this;
			}
			state = PlaylistLoader.LoadState.RUNNING;
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(element(trackTypes, i));
					if (type == AudioItem.TrackType.PODCAST) {
						addEpisodes(files[i]);
					} else {
						items.add(new AudioItem(files[i], element(titles, i), element(descriptions, i), type));
					}
				}
				if (!isCancelled()) {
					state = PlaylistLoader.LoadState.DONE;
				}
			} catch (IOException | XmlPullParserException e) {
				if (!isCancelled()) {
					state = PlaylistLoader.LoadState.FAILED;
				}
			}
			return this;
		}

		/**
		 * 	Fetch an RSS 2.0 feed: each item with an audio enclosure becomes a remote track, and the
		 * 	channel fills the fields that the playlist services carry from one expansion to the next
		 */
		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			feedConnection = connection;
			try {
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(60000);
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException("Feed " + feedUrl + " answered " + connection.getResponseCode());
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String channelTitle = null;
				String imageUrl = null;
				AudioItem episode = null;
				List<String> path = new ArrayList<>();
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						path.add(parser.getName());
						if ("item".equals(parser.getName())) {
							episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
						} else if (episode != null && "enclosure".equals(parser.getName())) {
							String type = parser.getAttributeValue(null, "type");
							if (type != null && type.startsWith("audio/")) {
								episode.uri = parser.getAttributeValue(null, "url");
							}
						}
					} else if (event == XmlPullParser.TEXT && path.size() >= 2) {
						String text = parser.getText().trim();
						String tag = path.get(path.size() - 1);
						String parent = path.get(path.size() - 2);
						if (episode != null && "item".equals(parent)) {
							if ("title".equals(tag)) {
								episode.title = text;
							} else if ("description".equals(tag)) {
								episode.description = text;
							}
						} else if ("channel".equals(parent)) {
							if ("title".equals(tag)) {
								channelTitle = text;
							} else if ("description".equals(tag)) {
								description = text;
							} else if ("link".equals(tag)) {
								link = text;
							} else if ("copyright".equals(tag)) {
								copyright = text;
							} else if ("category".equals(tag)) {
								category = text;
							} else if ("lastBuildDate".equals(tag)) {
								lastUpdated = text;
							} else if ("managingEditor".equals(tag)) {
								author = text;
							}
						} else if ("image".equals(parent) && "url".equals(tag)) {
							imageUrl = text;
						}
					} else if (event == XmlPullParser.END_TAG) {
						path.remove(path.size() - 1);
						if ("item".equals(parser.getName()) && episode != null) {
							if (episode.uri != null) {
								episode.album = channelTitle;
								episode.artist = author;
								items.add(episode);
							}
							episode = null;
						}
					}
				}
				album = channelTitle;
				artist = author;
				genre = category;
				this.imageUrl = artworkUrl = imageUrl;
			} finally {
				connection.disconnect();
				feedConnection = null;
			}
		}

		private static String element(String[] array, int index) {
			return array != null && index < array.length ? array[index] : null;
		}

		/** @return the playlist, or null if the expansion failed or was cancelled */
		public Playlist build() {
			if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist();
			copyFieldsTo(playlist);
			if (playlist.folder == null && name != null) {
				playlist.folder = name.lastIndexOf('/') > 0 ? name.substring(0, name.lastIndexOf('/')) : "";
			}
			for (AudioItem item : items) {
				playlist.add(item);
			}
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/** Stop the expansion, breaking off a feed download under way */
		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
			HttpURLConnection connection = feedConnection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}
	}

	/**
	 * 	Reads and writes a playlist file in the app's files, with the time it was saved
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED by a playlist service to stop the job */
		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * 	Read the playlist file
		 *
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if it cannot be read or is no playlist
		 */
		public void load(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
				JSONObject json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
				Playlist loaded = fromJson(json);
				if (!isCancelled()) {
					timestamp = json.getLong("timestamp");
					playlist = loaded;
					state = LoadState.DONE;
				}
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		/** @return the playlist read by load() */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		/** Write the playlist to the file, stamped with the current time */
		public void save(Context context, String filename) throws IOException {
			if (!start()) {
				throw new InterruptedIOException("Saving cancelled: " + filename);
			}
			File file = new File(context.getFilesDir(), filename);
			File temp = new File(file.getPath() + ".tmp");
			long now = System.currentTimeMillis();
			try (OutputStream out = new FileOutputStream(temp)) {
				out.write(playlist.toJson(now).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException | IOException e) {
				state = LoadState.FAILED;
				temp.delete();
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (!temp.renameTo(file)) {
				state = LoadState.FAILED;
				throw new IOException("Cannot write " + file);
			}
			timestamp = now;
			state = LoadState.DONE;
		}

		private boolean start() {
			if (isCancelled()) {
				return false;
			}
			state = LoadState.RUNNING;
			return true;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}
	}
}
