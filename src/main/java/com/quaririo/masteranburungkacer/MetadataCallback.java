/*
 * Receives the tags as a single TrackMetadata object.
 */
package com.quaririo.masteranburungkacer;

/**
 * Told, on the UI thread, of the tags a file lookup read.
 */
interface MetadataCallback
{
	void onMetadataLoaded(TrackMetadata metadata);
}
