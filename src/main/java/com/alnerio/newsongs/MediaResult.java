/*
 * An immutable holder for one lookup result, the type that onTrackInfoReceived accepts.
 */
package com.alnerio.newsongs;

/**
 * What a track lookup found; trackInfo is null when the track carries no tags.
 */
final class MediaResult
{
    final TrackInfo trackInfo;

    MediaResult(TrackInfo info)
    {
        trackInfo = info;
    }
}
