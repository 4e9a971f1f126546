/*
 * Stand-in for the Feiwo interstitial SDK (an ad service, not rebuilt): it keeps the key that it
 * was given, and showing only reports itself, with that key, through android.util.Log.
 */
package com.feiwo.view;

import android.content.Context;
import android.util.Log;

public class FwInterstitialManager {
    private static String key;

    public static void init(Context context, String appKey) {
        key = appKey;
    }

    public static void showInterstitial() {
        Log.d("FwInterstitialManager", "showInterstitial " + key);
    }

    public static void close() {
    }
}
