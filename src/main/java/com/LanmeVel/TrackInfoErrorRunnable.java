/*
 * Removes dialog 3 from the radio activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.LanmeVel;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  
  TrackInfoErrorRunnable(Radio178960 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
  }
  
  protected final Radio178960 radio;
  
}
