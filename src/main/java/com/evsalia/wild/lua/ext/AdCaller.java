package com.evsalia.wild.lua.ext;

import android.content.Context;

import com.evsalia.wild.MainActivity;

/**
 * Asks the given MainActivity, on its UI thread, to show an ad.
 */
public class AdCaller {
    public static void show(Context context) {
        // The context must be a MainActivity, or the cast throws ClassCastException. timeForAd()
        // always runs on the UI thread.
        final MainActivity activity = (MainActivity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.timeForAd();
            }
        });
    }
}
