/*
 * Runs when a track info request fails. It opens no info dialog and leaves the activity's track
 * info fields and showingTrackInfo unchanged.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178978TrackInfoErrorRunnable
  implements Runnable
{
  final Radio178978 this$0;

  Radio178978TrackInfoErrorRunnable(Radio178978 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Removes dialog 3, then reports failure; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
