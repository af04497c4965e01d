package com.mivorio.dev483435.app835361;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * 	Base of the app's screens: sets the screen's content, its action bar (title, colours and up
 * 	navigation to the parent the screen names) and a delayed ad load
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** Delay after which onDelayedAdLoad runs, in milliseconds */
	private static final long AD_LOAD_DELAY = 1000L;

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = this::onDelayedAdLoad;

	/**
	 * 	Tells whether a screen can navigate up to its parent
	 */
	public static class ActivityHelper {
		/**
		 * @param activity	the screen
		 * @param style		the navigation style the screen asks for ("material": the action bar's up arrow)
		 * @return true if the first parent class the screen names is an activity of this app
		 */
		public boolean isReachable(Activity activity, String style) {
			return parentIntent(activity) != null;
		}
	}

	/** Takes the stream info a track-info task found; null for any other result */
	public interface ShoutcastCallback extends MetadataTask.Callback {
		/** @param hasNext	whether more info follows; a task delivers one result, so false */
		void onShoutcastInfo(ShoutcastInfo info, boolean hasNext);

		@Override
		default void onTaskResult(Object result) {
			onShoutcastInfo(result instanceof ShoutcastInfo ? (ShoutcastInfo) result : null, false);
		}
	}

	/** Takes the tags a track-info task read, each null if the track has none; track number and genre are not read */
	public interface RemoteMetadataCallback extends MetadataTask.Callback {
		void onMetadata(String title, String artist, String album, String trackNumber, String year, String genre);

		@Override
		default void onTaskResult(Object result) {
			TrackMetadata tags = result instanceof TrackMetadata ? (TrackMetadata) result : new TrackMetadata();
			onMetadata(tags.title, tags.artist, tags.album, null, tags.year, null);
		}
	}

	/** @return an intent for the screen's parent, or null if it names none that this app has */
	static Intent parentIntent(Activity activity) {
		String[] parents = activity instanceof MivorioActivity ? ((MivorioActivity) activity).getParentClassNamesArray() : null;
		if (parents == null || parents.length == 0) {
			return null;
		}
		Intent intent = new Intent().setClassName(activity, parents[0]);
		return intent.resolveActivity(activity.getPackageManager()) != null ? intent : null;
	}

	/** Set the screen's content view; called by onCreate */
	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** @return the class names of the screens this one navigates up to, the first one first */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * 	Called once the action bar has its colours
	 *
	 * @param backgroundColor	the action bar's background colour, -1 if there is none
	 * @param textColor			the colour of text on it, -1 if there is none
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Called a moment after the screen is shown; screens load their ads here */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && getSupportActionBar() != null) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			int textColor = toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme)) : -1;
			onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), textColor);
		}
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/**
	 * 	Finish creating the options menu that a screen has inflated
	 *
	 * @param detail	true for a detail screen; the player screens pass false
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent parent = parentIntent(this);
			if (parent != null) {
				startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
