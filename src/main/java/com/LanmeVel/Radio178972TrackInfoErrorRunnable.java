/*
 * Runnable that removes dialog 3 from Radio178972 and shows a long unable_to_get_track_info toast.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178972TrackInfoErrorRunnable
implements Runnable
{
    final Radio178972 this$0;

    Radio178972TrackInfoErrorRunnable(Radio178972 radio178972)
    {
        this$0 = radio178972;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
