/*
 * Fills the owning activity's track fields once track info for an item arrives, then closes dialog
 * 3 and shows dialog 2. Title and URL always come from the item; artist, album and genre come from
 * the info, or become empty when it is null.
 */
package com.alnerio.newsongs;

final class ItemDialogCallback implements DialogCallback
{
    final Shoutcastradio_1603181374_2934bcc195 owner;
    final AudioItem item;

    ItemDialogCallback(Shoutcastradio_1603181374_2934bcc195 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.stopTrackInfoRequest();

        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackUrl = item.url;

        owner.setIconsEnabled();

        // infoLoaded is set before refreshOptionsMenu so that the rebuilt menu sees the loaded
        // state.
        owner.infoLoaded = true;
        owner.refreshOptionsMenu();

        owner.showDialog(2);
    }
}
