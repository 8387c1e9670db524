/*
 * One value, so every screen plays the same way.
 */
package com.quaririo.masteranburungkacer;

/**
 * How the audio screens play their tracks. AudioService streams each track with MediaPlayer,
 * the only player the app has.
 */
public enum PlayerType
{
	STREAM
}
