/*
 * Calls Main directly to check that update mutes and blocklists artists by whether they are known,
 * and that a mute click sends one analytics hit.
 */
package me.talrino.ezblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MainTest extends AppTest {

    @Test
    public void updateMutesBlocklistedAndUnknownArtistsAndUnmutesKnownOnes() throws Exception {
        Main blocker = MainActivity.EZBlocker;
        blocker.setArtistWithoutSearch("Jingle Maker");
        // An artist the search doesn't know is muted by update and also written to blocklist.txt,
        // as the next assertion shows.
        blocker.update();
        assertTrue(muted());
        assertEquals(Collections.singletonList("Jingle Maker"), blocklist());

        blocker.setArtistWithoutSearch("ABC XYZ");
        blocker.update();
        assertFalse(muted());

        // "ABC XYZ" is known and was left unmuted, but once it is blocklisted update mutes it. It
        // is added to the file after the earlier entry.
        blocker.addToBlocklist();
        blocker.update();
        assertTrue(muted());
        assertEquals(Arrays.asList("Jingle Maker", "ABC XYZ"), blocklist());
    }

    @Test
    public void muteIsLoggedAndNoMoreHitsFollowWithinFiveSeconds() throws Exception {
        MainActivity.EZBlocker.setArtistWithoutSearch("Daft Punk");
        // The first click mutes and the second unmutes. Only one page, the mute with the artist's
        // name, is expected to reach the analytics server.
        click(R.id.mute);
        click(R.id.mute);
        awaitBackgroundTasks();
        assertEquals(Collections.singletonList("/android/mute/Daft Punk"), web.pages);
    }
}
