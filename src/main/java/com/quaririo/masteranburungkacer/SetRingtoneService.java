/*
 * The work runs on IntentService's single worker thread, one request at a time, so the network
 * read and the file copy stay off the UI thread. onHandleIntent checks the type, the item and the
 * storage in that order, opens the source through openTrack, and builds the MediaStore row. From
 * Android 10 it lets the MediaStore create the file; before that it copies the file itself and
 * inserts a row for its path. Every path except a null intent ends in a broadcast.
 */
package com.quaririo.masteranburungkacer;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the system ringtone, notification sound or alarm sound. The track (an asset under
 * the playlist folder, a cached download, or else the remote file itself) is copied to the public
 * folder of its kind, added to the MediaStore and set as the default of that type. The outcome is
 * answered with the local broadcast RINGTONE_SET or ERROR (extra ERROR_MESSAGE). A live stream or
 * missing external storage is refused before anything is written.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extras and actions share the class-name prefix, so their keys cannot clash with those of
	 * other classes using the same local broadcasts.
	 */
	private static final String PREFIX = "com.quaririo.masteranburungkacer.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	/**
	 * Both audio screens keep their downloads in the cache registered under this name.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null) return;
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type defaults to ringtone. Any value other than the three RingtoneManager
		// types is refused before the item is looked at.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		final String directory;
		final int nameId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				nameId = R.string.alarm_sound;
				break;

			default:
				broadcastError("Invalid type: " + type);
				return;
		}

		// These checks come after the switch, because their messages need nameId to name the kind
		// of sound.
		if (item == null)
		{
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		if (item.source.isLive())
		{
			broadcastError(getString(R.string.unable_to_set_live_stream, getString(nameId)));
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			broadcastError(getString(R.string.unable_to_set_no_external_storage, getString(nameId)));
			return;
		}

		final ContentResolver resolver = getContentResolver();
		// try-with-resources closes the source stream on every path, including the early return
		// when the MediaStore refuses the row. A missing asset or an unreachable uri throws here
		// and lands in the catch below.
		try (InputStream in = openTrack(item, folder))
		{
			// The name is the uri's last path segment: a path of /music/b.mp3 gives b.mp3. A uri
			// with no path falls back to "track".
			String name = Uri.parse(item.uri).getLastPathSegment();
			if (name == null || name.length() == 0) name = "track";
			String mimeType = URLConnection.guessContentTypeFromName(name);
			// The guess works from the extension alone. A name without one, such as "track", or a
			// non-audio guess becomes audio/mpeg.
			if (mimeType == null || !mimeType.startsWith("audio/")) mimeType = "audio/mpeg";
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE,
					item.title != null && item.title.length() > 0 ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			if (item.artist != null) values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
			// Only the flag of the chosen type is true, so the file is offered just as that kind
			// of sound, and IS_MUSIC false keeps it from being listed as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			final Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// With scoped storage the MediaStore makes the file in the public folder, and the
				// copy is written through its uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// When insert returns null, nothing is copied, and the null uri is reported below.
				if (uri != null) copy(in, resolver.openOutputStream(uri));
			}
			else
			{
				final File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The mkdirs result is not checked. If the folder is missing, FileOutputStream
				// throws FileNotFoundException, which the catch reports.
				dir.mkdirs();
				final File file = new File(dir, name);
				// copy closes the output stream before returning, so file.length() below reads the
				// finished size.
				copy(in, new FileOutputStream(file));
				final String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);
				values.put(MediaStore.MediaColumns.SIZE, file.length());
				final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
				// A row left by an earlier copy to the same path is replaced.
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
				uri = resolver.insert(contentUri, values);
			}
			if (uri == null)
			{
				broadcastError("Unable to add " + name + " to the MediaStore");
				return;
			}
			// The system stores this MediaStore uri as the default, so the row has to exist before
			// the call.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			final Intent reply = new Intent(BROADCAST_RINGTONE_SET);
			reply.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException covers failures such as a SecurityException when the app may not
			// write system settings; the message sent is the exception's toString.
			broadcastError(e.toString());
		}
	}

	/**
	 * An asset opens under the playlist folder (folder "songs" and uri "a.mp3" open "songs/a.mp3").
	 * Any other track is read from its cached download when one is on disk, else from its uri.
	 */
	private InputStream openTrack(final AudioItem item, final String folder) throws IOException
	{
		if (item.isAsset())
		{
			String assetName = item.uri;
			if (folder != null && !"".equals(folder)) assetName = folder + "/" + assetName;
			return getAssets().open(assetName);
		}
		// A null cache is treated like a miss.
		final AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
		if (cache != null && cache.isCached(item.uri))
		{
			final String path = cache.getCachedPath(item.uri);
			// A cache entry whose file has since been deleted is ignored, and the track is read
			// from the network instead.
			if (new File(path).exists())
			{
				return new FileInputStream(path);
			}
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(final InputStream in, final OutputStream out) throws IOException
	{
		try (OutputStream output = out)
		{
			// The loop reads until read returns -1. Only the output stream is closed here, even on
			// failure; the input belongs to the caller.
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) output.write(buffer, 0, count);
		}
	}

	private void broadcastError(final String message)
	{
		final Intent reply = new Intent(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
