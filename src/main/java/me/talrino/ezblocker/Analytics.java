/*
 * Builds a Google Analytics tracking-pixel URL for a page name and fetches it with Jsoup, sending
 * at most one hit every five seconds. The constructor captures values that every later hit reuses:
 * the app's version name, a visitor id cut from the device id, and a start time in seconds.
 * logAction does blocking network I/O, so callers run it on a background task.
 */
package me.talrino.ezblocker;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import org.jsoup.Jsoup;

public class Analytics {
    private final String domainHash = "69214020";
    private final String source = "EZBlockerAndroid";
    private final String sessionNumber = "1";
    private final String campaignNumber = "1";
    private int runs = 1;
    private String visitorId;
    private String medium;
    private String language = Locale.getDefault().getLanguage();
    private String screenRes = "1x1";
    private long starttime;
    private long lasttime;
    private final String trackingId = "UA-00000000-0";
    private Random rnd;
    private long lastLog = 0;
    /**
     * Minimum number of seconds between two sent hits, compared against lastLog in logAction.
     */
    private long diff = 5;

    /**
     * Any failure here, such as a missing device id or one shorter than nine characters, is only
     * printed, and the fields not yet set keep their defaults.
     */
    public Analytics(Context context) {
        try {
            medium = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            rnd = new Random();
            visitorId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId().substring(0, 9);
            starttime = System.currentTimeMillis() / 1000L;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logAction(String pagename) {
        lasttime = System.currentTimeMillis() / 1000L;
        // With diff 5 and lastLog 97, a call at second 100 returns without sending and one at 102
        // sends. lastLog starts at 0, so the first call always sends.
        if (lasttime - lastLog < diff) {
            return;
        }
        lastLog = lasttime;
        StringBuilder request = new StringBuilder();

        request.append("http://www.google-analytics.com/__utm.gif?");
        request.append("utmwv=4.6.5&");
        // A fresh random number on each hit keeps every request URL distinct.
        request.append("utmn=" + rnd.nextInt(999999999) + "&");
        request.append("utmcs=-&");
        request.append("utmsr=" + screenRes + "&");
        request.append("utmsc=-&");
        request.append("utmul=" + language + "&");
        request.append("utmje=-&");
        request.append("utmfl=-&");
        request.append("utmdt=" + Uri.encode(pagename) + "&");
        request.append("utmp=" + Uri.encode(pagename) + "&");
        request.append("utmac=" + trackingId + "&");
        request.append("utmcc=");

        // The cookie's fields are domain hash, visitor id, first, previous and current visit
        // times, and a run count. runs++ reports 1 on the first sent hit and 2 on the next.
        request.append("__utma%3D" + domainHash + ".");
        request.append(visitorId + ".");
        request.append(starttime + ".");
        request.append(lasttime + ".");
        request.append(starttime + ".");
        request.append(runs++ + "%3B%2B");

        request.append("__utmz%3D" + domainHash + ".");
        request.append(lasttime + ".");
        request.append(1 + ".");
        request.append(1 + ".");

        request.append("utmcsr%3D" + source + "%7C");
        request.append("utmccn%3D(" + medium + ")%7C");
        request.append("utmcmd%3D" + medium + "%7C");
        request.append("utmcct%3D%2Fd31AaOM%3B");


        try {
            Jsoup.connect(request.toString()).ignoreContentType(true).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.v("LogAction", pagename);
    }
}
