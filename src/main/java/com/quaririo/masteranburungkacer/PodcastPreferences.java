/*
 * Static only: the private constructor blocks instances, and getPlayerType ignores its context and
 * returns a constant.
 */
package com.quaririo.masteranburungkacer;

import android.content.Context;

/**
 * Player settings of the audio screens. The app has a single player, so the type is always
 * STREAM.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerType getPlayerType(final Context context)
	{
		return PlayerType.STREAM;
	}
}
