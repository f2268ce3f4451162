/*
 * A serializable track entry; Playlist stores these and PlaylistExpander fills all four fields.
 */
package com.alnerio.newsongs;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable
{
    private static final long serialVersionUID = 1L;

    String title;
    String url;
    String description;
    String trackType;
}
