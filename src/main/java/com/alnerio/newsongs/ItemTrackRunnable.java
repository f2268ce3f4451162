/*
 * When run, closes dialog 3, stops the pending track-info request and fills the activity's track
 * fields from the item alone, leaving every other field blank, then marks info as loaded and shows
 * dialog 2.
 */
package com.alnerio.newsongs;

final class ItemTrackRunnable implements Runnable
{
    final Shoutcastradio_1603181374_2934bcc195 owner;
    final AudioItem item;

    ItemTrackRunnable(Shoutcastradio_1603181374_2934bcc195 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();

        owner.refreshOptionsMenu();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;

        owner.setIconsEnabled();

        owner.infoLoaded = true;
        owner.showDialog(2);
    }
}
