/*
 * Checks what launching MainActivity sets up: the custom application class, the Feiwo interstitial
 * shown with the key it was initialized with, a full-screen window whose content holds the
 * engine's surface view, and the engine's native start-up calls in order.
 */
package com.evsalia.wild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

import go.MyApplicaition;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launchShowsTheFeiwoAdAndInitializesTheEngineInAFullScreenWindow() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof MyApplicaition);
        // FwInterstitialManager logs showInterstitial with the key given to init, so this message
        // shows that init received FEIWO_APP_KEY before the ad was shown.
        assertEquals("showInterstitial FEIWO_APP_KEY",
                ShadowLog.getLogsForTag("FwInterstitialManager").get(0).msg);

        int flags = activity.getWindow().getAttributes().flags;
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.getNativeApplication().getSurfaceView(), content.getChildAt(0));

        // These three native calls, in this order and with no others, are all that the launch logs
        // under the wild tag.
        assertEquals(Arrays.asList("nativeInitializeEnvironment", "nativeInitialize", "nativeRegisterAndroidAudio"),
                ShadowLog.getLogsForTag("wild").stream().map(log -> log.msg).collect(Collectors.toList()));
    }
}
