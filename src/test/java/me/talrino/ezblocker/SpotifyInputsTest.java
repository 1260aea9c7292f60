/*
 * Feeds the app the three kinds of input that carry Spotify's current track: the metadata-changed
 * broadcast, a notification passed to SpotifyListener, and an accessibility event passed to
 * SpotifyAS. Each helper builds the input as a Spotify package would send it and hands it over.
 * Each test then reads the music stream's mute state, where needed after the background artist
 * search has finished.
 */
package me.talrino.ezblocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class SpotifyInputsTest extends AppTest {

    private void broadcast(String artist, int length) {
        activity.sendBroadcast(new Intent("com.spotify.music.metadatachanged")
                .putExtra("artist", artist).putExtra("length", length));
        // The broadcast is delivered through the main looper, so idle() is needed before the
        // receiver has acted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The listener is called directly with a notification from the com.spotify.music package whose
     * ticker is the only text, so no system posting takes place.
     */
    private void notification(SpotifyListener listener, String ticker) {
        Notification notification = new Notification();
        notification.tickerText = ticker;
        listener.onNotificationPosted(new StatusBarNotification("com.spotify.music", "com.spotify.music",
                1, null, 0, 0, notification, Process.myUserHandle(), null, 0));
    }

    private void accessibilityEvent(SpotifyAS service, String text) {
        // The string goes into the event's text list, which SpotifyAS reads in place of a ticker.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.getText().add(text);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void metadataBroadcastMutesShortTracksAndUnmutesLongOnes() {
        // A 20-second track is expected to be muted and a 200-second one unmuted.
        broadcast("Jingle Maker", 20);
        assertTrue(muted());
        broadcast("Daft Punk", 200);
        assertFalse(muted());
    }

    @Test
    public void metadataBroadcastWithoutBlockerStartsMainActivity() {
        // With no Main, the broadcast should launch MainActivity. The shadow application records
        // the launch intent instead of starting the screen, and getNextStartedActivity reads it.
        MainActivity.EZBlocker = null;
        broadcast("Daft Punk", 200);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    // "ABC" is an ad though the search answers "ABC XYZ": names are compared whole, case ignored.
    // The search runs in the background, so the muting follows once its answer is in.
    @Test
    public void notificationMutesUnknownArtistAndUnmutesKnownOne() throws Exception {
        SpotifyListener listener = Robolectric.setupService(SpotifyListener.class);
        notification(listener, "Jingle \u2014 ABC");
        assertFalse(muted());
        awaitBackgroundTasks();
        assertTrue(muted());
        notification(listener, "Around the World \u2014 Daft Punk");
        awaitBackgroundTasks();
        assertFalse(muted());
    }

    @Test
    public void notificationWithoutTrackAndArtistIsIgnored() throws Exception {
        SpotifyListener listener = Robolectric.setupService(SpotifyListener.class);
        // One ticker is null and one has no em dash. Neither should start a search or change the
        // mute state, and neither should throw.
        notification(listener, null);
        notification(listener, "Spotify is playing");
        awaitBackgroundTasks();
        assertFalse(muted());
    }

    @Test
    public void artistBlockedFromNotificationStaysMuted() throws Exception {
        notification(Robolectric.setupService(SpotifyListener.class), "Around the World \u2014 Daft Punk");
        awaitBackgroundTasks();
        assertFalse(muted());
        // Block acts on the artist taken from the notification, "Daft Punk". The next update mutes
        // it even though the search knows that name.
        click(R.id.block);
        runFor(1);
        assertTrue(muted());
    }

    @Test
    public void accessibilityServiceWatchesSpotifyAndMutesUnknownArtist() throws Exception {
        SpotifyAS service = Robolectric.setupService(SpotifyAS.class);
        // onServiceConnected is called by hand. The stored service info then shows that the
        // service listens to events from the Spotify package only.
        service.onServiceConnected();
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertArrayEquals(new String[]{"com.spotify.music"}, info.packageNames);

        accessibilityEvent(service, "Jingle \u2014 ABC");
        assertFalse(muted());
        awaitBackgroundTasks();
        assertTrue(muted());
        // The text without a dash is skipped, so the mute state is decided by the "Daft Punk"
        // event that follows.
        accessibilityEvent(service, "Spotify is playing");
        accessibilityEvent(service, "Around the World \u2014 Daft Punk");
        awaitBackgroundTasks();
        assertFalse(muted());
    }
}
