package com.mivorio.dev483435.app835361;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 	Starts the app under Robolectric: the launcher, then the screen named by the system property
 * 	"screen" (for example -Dscreen=Audio368266, the first one by default), and prints what each shows.
 * 	Run it with: mvn test -Dtest=AppStart -Dscreen=Audio368266
 * 	The example hosts that the track arrays name do not exist: a local server answers their
 * 	podcast feeds with a sample feed, so a screen with a feed shows its episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		TestWeb web = new TestWeb();
		web.answer("*.rss", 200, "application/rss+xml", FeedExpansionTest.FEED);
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Launcher \"" + launcher.getTitle() + "\" lists:");
		String wanted = System.getProperty("screen", MainActivity.SCREENS[0].getSimpleName());
		int position = -1;
		for (int i = 0; i < MainActivity.SCREENS.length; i++) {
			System.out.println("  " + launcher.getString(MainActivity.TITLES[i]) + " (" + MainActivity.SCREENS[i].getSimpleName() + ")");
			if (MainActivity.SCREENS[i].getSimpleName().equals(wanted)) {
				position = i;
			}
		}
		if (position < 0) {
			throw new IllegalArgumentException("No screen " + wanted);
		}
		ListView screens = findList(launcher);
		screens.performItemClick(screens.getChildAt(position), position, position);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		MivorioActivity screen = (MivorioActivity) Robolectric.buildActivity(MainActivity.SCREENS[position].asSubclass(MivorioActivity.class), opened).setup().get();
		host.settle();
		web.close();
		System.out.println("Opened \"" + screen.getSupportActionBar().getTitle() + "\":");
		System.out.println("  now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			AudioItem item = adapter.getItem(i);
			System.out.println("  track " + (i + 1) + ": " + item.title + " - " + item.description);
		}
	}

	static ListView findList(MainActivity launcher) {
		return (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
	}
}
