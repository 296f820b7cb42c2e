/*
 * Removes dialog 3 and reports a failed track info lookup with a long toast, using the outer
 * activity as the Context.
 */
package com.LanmeVel;

import android.widget.Toast;

final class Radio178963TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Radio178963 this$0;
    
    Radio178963TrackInfoErrorRunnable(Radio178963 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
