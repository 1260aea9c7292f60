/*
 * Checks MainActivity from the outside. It checks that start-up builds Main, shows the three
 * buttons and posts an ongoing notification that leads back to the screen, that the update loop
 * runs until the activity is destroyed, and that the mute, block and unblock buttons reach Main.
 */
package me.talrino.ezblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsScreenNotifiesAndUpdatesUntilDestroyed() {
        assertNotNull(MainActivity.EZBlocker);
        assertNotNull(activity.findViewById(R.id.mute));
        assertNotNull(activity.findViewById(R.id.block));
        assertNotNull(activity.findViewById(R.id.unblock));
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = notifications.getNotification(9876);
        // An ongoing flag means the user cannot swipe the notification away. The content intent
        // names MainActivity, so tapping the notification opens this screen.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // setArtistWithoutSearch skips the web search. So "Jingle Maker", an artist the search
        // does not know, should be muted by the first update one second later.
        MainActivity.EZBlocker.setArtistWithoutSearch("Jingle Maker");
        runFor(1);
        assertTrue(muted());

        // The mute click turns the mute off again. After destroy, runFor(2) would see the loop
        // mute "Jingle Maker" once more if the updater were still posted, so staying unmuted shows
        // the loop has stopped.
        click(R.id.mute);
        controller.destroy();
        assertNull(notifications.getNotification(9876));
        runFor(2);
        assertFalse(muted());
    }

    @Test
    public void muteButtonToggles() {
        click(R.id.mute);
        assertTrue(muted());
        click(R.id.mute);
        assertFalse(muted());
    }

    @Test
    public void blockAndUnblockButtonsEditTheBlocklistFile() throws Exception {
        MainActivity.EZBlocker.setArtistWithoutSearch("Daft Punk");
        // The file is expected to be rewritten after each block and unblock. Unblocking "Daft
        // Punk" leaves only "Jingle Maker" in it.
        click(R.id.block);
        assertEquals(Collections.singletonList("Daft Punk"), blocklist());
        MainActivity.EZBlocker.setArtistWithoutSearch("Jingle Maker");
        click(R.id.block);
        MainActivity.EZBlocker.setArtistWithoutSearch("Daft Punk");
        click(R.id.unblock);
        assertEquals(Collections.singletonList("Jingle Maker"), blocklist());
    }
}
