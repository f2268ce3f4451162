/*
 * Routes a track-info loader's outcome for one item back to the activity: a result goes to
 * onTrackInfoReceived along with the item, and an error only records a message.
 */
package com.alnerio.newsongs;

final class ItemTrackCallback implements TrackInfoLoader.TrackCallback
{
    final Shoutcastradio_1603181374_2934bcc195 owner;
    final AudioItem item;

    ItemTrackCallback(Shoutcastradio_1603181374_2934bcc195 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(MediaResult result)
    {
        owner.onTrackInfoReceived(item, result);
    }

    @Override
    public final void onError(String message, int status_code)
    {
        // Only the messages of codes -3 and -1 are kept.
        if (status_code == -3 || status_code == -1)
        {
            owner.errorMessage = message;
        }
    }
}
