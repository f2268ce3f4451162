/*
 * When run, closes dialog 3 on the activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.alnerio.newsongs;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Shoutcastradio_1603181374_2934bcc195 owner;

    TrackInfoFailedRunnable(Shoutcastradio_1603181374_2934bcc195 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
