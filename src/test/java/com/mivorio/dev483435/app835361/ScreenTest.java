/*
 * Runs one set of Robolectric tests for each player screen listed in screens(), reaching each
 * screen as a user does: the launcher's list row is clicked, the intent it starts is captured, and
 * the screen is built from that intent. setUp starts a Host and a TestWeb that answers every feed
 * path with FeedExpansionTest.FEED, and reads the screen's four track arrays from resources by
 * reflection on R.array fields named after the screen. Helpers turn those arrays into the rows the
 * list should show, counting each podcast track as three episode rows, and lay the RecyclerView
 * out at phone size so rows and context menus can be read. Each test then drives buttons, menus,
 * broadcasts and lifecycle steps, and checks both the host's audio service and the screen's views.
 * tearDown winds the screen down, closes both servers and resets the media shadows' static state.
 */
package com.mivorio.dev483435.app835361;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Every job of the player screens, each screen opened from the launcher and driven as a user drives it */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Package prefix put before a screen name for Class.forName, and before broadcast actions,
	 * extras and the playlist preferences name.
	 */
	static final String P = "com.mivorio.dev483435.app835361.";

	/**
	 * The name pattern {0} labels each run with the screen's class name; each row is passed to the
	 * constructor as (name, tags).
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// the screen, and what its track-info dialog shows of a track's tags: "none", "shown" beside
		// the track's title and description, "own": shown, and where the tags have no artist the
		// track's own (a feed episode's is the feed's editor), or "alone" in place of title and
		// description
		return Arrays.asList(new Object[][] {
				{"Audio368266", "none"},
				{"Audio368268", "none"},
				{"Audio368270", "none"},
				{"Audio368271", "alone"},
				{"Audio368273", "shown"},
				{"Audio368277", "shown"},
				{"Audio368278", "none"},
				{"Audio368279", "shown"},
				{"Audio368285", "none"},
				{"Audio368286", "own"},
				{"Audio368288", "shown"},
				{"Audio368289", "none"},
		});
	}

	/**
	 * Simple class name of the screen, also used as the prefix of its R.array track resources, its
	 * asset folder and its cache file.
	 */
	private final String name;
	/**
	 * asSubclass fails in the constructor with ClassCastException when the named class is not a
	 * MivorioActivity.
	 */
	private final Class<? extends MivorioActivity> screenClass;
	private final String tags;
	private Host host;
	private TestWeb web;
	/**
	 * Stays null until a test builds a screen; tearDown only winds down a controller that is still
	 * set.
	 */
	private ActivityController<? extends MivorioActivity> controller;
	private MivorioActivity screen;
	/** The screen's track arrays: files, titles, descriptions, types */
	private String[][] tracks;

	public ScreenTest(String name, String tags) throws ClassNotFoundException {
		this.name = name;
		this.screenClass = Class.forName(P + name).asSubclass(MivorioActivity.class);
		this.tags = tags;
	}

	@Before
	public void setUp() throws Exception {
		host = new Host();
		web = new TestWeb();
		// Any path ending in .rss that has no answer of its own gets this feed, so each podcast
		// track expands to the feed's episodes.
		web.answer("*.rss", 200, "application/rss+xml", FeedExpansionTest.FEED);
		// Index 0 to 3 follow kinds; for a screen named X this reads R.array.X_track_files,
		// X_track_titles and so on, with the static field's int as the resource id. A screen
		// lacking one of these arrays fails here with NoSuchFieldException.
		tracks = new String[4][];
		String[] kinds = {"files", "titles", "descriptions", "types"};
		for (int i = 0; i < 4; i++) {
			tracks[i] = host.app.getResources().getStringArray(R.array.class.getField(name + "_track_" + kinds[i]).getInt(null));
		}
	}

	@After
	public void tearDown() {
		// Some tests build no screen; leavingBeforeThePlayerConnectsReleasesTheBinding destroys
		// its own and clears the field.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		host.close();
		web.close();
		// Static shadow state would otherwise carry data sources and media player setup into the
		// next test.
		DataSource.reset();
		ShadowMediaPlayer.resetStaticState();
	}

	/** Open the screen from the launcher, with the extras given, and let it load its playlist */
	private void open(Intent extras) {
		// setup() takes the launcher through create, start and resume, so its list holds rows
		// before the click.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = AppStart.findList(launcher);
		// The screen's place in MainActivity.SCREENS is the row clicked.
		int position = Arrays.asList(MainActivity.SCREENS).indexOf(screenClass);
		list.performItemClick(null, position, position);
		// Under Robolectric the click only records the intent. The test builds the screen from it
		// itself, so extras added below reach the screen's onCreate.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(screenClass.getName(), intent.getComponent().getClassName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		screen = controller.get();
		// Lets the playlist load before any test reads rows.
		host.settle();
	}

	private boolean expandable() {
		// True when any track has type podcast, the only type counted as more than one row.
		return Arrays.asList(tracks[3]).contains("podcast");
	}

	/** @return the titles the list shows, laid out as on a phone */
	private List<String> rows() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// A RecyclerView binds no children until it is measured and laid out. Rows that fall
		// beyond 4000 pixels would be missing from the result.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 4000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			titles.add(((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		return titles;
	}

	/** @return the titles the screen's playlist should show: its tracks, a feed by its episodes */
	private List<String> expectedTitles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tracks[1].length; i++) {
			// A podcast track stands for the feed's three episodes, One, Two and Three, in place
			// of its own title.
			if (tracks[3][i].equals("podcast")) {
				titles.addAll(Arrays.asList("One", "Two", "Three"));
			} else {
				titles.add(tracks[1][i]);
			}
		}
		return titles;
	}

	/** @return the row index of the first track of the kind */
	private int indexOf(String type) {
		// Example: with types {remote, podcast, stream}, remote is row 0, the podcast takes rows 1
		// to 3, so indexOf("stream") returns 4.
		int index = 0;
		for (int i = 0; i < tracks[3].length; i++) {
			if (tracks[3][i].equals(type)) {
				return index;
			}
			index += tracks[3][i].equals("podcast") ? 3 : 1;
		}
		throw new AssertionError(name + " has no " + type + " track");
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Each click is followed by 50 ms on the host, so the service can act before the test
		// checks.
		host.pass(50);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private ContextMenu contextMenu(int row) throws Exception {
		// ContextMenuBuilder is internal framework API, so it is built by reflection with the
		// screen as its Context.
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		// Laying the list out first is what gives findViewHolderForAdapterPosition a holder for
		// the row.
		rows();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// createContextMenu asks the row view and its listeners to fill the menu, as a long press
		// would.
		recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	/** Long-press the row and pick the context-menu entry with the title */
	private void pickFromContextMenu(int row, int titleRes) throws Exception {
		Menu menu = contextMenu(row);
		for (int i = 0; i < menu.size(); i++) {
			// Entries are matched by their shown text, and the first match is the one selected.
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
				screen.onContextItemSelected(menu.getItem(i));
				host.settle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + screen.getString(titleRes));
	}

	@Test
	public void launcherOpensTheScreenWithItsRowsAndUpReturnsToIt() {
		open(null);
		assertEquals(expectedTitles(), rows());
		// Before anything plays, the title shows the no_track string.
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

		// android.R.id.home is the action bar's up button, which should start MainActivity again.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		// AutoPlayTrack is a row index: 1 is the second expected title, which is an episode when
		// the first track is a podcast.
		Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
		open(extras);
		host.pass(50);
		assertTrue(host.audioService.isPlaying());
		assertEquals(expectedTitles().get(1), host.audioService.getCurrentItem().title);
	}

	@Test
	public void controlsDriveThePlayerAndFollowItsState() {
		open(null);
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals(expectedTitles().get(0), text(R.id.track_title));
		// Every track is expected to report a total length of three seconds.
		assertEquals("0:03", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));

		click(R.id.next);
		assertEquals(expectedTitles().get(1), host.audioService.getCurrentItem().title);
		assertEquals(expectedTitles().get(1), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(expectedTitles().get(0), host.audioService.getCurrentItem().title);

		// A second of play moves the position past zero, so the resume check below compares
		// against a real offset.
		host.pass(1000);
		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		// play goes on from where the track was paused
		int pausedAt = host.audioService.getPosition();
		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		// The check uses >= because the click after play lets more time pass.
		assertTrue(host.audioService.getPosition() >= pausedAt);
		click(R.id.pause);

		// Stop is an options-menu entry, not a button.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(host.audioService.isStopped());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void tappingARowPlaysItAndTheSeekBarSeeks() {
		open(null);
		rows();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// Clicking a row's item view plays that row, here the second expected title.
		recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pass(50);
		assertTrue(host.audioService.isPlaying());
		assertEquals(expectedTitles().get(1), host.audioService.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// setProgress reports its change with fromUser false. The listener is then called with
		// fromUser true, as a drag reports it, and the screen should seek the player to 1500 ms,
		// shown as 0:01.
		seekBar.setProgress(1500);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.settle();
		assertEquals(1500, host.audioService.getPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void comingBackWhileTheListPlaysMarksTheRowPlayingAndNextGoesOn() {
		open(null);
		rows();
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
		host.pass(50);
		// Home: the screen saves its list; when it comes back it reloads that copy, while the player moved on
		controller.pause().userLeaving().stop();
		host.settle();
		// One track's length passes while the screen is stopped, so the player moves on to row 1.
		host.pass(Host.DURATION);
		assertEquals(expectedTitles().get(1), host.audioService.getCurrentItem().title);
		controller.restart().resume();
		host.settle();
		rows();
		// The activated state marks the row now playing.
		assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.isActivated());
		// Next goes on from the player's row, not from the start of the reloaded copy.
		click(R.id.next);
		assertEquals(expectedTitles().get(2), host.audioService.getCurrentItem().title);
	}

	@Test
	public void shuffleKeepsItsOrderWhenTheScreenComesBack() {
		open(null);
		// Shuffle is turned on before play, so the order recorded below is the shuffled one.
		click(R.id.indicator_shuffle);
		click(R.id.play);
		List<String> before = playOrder();
		// Home: an expandable screen saves its list, and reloads that copy when it comes back
		controller.pause().userLeaving().stop();
		host.settle();
		controller.restart().resume();
		host.settle();
		// Both orders are read the same way, once round the whole list starting from the current
		// item.
		assertEquals(before, playOrder());
	}

	/** @return the titles that next plays, once round the list */
	private List<String> playOrder() {
		// Records the current title before each next, once per expected row, so n rows give n
		// titles starting from the current one.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < expectedTitles().size(); i++) {
			titles.add(host.audioService.getCurrentItem().title);
			click(R.id.next);
		}
		return titles;
	}

	@Test
	public void leavingBeforeThePlayerConnectsReleasesTheBinding() {
		// No setup() and no host step: the screen is stopped straight after start, before the
		// services can answer.
		controller = Robolectric.buildActivity(screenClass).create().start().stop();
		// the player's binding and the cache's
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
		// The test destroys the screen itself and clears the field, so tearDown does not wind it
		// down a second time.
		controller.destroy();
		controller = null;
	}

	@Test
	public void startingFoldsTheScreensOwnCacheFileIntoTheSharedOne() throws Exception {
		// Writes a cache map under the file name a screen used on its own, NAME_cache.dat. On
		// start, the screen should merge that map into the shared cache service and then delete
		// the file.
		AudioCacheMap own = new AudioCacheMap(null);
		own.setDownloaded("http://example.com/kept.mp3", true);
		File file = host.app.getFileStreamPath(name + "_cache.dat");
		own.writeTo(file);
		open(null);
		// The merge can finish after open returns, so the test waits for the file to go.
		host.await(() -> !file.exists());
		assertFalse(file.exists());
		assertTrue(host.cacheService.getCacheItem("http://example.com/kept.mp3").downloaded);
	}

	@Test
	public void prevAndNextWithoutAPlaylistToast() {
		// the playlist service is busy expanding when the screen opens, so no list is there yet
		host.app.getSharedPreferences(P + name + ".PlaylistManager", Context.MODE_PRIVATE).edit()
				.putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		// Built without the launcher and without settling, so no playlist arrives before the
		// clicks.
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		for (int id : new int[] {R.id.prev, R.id.next}) {
			// No host time passes after the click; the toast must already be shown.
			screen.findViewById(id).performClick();
			assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void indicatorsCycleTheModesWithToastsAndTheMenuSetsThem() {
		open(null);
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.play);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

		// Starting from OFF, each click of the repeat indicator moves one step through ONE_TRACK,
		// ALL_TRACKS and OFF, with a toast at each step. Three clicks bring it back to OFF.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], host.audioService.getRepeatMode());
		}

		// These menu entries set a mode directly instead of cycling through the modes.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
	}

	@Test
	public void shareSendsTheTrackAndGoToCurrentTrackToasts() throws Exception {
		open(null);
		// With nothing playing, the shared text is listening_to with an empty title, so only its
		// start is compared.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, "")));

		click(R.id.play);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, expectedTitles().get(0)),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Row and track indexes differ when a podcast comes before the stream, so the stream's
		// file is looked up in tracks[0] by its own track index.
		int stream = indexOf("stream");
		pickFromContextMenu(stream, R.string.audio_context_menu_share);
		String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(expectedTitles().get(stream)));
		assertTrue(text, text.contains(tracks[0][Arrays.asList(tracks[3]).indexOf("stream")]));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsTheListAgainWhileTheSpinnerRuns() {
		open(null);
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertNotNull(menu);
		MenuItem refresh = menu.findItem(R.id.refresh);
		// Only a screen with a podcast track has a refresh entry.
		if (!expandable()) {
			assertEquals(null, refresh);
			return;
		}
		// The refresh item's action view stays expanded while the list reloads and collapses once
		// the reload is done.
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(expectedTitles(), rows());
	}

	private Dialog trackInfo(int row) throws Exception {
		// Cleared so getLatestDialog can only return the dialog this pick opens.
		ShadowDialog.reset();
		pickFromContextMenu(row, R.string.audio_context_menu_track_info);
		// Waits until the latest dialog has the track-info layout, not just until some dialog
		// appears.
		host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.title_text));
		// the screen has removed its progress dialog (id 3 in every screen)
		assertNull(shadowOf(screen).getDialogById(3));
		return dialog;
	}

	private static String dialogText(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// A hidden field gives null, so a test can check for absence with assertEquals.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void trackInfoShowsALiveStreamsStatus() throws Exception {
		// The stream's status page answers with one comma-separated line. The assertions expect
		// the listener figures 4 and 3, the bitrate 128 and the song title from it.
		web.answer("/7.html", 200, "text/html", "<html><body>4,1,12,100,3,128,Night Song</body></html>");
		open(null);
		int stream = indexOf("stream");
		Dialog dialog = trackInfo(stream);
		assertTrue(dialogText(dialog, R.id.title_text).contains("Night Song"));
		String status = dialogText(dialog, R.id.shoutcast_text);
		assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 4, 3)));
		assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void trackInfoShowsTagsOrTitleAndDescription() throws Exception {
		open(null);
		int asset = indexOf("asset");
		// The metadata shadow is keyed by the data source the screen should use for an asset:
		// "asset@" followed by the file's start offset within the assets.
		long offset = host.app.getAssets().openFd(name + "/" + tracks[0][asset]).getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");
		Dialog dialog = trackInfo(asset);
		// A screen marked none shows no artist or album, even when the tags hold them.
		assertEquals(tags.equals("none") ? null : "Tag Artist", dialogText(dialog, R.id.artist_text));
		assertEquals(tags.equals("none") ? null : "Tag Album", dialogText(dialog, R.id.album_text));

		// a remote file whose tags cannot be read shows its title and description alone, or no title
		// where tags stand alone (in a screen opened anew: Robolectric prepares a managed dialog
		// only when it creates it)
		open(null);
		// With a podcast, the first episode row, One, is the remote track tested; otherwise it is
		// the first remote track.
		int remote = expectedTitles().indexOf("One") >= 0 ? expectedTitles().indexOf("One") : indexOf("remote");
		dialog = trackInfo(remote);
		boolean alone = tags.equals("alone");
		assertEquals(alone ? screen.getString(R.string.track_has_no_title) : expectedTitles().get(remote), dialogText(dialog, R.id.title_text));
		// An episode's description is First, taken from the feed; otherwise it is the remote
		// track's own entry in tracks[2].
		assertEquals(alone ? null : expandable() ? "First" : tracks[2][Arrays.asList(tracks[3]).indexOf("remote")],
				dialogText(dialog, R.id.description_text));
		assertEquals(tags.equals("own") && expandable() ? "editor@example.com" : null, dialogText(dialog, R.id.artist_text));
		assertEquals(null, dialogText(dialog, R.id.shoutcast_text));
	}

	@Test
	public void serviceBroadcastsUpdateTitleTimesAndButtons() {
		open(null);
		click(R.id.play);
		host.pass(2000);
		// Two seconds after play, the current time shows 0:02.
		assertEquals("0:02", text(R.id.time_current));

		// Each broadcast carries the P-prefixed action and extra, plus the default category.
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.NOW_PLAYING_TEXT", "Now Playing Text"));
		host.settle();
		assertEquals("Now Playing Text", text(R.id.track_title));

		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(P + "broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.ERROR_MESSAGE", "Cannot play"));
		host.settle();
		// An error message takes the title's place.
		assertEquals("Cannot play", text(R.id.track_title));

		// When the track ends, the player moves to row 1 and its title replaces the error text.
		host.pass(Host.DURATION);
		assertTrue(host.audioService.isPlaying());
		assertEquals(expectedTitles().get(1), text(R.id.track_title));
		assertTrue(shown(R.id.pause));
	}
}
