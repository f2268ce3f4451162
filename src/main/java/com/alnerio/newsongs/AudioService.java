/*
 * Holds one shared playlist reference that both methods overwrite. It is volatile, so a value set
 * on one thread is seen by the others.
 */
package com.alnerio.newsongs;

/**
 * Keeps the playlist that playback uses in step with the playlist managers. No player lives here.
 */
final class AudioService
{
    static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void playlistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    /**
     * Receives the expanded playlist, which playback uses from then on.
     */
    static void playlistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
