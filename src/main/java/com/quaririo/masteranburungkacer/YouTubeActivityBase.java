/*
 * Shows one feed's videos from a content provider and keeps them fresh by starting YouTubeService
 * for the feed URL. refreshFeed records the URL as a channel row, decides from its last_update
 * whether the data is stale, and if so registers a receiver for FEED_PROCESSED before starting the
 * service. A cursor loader with id 1 reads that channel's videos and hands them to swapCursor.
 * Broadcasts are matched against feedUrl to show or hide a progress view on the refresh menu item,
 * and onPause unregisters both receivers and stops the service. Subclasses supply the URL and the
 * started/stopped hooks.
 */
package com.quaririo.masteranburungkacer;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks {

	/**
	 * This screen's feed; both receivers compare against it.
	 */
	private String feedUrl;
	/**
	 * Stays -1 until refreshFeed finds the channel row; onCreate calls refreshFeed before
	 * initLoader so the query normally uses the real id.
	 */
	private long channelId = -1;
	/**
	 * -1 means unset; a value assigned before onCreate is kept instead of the LabelProvider one.
	 */
	int themeResId = -1;
	private YouTubeStartReceiver startReceiver;
	/**
	 * Non-null only while a refresh is in flight; refreshFeed returns early while it is set, so
	 * this screen runs one refresh at a time.
	 */
	private YouTubeResponseReceiver responseReceiver;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshing runs before the options menu exists; onCreateOptionsMenu then shows
	 * the progress view.
	 */
	private boolean refreshPending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedUrl = getFeedUrl();
    	if (themeResId == -1) themeResId = LabelProvider.getThemeResId(this);
		registerStartReceiver();
    	refreshFeed(false, false);
    	if (feedUrl != null && !feedUrl.equals("")) {
			getSupportLoaderManager().initLoader(1, null, this);
		}
	    AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = {
				"_id",
				"title",
				"video_id",
				"description",
				"pubdate",
				"thumb"
			};
			String channelIdStr = Long.toString(channelId);
			String selectionClause = "channel_id = ?";
			String[] selectionArgs = { channelIdStr };
			// The stored value is keyed by the channel id string; when present, only rows with
			// last_update at or after it are returned, e.g. channel 7 gives "channel_id = ? AND
			// last_update >= ?" with {"7", stored}.
			SharedPreferences preferences = getSharedPreferences("com.quaririo.masteranburungkacer.YouTubeRefreshDates", MODE_PRIVATE);
			String lastUpdate = preferences != null ? preferences.getString(channelIdStr, null) : null;
			if (lastUpdate != null) {
				selectionClause += " AND last_update >= ?";
				selectionArgs = new String[] { channelIdStr, lastUpdate };
			}
			return new CursorLoader(
					this,
					FeedContract.VideosTable.contentUri,
					projection,
					selectionClause,
					selectionArgs,
					"pubdate DESC"
				);
	}

	protected abstract String getFeedUrl();

	public final void refreshFeed(boolean force, boolean nextPage) {
		if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) return;
		ContentResolver resolver = getContentResolver();
		ContentValues channelInsertValues = new ContentValues();
		channelInsertValues.put("title", feedUrl);
		channelInsertValues.put("link", feedUrl);
		// Title and link are both the feed URL; the returned Uri is queried below for last_update
		// and its id becomes channelId.
		Uri channelUri = resolver.insert(FeedContract.ChannelsTable.contentUri, channelInsertValues);
		boolean update = false;
		String now = DateUtils.getCurrentTimestamp();
		Cursor cursor = resolver.query(channelUri, null, null, null, null);
		// A null or empty cursor leaves update false, so no refresh starts and channelId keeps its
		// old value.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				channelId = ContentUris.parseId(channelUri);
				update = true;
				// Non-forced calls refresh when last_update is blank or unparseable, or when
				// last_update plus 5 minutes is before now; last 10:00 and now 10:03 skips, now
				// 10:06 refreshes, and a null date on either side counts as due.
				if (!force) {
					String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
					if (lastUpdate != null && !lastUpdate.equals("")) {
						Date ts = DateUtils.parseTimestamp(lastUpdate);
						update = ts == null;
						if (ts != null) {
							Calendar cal = Calendar.getInstance();
							cal.setTime(ts);
							cal.add(Calendar.MINUTE, 5);
							Date nextUpdate = cal.getTime();
							Date nowDate = DateUtils.parseTimestamp(now);
							update = (nextUpdate != null && nowDate != null ? nextUpdate.compareTo(nowDate) : -1) < 0;
						}
					}
				}
			}
			cursor.close();
		}
		
		if (update) {
			// Forced refreshes from the menu skip the onRefreshStarted hook.
			if (!force) {
				onRefreshStarted();
			}

			IntentFilter filter = new IntentFilter("com.quaririo.masteranburungkacer.intent.action.FEED_PROCESSED");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        responseReceiver = new YouTubeResponseReceiver();
	        // Registered before the service starts so its completion broadcast cannot be missed.
	        registerReceiver(responseReceiver, filter);
			// reset updated date while refreshing
	        ContentValues channelUpdateValues = new ContentValues();
	        // A blank last_update marks the channel as refreshing; if the screen pauses before
	        // completion, the next non-forced call sees blank and refreshes again.
	        channelUpdateValues.put("last_update", "");
			resolver.update(FeedContract.ChannelsTable.contentUri, channelUpdateValues,
					"_id=?",
					new String[]{channelId + ""}
				);
			
			Intent intent = new Intent(this, YouTubeService.class);
			intent.putExtra("URL", feedUrl);
			intent.putExtra("CHANNEL_ID", channelId);
			intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
			intent.putExtra("NEXT_PAGE", nextPage);
			this.startService(intent);
		} else {
			// nothing to update
			unregisterResponseReceiver();
		}
	}

	protected abstract void onRefreshStopped();

	protected abstract void onRefreshStarted();
	
	@Override
	public void onLoaderReset(Loader cursorLoader) {
		swapCursor(null);
	}
	
	@Override
	public void onLoadFinished(Loader cursorLoader, Object cursor) {
		// Only loader id 1 feeds the list.
		if (cursorLoader.getId() == 1) {
			swapCursor((Cursor) cursor);
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}
	
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	/**
	 * Skips the 5-minute check but not the in-flight or empty-URL guard.
	 */
	public final void forceRefresh() {
		refreshFeed(true, false);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
		// refreshItem is null until this runs, which is why showRefreshing may only set
		// refreshPending.
		refreshItem = menu.findItem(R.id.refresh);
		// show the progress indicator requested before the menu existed
        if (refreshPending) showRefreshing();
		return super.onCreateOptionsMenu(menu);
	}
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                forceRefresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

	protected final void showRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.audio_refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	protected final void hideRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// Runs on every call, including from onPause when no refresh was active, so subclasses
		// must tolerate repeated stops.
		onRefreshStopped();
		refreshPending = false;
	}

	public class YouTubeStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if (url != null) {
				// Broadcasts for other feeds are ignored.
				if (url.equals(feedUrl)) {
					showRefreshing();
				}
			}
		}
	}

	public class YouTubeResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			if (intent.getAction().equals("com.quaririo.masteranburungkacer.intent.action.FEED_STARTING")) {
				showRefreshing();
			} else if (url != null) {
				if (url.equals(feedUrl)) {
					// STARTING true means the service is still working; otherwise the refresh is
					// done, the receiver is dropped and last_update is stamped with now.
					if (!starting) {
						hideRefreshing();
						unregisterResponseReceiver();

						String now = DateUtils.getCurrentTimestamp();
						ContentResolver resolver = getContentResolver();
				        ContentValues channelUpdateValues = new ContentValues();
				        // Restores the timestamp blanked in refreshFeed and restarts the 5-minute
				        // window.
				        channelUpdateValues.put("last_update", now);
						resolver.update(FeedContract.ChannelsTable.contentUri, channelUpdateValues,
								"_id=?",
								new String[]{channelId + ""}
							);
					} else {
						showRefreshing();
					}
				}
			}
		}
	}

	private void registerStartReceiver() {
		// onCreate and onResume both call this, so the guard prevents registering twice.
		if (startReceiver != null) return;
        IntentFilter filter = new IntentFilter("com.quaririo.masteranburungkacer.intent.action.FEED_STARTING");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        startReceiver = new YouTubeStartReceiver();
        registerReceiver(startReceiver, filter);
    }
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    // Retries the content ad once the delayed ad load fires.
	    AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tearing down here means an interrupted refresh leaves last_update blank and is redone by
		// onResume.
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		// stop all updating
		hideRefreshing();
		Intent intent = new Intent(this, YouTubeService.class);
		stopService(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		registerStartReceiver();
    	// After onCreate starts a refresh, this call returns early because responseReceiver is
    	// already set.
    	refreshFeed(false, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
