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
     * Receives the playlist as it was before expansion; playback stops using it.
     */
    static void playlistExpanded(Playlist before)
    {
        if (playlist == before)
        {
            playlist = null;
        }
    }
}
