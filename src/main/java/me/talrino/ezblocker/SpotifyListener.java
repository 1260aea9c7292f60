/*
 * A notification listener that reacts to notifications from packages whose name contains
 * com.spotify. It splits the ticker text on an em dash and passes the second part to setArtist on
 * the shared blocker. Notifications without ticker text, or posted before MainActivity.EZBlocker
 * exists, are ignored, and removals do nothing.
 */
package me.talrino.ezblocker;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SpotifyListener extends NotificationListenerService {
  @Override
  public void onNotificationPosted(StatusBarNotification statusBarNotification) {
    if (statusBarNotification.getPackageName().contains("com.spotify")) {
      if (MainActivity.EZBlocker != null && statusBarNotification.getNotification().tickerText != null) {
        Log.v("notify", statusBarNotification.getNotification().tickerText.toString());
        String[] parts = statusBarNotification.getNotification().tickerText.toString().split("\u2014");
        // Text with no em dash gives one part and is skipped.
        if (parts.length > 1)
          MainActivity.EZBlocker.setArtist(parts[1]);
      }
    }
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
  }
}
