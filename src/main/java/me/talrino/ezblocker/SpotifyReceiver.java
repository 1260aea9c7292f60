/*
 * A broadcast receiver that forwards the artist and length extras to the shared blocker. The
 * artist is set before the length, so the mute that setLength logs names the new artist. A missing
 * length extra defaults to 0, which setLength ignores.
 */
package me.talrino.ezblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SpotifyReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.v("Called", "BR " + (MainActivity.EZBlocker != null));
    if (MainActivity.EZBlocker == null) { // No blocker instance yet, so start the activity
      Intent i = new Intent(context, MainActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(i);
    }

    Log.v("RECEIVE", intent.getIntExtra("length", 0) + " " + intent.getStringExtra("artist"));

    // startActivity returns before the activity runs, so if the blocker was missing, this
    // broadcast's values are dropped.
    if (MainActivity.EZBlocker != null) {
      MainActivity.EZBlocker.setArtistWithoutSearch(intent.getStringExtra("artist"));
      MainActivity.EZBlocker.setLength(intent.getIntExtra("length", 0));
    }
  }
}
