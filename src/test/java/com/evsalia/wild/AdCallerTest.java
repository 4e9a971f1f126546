/*
 * Checks AdCaller's rate limit: an interstitial shows only if at least 3 min 3 s (183000 ms) have
 * passed since the time stored under P_AD_LAST_TIME in the ads preferences, and showing updates
 * that time.
 */
package com.evsalia.wild;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.evsalia.wild.lua.ext.AdCaller;
import com.google.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdCallerTest {

    /** Calls AdCaller from another thread, as the engine does; true when an ad was shown. */
    private static boolean showAd(MainActivity a) throws Exception {
        Field f = MainActivity.class.getDeclaredField("interstitial");
        f.setAccessible(true);
        InterstitialAd ad = (InterstitialAd) f.get(a);
        Thread engine = new Thread(() -> AdCaller.show(a));
        engine.start();
        engine.join(10000);
        // The ad is still ready once the calling thread ends, so the show is posted to the main
        // looper and happens only when the looper is idled.
        assertTrue(ad.isReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((InterstitialAd) f.get(a)).isReady());
        // After idling the field again holds a ready ad, while the ad read beforehand is no longer
        // ready only if it was shown.
        return !ad.isReady();
    }

    @Test
    public void showsAnAdAtMostOnceIn3Minutes3Seconds() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = a.getSharedPreferences("ads", Context.MODE_PRIVATE);
        long before = System.currentTimeMillis();
        assertTrue(showAd(a));
        long shown = prefs.getLong("P_AD_LAST_TIME", 0);
        assertTrue(shown >= before && shown <= System.currentTimeMillis());
        // 182000 ms ago is inside the 183000 ms window, so no ad shows; 183001 ms before the
        // stored time is past the window, so an ad shows.
        prefs.edit().putLong("P_AD_LAST_TIME", System.currentTimeMillis() - 182000).commit();
        assertFalse(showAd(a));
        prefs.edit().putLong("P_AD_LAST_TIME", shown - 183001).commit();
        assertTrue(showAd(a));
    }
}
