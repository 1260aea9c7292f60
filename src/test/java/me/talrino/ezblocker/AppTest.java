/*
 * Base class for the Robolectric tests. Before each test it makes sure a WebStandIn is running and
 * set as the HTTP proxy, clears its recorded analytics pages, resets Main's static state and
 * launches MainActivity through its whole start-up. The helpers then let a test read the mute
 * state of the music stream and the blocklist file, click views, move the main looper's clock
 * forward and wait for queued AsyncTasks.
 */
package me.talrino.ezblocker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.WebStandIn;

/** Starts the app as the launcher does, with the web stand-in as its HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    // Artists that the stand-in's search knows; any other is taken for an ad.
    static WebStandIn web;

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // web is static, so one server is started per JVM and shared by every test class. Its
        // artist list is fixed when it is first built.
        if (web == null) {
            web = new WebStandIn("Daft Punk", "ABC XYZ");
        }
        // This runs before every test, so the proxy properties point at this server whenever
        // onCreate builds Main.
        web.useAsProxy();
        // The server outlives each test, so hits from earlier tests would stay in pages without
        // this.
        web.pages.clear();
        // Main keeps its state in static fields, which outlive a test.
        ReflectionHelpers.setStaticField(Main.class, "artist", "None");
        ReflectionHelpers.setStaticField(Main.class, "length", 0);
        ReflectionHelpers.setStaticField(Main.class, "muted", false);
        ReflectionHelpers.setStaticField(Main.class, "blocklistNeedsRefresh", true);
        // getStaticField hands back the set Main itself holds, so clearing it here empties Main's
        // blocklist in place.
        ReflectionHelpers.<HashSet<String>>getStaticField(Main.class, "m_blocklist").clear();
        MainActivity.EZBlocker = null;
        // setup() runs the activity through create, start and resume. So onCreate has already
        // built Main and posted the notification, and the first update waits one second ahead on
        // the main looper.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    boolean muted() {
        return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_MUSIC);
    }

    List<String> blocklist() throws IOException {
        // Each line of blocklist.txt in the app's files directory is one entry. If the file does
        // not exist, this throws an IOException.
        return Files.readAllLines(new File(activity.getFilesDir(), "blocklist.txt").toPath());
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Lets the app's update loop run for the given seconds. */
    void runFor(int seconds) {
        // Moves the main looper's clock forward and runs every task that falls due, so runFor(2)
        // lets the updater run twice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for the searches and analytics hits that the app has queued, then runs their answers. */
    void awaitBackgroundTasks() throws Exception {
        // SERIAL_EXECUTOR runs one task at a time in the order they were queued. When this empty
        // task finishes, every AsyncTask queued before it has finished its background work.
        // Waiting is capped at 10 seconds.
        FutureTask<Void> last = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(10, TimeUnit.SECONDS);
        // The results of those tasks are posted to the main looper, and idle() runs them there.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
