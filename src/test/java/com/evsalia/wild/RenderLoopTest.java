/*
 * Drives NativeSurfaceRenderer by hand, as a GL thread would, to check the order of engine calls
 * through surface changes, frames, pause, resume and exit, and the rules for initializing the
 * application listener. The renderer is reached through a private field of NativeApplication, and
 * engine calls are read back from the wild log tag.
 */
package com.evsalia.wild;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RenderLoopTest {
    /**
     * Volatile so that the drawing thread sees the stop set in finally.
     */
    private volatile boolean drawing = true;

    private static List<String> wild() {
        return ShadowLog.getLogsForTag("wild").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static NativeSurfaceRenderer renderer(NativeApplication app) throws Exception {
        Field f = NativeApplication.class.getDeclaredField("renderer");
        f.setAccessible(true);
        return (NativeSurfaceRenderer) f.get(app);
    }

    @Test
    public void framesDriveTheEngineThroughPauseResumeAndExit() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        NativeSurfaceRenderer r = renderer(a.getNativeApplication());
        ShadowLog.clear();
        r.onSurfaceChanged(null, 800, 480);
        r.onDrawFrame(null);
        List<String> log = wild();
        // The listener's identifier is taken from the first message, so both messages must name
        // the same listener.
        String listener = log.get(0).split(" ")[1];
        assertEquals(List.of("createApplicationListener " + listener, "nativeCreateNewApplication " + listener,
                "nativeResize 800 480", "nativeUpdate"), log);

        // Keeps frames coming from a separate thread while the lifecycle changes run on the test
        // thread.
        Thread gl = new Thread(() -> { while (drawing) { r.onDrawFrame(null); Thread.yield(); } });
        gl.start();
        try {
            c.pause();
            assertFalse(a.isInForeground());
            c.resume();
            assertTrue(a.isInForeground());
            Thread exit = new Thread(a.getNativeApplication()::runExitAction);
            exit.start();
            exit.join(10000);
            // runExitAction called from another thread only posts the finish; the activity
            // finishes once the main looper is idled.
            assertFalse(a.isFinishing());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.isFinishing());
            c.pause();
        } finally {
            // Stops the loop even when an assert fails, so the drawing thread does not outlive the
            // test.
            drawing = false;
            gl.join(10000);
        }
        // The first four messages come from the first frame, and the loop's many nativeUpdate
        // calls are dropped; the final pause after finishing adds nativeDispose.
        assertEquals(List.of("nativePause", "nativeResume", "nativePause", "nativeDispose"),
                wild().stream().skip(4).filter(m -> !m.equals("nativeUpdate")).collect(Collectors.toList()));
    }

    @Test
    public void rendererRules() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        NativeApplication app = c.get().getNativeApplication();
        NativeSurfaceRenderer r = renderer(app);
        Thread pause = new Thread(r::pause);
        pause.start();
        pause.join(10000);
        // Pausing before any surface exists must return rather than wait for a frame.
        assertFalse(pause.isAlive());
        assertThrows(RuntimeException.class, () -> app.initializeApplicationListener(null));

        ShadowLog.clear();
        r.onSurfaceChanged(null, 1, 2);
        r.onSurfaceChanged(null, 3, 4);
        List<String> log = wild();
        // The first surface change logs two entries before its resize and the second logs only its
        // resize, so the application is created just once.
        assertEquals(List.of("nativeResize 1 2", "nativeResize 3 4"), log.subList(2, log.size()));
        // Once the application is set up, a second initialization is refused with a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> app.initializeApplicationListener(c.get().createApplicationListener()));
    }
}
