/*
 * Runs the app's one screen and drives a Main instance from it. onCreate builds Main, posts a
 * notification and starts a loop on the main thread that calls update once a second. onDestroy
 * stops that loop and closes the notification. The three click handlers pass button presses
 * straight to Main. Main is held in a public static field, so any code that reads EZBlocker shares
 * the instance.
 */
package me.talrino.ezblocker;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.io.IOException;

public class MainActivity extends Activity {
    public static Main EZBlocker;

    private final Handler handler = new Handler();
    /**
     * Each run posts itself again 1000 ms later, so update keeps running about once a second until
     * onDestroy removes it.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            EZBlocker.update();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            EZBlocker = new Main(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        EZBlocker.notify(getString(R.string.app_name), getString(R.string.running), true);
        handler.postDelayed(updater, 1000);
    }

    @Override
    protected void onDestroy() {
        // The loop is removed first so that no update runs after this screen has gone.
        handler.removeCallbacks(updater);
        EZBlocker.closeNotification();
        super.onDestroy();
    }

    public void muteClick(View view) {
        EZBlocker.muteClick();
    }

    public void blockClick(View view) {
        EZBlocker.addToBlocklist();
    }

    public void unblockClick(View view) {
        EZBlocker.removeFromBlocklist();
    }
}
