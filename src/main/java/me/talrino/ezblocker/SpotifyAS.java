/*
 * An accessibility service that watches the Spotify app and hands artist names to the shared
 * blocker. onServiceConnected limits events to the com.spotify.music package. For
 * notification-state changes only, onAccessibilityEvent splits each text item on an em dash and
 * passes the part after the first dash to setArtist, which starts the ad check. Events that arrive
 * before MainActivity.EZBlocker is set are dropped.
 */
package me.talrino.ezblocker;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public class SpotifyAS extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        Log.v("Called", "AS " + (MainActivity.EZBlocker != null));
        if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            if (MainActivity.EZBlocker != null) {
                List<CharSequence> notificationList = accessibilityEvent.getText();
                for (int i = 0; i < notificationList.size(); i++) {
                    Log.v("SPOTIFYAS", notificationList.get(i).toString());
                    // "Song — Artist" splits into "Song " and " Artist", and setArtist trims the
                    // second part. With more dashes, only the second part is used.
                    String[] parts = notificationList.get(i).toString().split("\u2014");
                    if (parts.length > 1)
                        MainActivity.EZBlocker.setArtist(parts[1]);
                }
            }
        }
    }

    @Override
    public void onServiceConnected() {
        Log.v("AS", "Connected");
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        info.packageNames = new String[]{"com.spotify.music"};
        info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        // Events of the same type are delivered at most once per 100 ms.
        info.notificationTimeout = 100L;
        info.flags = AccessibilityServiceInfo.DEFAULT;

        this.setServiceInfo(info);
    }

    @Override
    public void onInterrupt() {
    }
}
