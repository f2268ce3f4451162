/*
 * A single-method interface for handing a tag result to its receiver.
 */
package com.alnerio.newsongs;

/**
 * Receives the tags of a track, or null when there are none.
 */
interface DialogCallback
{
    void onTrackInfo(TrackInfo info);
}
