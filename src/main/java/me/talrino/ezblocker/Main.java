/*
 * Mutes the music stream when the current artist looks like an ad. Artist and length arrive from
 * the receiver, listener and accessibility service through setArtist, setArtistWithoutSearch and
 * setLength. The static fields hold the current artist, the mute state and a blocklist cached from
 * a private text file, so every Main instance shares them. An artist counts as an ad when it is in
 * the blocklist or when a Spotify artist search finds no matching name. Each mute or unmute is
 * also logged through Analytics on a background task.
 */
package me.talrino.ezblocker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;

import org.jsoup.Jsoup;

public class Main {
    private final String BLOCKLIST_PATH = "blocklist.txt";


    private final String UA = "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; Trident/6.0)";
    private final String EZBlockerVersion;
    private final String EZBlockerUA;
    private final String WEBSITE = "http://www.adblocker-site.example/projects/spotify-ad-blocker-ezblocker/";


    private static String artist = "None";
    private static int length;
    /**
     * Starts true so the first update loads the file. A failed read leaves it true, so the next
     * call tries again.
     */
    private static boolean blocklistNeedsRefresh = true;
    private static HashSet<String> m_blocklist = new HashSet<String>();

    private AudioManager audio;

    private Context context;


    private static boolean muted = false;

    private static boolean autoAdd = true;

    Analytics analytics;


    /**
     * Throws if the app's own package info can't be read.
     */
    public Main(Context context) throws PackageManager.NameNotFoundException, IOException {
        this.context = context;
        EZBlockerVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        EZBlockerUA = "EZBlockerAndroid " + EZBlockerVersion + " " + Build.VERSION.SDK_INT;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        analytics = new Analytics(context);
    }

