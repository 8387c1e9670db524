/*
 * A plain holder for one track, passed between components as a Parcelable. A track's identity is
 * its source plus its uri; title and the tag fields take no part. There is no equals override, so
 * collections compare items by reference.
 */
package com.quaririo.masteranburungkacer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. An asset track's uri is a file name under the playlist folder;
 * other tracks have a full URL.
 */
public class AudioItem implements Parcelable
{
	/**
	 * A REMOTE item with an empty uri, so isSameTrack is true only against another REMOTE item
	 * whose uri is also empty.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", AudioSource.REMOTE);

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public AudioSource source;

	public AudioItem(final String uri, final String title, final String description, final AudioSource source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * The one item that stands for "no track"; it matches no track of a playlist.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * True when both are null, or both name the same track.
	 */
	public static boolean areSame(final AudioItem a, final AudioItem b)
	{
		// a == b covers two nulls and the same object. When only b is null, isSameTrack returns
		// false.
		return a == b || a != null && a.isSameTrack(b);
	}

	public boolean isSameTrack(final AudioItem other)
	{
		// TextUtils.equals counts two null uris as equal.
		return other != null && source == other.source && TextUtils.equals(uri, other.uri);
	}

	/** Only remote files can be downloaded to the cache; assets are local and live streams never end. */
	public boolean isDownloadable()
	{
		return source == AudioSource.REMOTE;
	}

	public boolean isAsset()
	{
		return source == AudioSource.ASSET;
	}

	/** A remote file or stream has a URL worth sharing; an asset's name means nothing elsewhere. */
	public boolean hasShareableUri()
	{
		return source != AudioSource.ASSET && !TextUtils.isEmpty(uri);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// The write order must match the reads in createFromParcel. album, artist and year are
		// written even when null.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(final Parcel in)
		{
			final String uri = in.readString();
			final String title = in.readString();
			final String description = in.readString();
			final String album = in.readString();
			final String artist = in.readString();
			final String year = in.readString();
			// The source is read last, matching the write order, and turned back from its enum
			// name.
			final AudioItem item = new AudioItem(uri, title, description, AudioSource.valueOf(in.readString()));
			item.album = album;
			item.artist = artist;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size)
		{
			return new AudioItem[size];
		}
	};
}
