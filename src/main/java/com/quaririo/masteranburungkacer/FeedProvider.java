/*
 * Serves two SQLite tables through a content provider, on table URIs and on row URIs that end in
 * an id. Each call maps its URI to a table name with the matcher, and a row URI also adds an "_id
 * = ?" condition and its argument. Queries watch the table URI and every write that changes rows
 * notifies it, so a list on either table refreshes after any change to that table.
 */
package com.quaririo.masteranburungkacer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The channels and videos of the YouTube feeds (FeedContract), kept in SQLite. A channel is known by its link:
 * inserting a link that is already stored returns the stored row's URI.
 */
public class FeedProvider extends ContentProvider {

	private static final int CHANNELS = 1;
	private static final int CHANNEL = 2;
	private static final int VIDEOS = 3;
	private static final int VIDEO = 4;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE, CHANNELS);
		// The "#" wildcard matches only digits, so a row URI must end in a numeric id.
		matcher.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE + "/#", CHANNEL);
		matcher.addURI(FeedContract.AUTHORITY, FeedContract.VideosTable.TABLE, VIDEOS);
		matcher.addURI(FeedContract.AUTHORITY, FeedContract.VideosTable.TABLE + "/#", VIDEO);
	}

	private SQLiteOpenHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Opened lazily: the file is created, and onCreate runs, on the first
			// getReadableDatabase or getWritableDatabase call.
			super(context, "feeds.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// link is UNIQUE, so the database itself also refuses a second channel row with the
			// same link.
			db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
			db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, video_id TEXT, description TEXT,"
					+ " pubdate TEXT, thumb TEXT, channel_id INTEGER, last_update TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Throws IllegalArgumentException for any URI the matcher does not know, and every public
	 * method passes it on to its caller.
	 */
	private static String table(Uri uri) {
		switch (matcher.match(uri)) {
			case CHANNELS:
			case CHANNEL:
				return FeedContract.ChannelsTable.TABLE;
			case VIDEOS:
			case VIDEO:
				return FeedContract.VideosTable.TABLE;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The table's URI, which the list observes. */
	private static Uri tableUri(Uri uri) {
		return Uri.withAppendedPath(FeedContract.contentUri, table(uri));
	}

	private static boolean isRow(Uri uri) {
		int match = matcher.match(uri);
		return match == CHANNEL || match == VIDEO;
	}

	/** A row URI narrows the selection to its id, which selectionArgs(...) adds as the last argument. */
	private static String selection(Uri uri, String selection) {
		if (!isRow(uri)) return selection;
		// Example: videos/7 with selection "channel_id = ?" and args ["3"] gives "(channel_id = ?)
		// AND _id = ?" with args ["3", "7"]; the parentheses keep an OR inside the caller's
		// selection from escaping the id check.
		return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
	}

	private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
		if (!isRow(uri)) return selectionArgs;
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
		args[args.length - 1] = Long.toString(ContentUris.parseId(uri));
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection(uri, selection),
				selectionArgs(uri, selectionArgs), null, null, sortOrder);
		// The notification URI is the table's, even for a row query, so a change to any row of the
		// table reaches this cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		// An insert of a channel with a link first looks the link up, so the same feed added twice
		// keeps one row.
		if (FeedContract.ChannelsTable.TABLE.equals(table) && values.getAsString("link") != null) {
			Cursor cursor = db.query(table, new String[] { "_id" }, "link = ?",
					new String[] { values.getAsString("link") }, null, null, null);
			try {
				// An existing link returns that row's URI without writing or notifying, and the
				// other values given are dropped.
				if (cursor.moveToFirst()) return ContentUris.withAppendedId(tableUri(uri), cursor.getLong(0));
			} finally {
				cursor.close();
			}
		}
		long id = db.insert(table, null, values);
		// db.insert returns -1 when the row cannot be written; then null goes back and no change
		// is announced.
		if (id == -1) return null;
		getContext().getContentResolver().notifyChange(tableUri(uri), null);
		return ContentUris.withAppendedId(tableUri(uri), id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection(uri, selection), selectionArgs(uri, selectionArgs));
		if (count > 0) getContext().getContentResolver().notifyChange(tableUri(uri), null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection(uri, selection),
				selectionArgs(uri, selectionArgs));
		if (count > 0) getContext().getContentResolver().notifyChange(tableUri(uri), null);
		return count;
	}
}
