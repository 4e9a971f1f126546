/*
 * Checks that touch and key input is queued and reaches the engine only when processEvents runs,
 * in arrival order, and that a back-key listener, once set, takes the back key instead of the
 * engine. Engine calls are read from the wild log tag.
 */
package com.evsalia.wild.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidInput.OnBackKeyListener.Action;
import com.evsalia.wild.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AndroidInputGlueTest {

    private static List<String> engineCallsAfter(AndroidInputGlue input) {
        // Clearing first leaves only the calls that this processEvents makes.
        ShadowLog.clear();
        input.processEvents();
        return ShadowLog.getLogsForTag("wild").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void touchesAndKeysReachTheEngineInOrderAndTheBackKeyGoesToTheListenerFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object nativeApplication = ReflectionHelpers.callInstanceMethod(activity, "getNativeApplication");
        AndroidInputGlue input = ReflectionHelpers.getField(nativeApplication, "input");
        View view = ReflectionHelpers.callInstanceMethod(nativeApplication, "getSurfaceView");

        // Down, move and up at (10,20), (15,25) and (16,26) become touch down, dragged and up at
        // the same coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 15, 25, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 16, 26, 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Key A is keycode 29, and its typed character 97 comes between key down and key up.
        assertEquals(Arrays.asList("nativeTouchDown 10 20 0", "nativeTouchDragged 15 25 0", "nativeTouchUp 16 26 0",
                "nativeKeyDown 29", "nativeKeyTyped 97", "nativeKeyUp 29"), engineCallsAfter(input));
        // The queue was emptied, so a second round of processing calls nothing.
        assertEquals(Collections.emptyList(), engineCallsAfter(input));

        pressBack(activity);
        // With no listener set, back goes to the engine as keycode 4 and the activity does not
        // finish.
        assertEquals(Arrays.asList("nativeKeyDown 4", "nativeKeyUp 4"), engineCallsAfter(input));
        assertFalse(activity.isFinishing());

        List<Action> handled = new ArrayList<>();
        input.getInput().setOnBackKeyListener(action -> handled.add(action));
        pressBack(activity);
        // With a listener set, both back events go to it as DOWN and UP, the engine gets nothing,
        // and the activity still stays open.
        assertEquals(Collections.emptyList(), engineCallsAfter(input));
        assertEquals(Arrays.asList(Action.DOWN, Action.UP), handled);
        assertFalse(activity.isFinishing());
    }
}