    /**
     * A blocklist hit mutes at once without a search. Otherwise get() blocks the calling thread
     * until the search ends, and a positive answer adds the artist to the blocklist so later
     * updates skip the search.
     */
    public void update() {
        refreshBlocklist();
        if (artist == null || artist.length() < 1) {
            return;
        }
        if (isInBlocklist(artist)) {
            mute(1);
            return;
        }

        if (autoAdd) {
            try {
                Boolean res = new isAdTask().execute(artist).get();
                if (res) {
                    addToBlocklist();
                    mute(1);
                } else {
                    mute(0);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isInBlocklist(String artist) {
        if (m_blocklist.contains(artist)) {
            return true;
        }
        return false;
    }

    /**
     * The fixed id makes each new notification replace the last, and lets closeNotification cancel
     * it.
     */
    public void notify(String title, String message, boolean ongoing) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentIntent(intent)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setOngoing(ongoing);
        NotificationManager mNotificationManager =
                (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(9876, mBuilder.build());
    }

    public void closeNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(9876);
    }

    /**
     * Returns null on any I/O failure. The body is decoded as UTF-8 whatever charset the server
     * declares.
     */
    private String getPage(String url, String ua) {
        String page = null;
        try {
            byte[] body = Jsoup.connect(url).userAgent(ua).ignoreContentType(true).execute().bodyAsBytes();
            page = new String(body, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return page;
    }

    private String formEncode(String in) {
        return Uri.encode(in);
    }

    /**
     * Lowercases both strings, then drops everything outside a-z and 0-9. So "AC/DC" and "ac dc"
     * both become "acdc" and match, while "Björk" becomes "bjrk".
     */
    private boolean simpleCompare(String a, String b) {
        String regex = "[^a-z0-9]";
        return a.toLowerCase().replaceAll(regex, "").trim().equals(
                b.toLowerCase().replaceAll(regex, "").trim());
    }

    /**
     * Rebuilds the set from the file, trimming each line, and does nothing unless a change has
     * marked the set stale.
     */
    private void refreshBlocklist() {
        if (!blocklistNeedsRefresh) {
            return;
        }
        m_blocklist.clear();
        try {
            FileInputStream fis = context.openFileInput(BLOCKLIST_PATH);
            InputStreamReader in = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(in);
            String line;
            while ((line = br.readLine()) != null) {
                m_blocklist.add(line.trim());
            }
            in.close();
            br.close();
            fis.close();
            blocklistNeedsRefresh = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The set check keeps duplicate lines out of the file. The forced reload then makes the set
     * match what was written.
     */
    public void addToBlocklist() {
        if (artist == null || artist.length() < 1) {
            return;
        }
        try {
            if (!m_blocklist.contains(artist)) {
                m_blocklist.add(artist);
                FileOutputStream fos = context.openFileOutput(BLOCKLIST_PATH, Context.MODE_APPEND);
                fos.write((artist + "\n").getBytes());
                fos.close();
                Log.v("Add", artist);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        blocklistNeedsRefresh = true;
        refreshBlocklist();
    }

    /**
     * Keeps every non-blank line that doesn't exactly equal the artist (case-sensitive), then
     * overwrites the file in MODE_PRIVATE. If the file is missing, nothing is written.
     */
    public void removeFromBlocklist() {
        if (artist == null || artist.length() < 1) {
            return;
        }
        try {
            FileInputStream fis = context.openFileInput(BLOCKLIST_PATH);
            InputStreamReader in = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(in);
            String line, toKeep = "";
            while ((line = br.readLine()) != null) {
                if (line.trim().length() > 0 && !line.trim().equals(artist)) {
                    toKeep += line.trim() + "\n";
                }
            }
            in.close();
            br.close();
            fis.close();
            FileOutputStream fos = context.openFileOutput(BLOCKLIST_PATH, Context.MODE_PRIVATE);
            fos.write(toKeep.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        blocklistNeedsRefresh = true;
        refreshBlocklist();
    }

    /**
     * Mode 0 unmutes, mode 1 mutes, and any other value does nothing. Both modes log the action
     * with the current artist in the page path.
     */
    private void mute(int mode) {
        if (mode == 0) {
            muted = false;
            audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
            audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
            Log.v("Mute", "unmute");
            new LogActionTask().execute("/android/unmute/" + artist.trim());
        } else if (mode == 1) {
            // Before API 23 mute requests add up, and each needs its own unmute
            if (!muted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
                audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
            muted = true;
            Log.v("Mute", "mute");
            new LogActionTask().execute("/android/mute/" + artist.trim());
        }
    }

    /**
     * Only the name before the first comma is kept, so "Artist A, Artist B" becomes "Artist A".
     * Returns false without searching for null input, input of one character or less, or input
     * equal to the stored artist.
     */
    public boolean setArtist(String in) {
        if (in != null && in.length() > 1 && !artist.equals(in)) {
            if (in.contains(","))
                artist = in.split(",")[0].trim();
            else
                artist = in.trim();
        } else {
            return false;
        }

        // The search runs in the background; its answer mutes or unmutes on the main thread
        new isAdTask() {
            @Override
            protected void onPostExecute(Boolean res) {
                if (res) {
                    mute(1);
                } else {
                    mute(0);
                }
            }
        }.execute(artist);

        return true;
    }

    /**
     * Uses the same choice of name as setArtist but starts no search, and doesn't trim input that
     * has no comma. The mute decision is then left to setLength.
     */
    public void setArtistWithoutSearch(String in) {
        if (in != null && in.length() > 1 && !artist.equals(in)) {
            if (in.contains(","))
                artist = in.split(",")[0].trim();
            else
                artist = in;
        }
    }

    /**
     * Ignores lengths of 1 or less and a repeat of the stored length. A length of 30 mutes at
     * once. A length of 200 blocks the calling thread for one second and then unmutes.
     */
    public boolean setLength(int length) {
        if (length <= 1 || length == this.length) {
            return false;
        }
        this.length = length;
        if (length < 31) {
            mute(1);
        } else {
            SystemClock.sleep(1000);
            mute(0);
        }
        return true;
    }

    public void muteClick() {
        if (muted) {
            mute(0);
        } else {
            mute(1);
        }
    }

    /**
     * Moves the Analytics network call off the main thread. Returns false when analytics is null.
     */
    private class LogActionTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String[] strings) {
            if (analytics == null)
                return false;
            analytics.logAction(strings[0]);
            return true;
        }
    }

    /**
     * Runs isAd in the background. update reads the answer through get(), and setArtist reads it
     * in an onPostExecute override.
     */
    private class isAdTask extends AsyncTask<String, Integer, Boolean> {

        // An artist that Spotify's search doesn't know is taken to be an ad
        private boolean isAd(String artist) {
            try {
                String url = "http://ws.spotify.com/search/1/artist.json?q=" + formEncode(artist);
                String page = getPage(url, UA);
                Gson gson = new Gson();
                SpotifyAnswer answer = gson.fromJson(page, SpotifyAnswer.class);
                // An empty result list returns true. Any exception, such as a null page from
                // getPage or a missing artists list, falls to the catch and returns false, so
                // errors lead to unmuting.
                for (SpotifyAnswer.Artist found : answer.artists) {
                    if (simpleCompare(found.name, artist)) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(String[] strings) {
            return isAd(strings[0]);

        }
    }
}
