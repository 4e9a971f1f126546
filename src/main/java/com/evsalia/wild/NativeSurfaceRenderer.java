/*
 * Drives the native application's lifecycle from the GL render thread. The UI thread calls resume,
 * pause and destroy, which set flags under synch; onDrawFrame copies and clears them under the
 * lock, then outside it calls nativeResume, then input processing with nativeUpdate, then
 * nativePause, then nativeDispose. pause and destroy block until a frame has taken their flag. The
 * application is created on the first onSurfaceChanged.
 */
package com.evsalia.wild;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Connects native application with GLSurfaceView.
 */
final class NativeSurfaceRenderer implements GLSurfaceView.Renderer {
    private final NativeApplication app;
    private volatile boolean created = false;
    private volatile boolean running = false;
    private volatile boolean pause = false;
    private volatile boolean resume = false;
    private volatile boolean destroy = false;
    private final Object synch = new Object();

    public NativeSurfaceRenderer(NativeApplication app) {
        this.app = app;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Flags are copied so the native calls run without holding synch.
        boolean lrunning, lpause, ldestroy, lresume;


        synchronized (synch) {
            lrunning = running;
            lpause = pause;
            ldestroy = destroy;
            lresume = resume;

            if (resume) {
                resume = false;
            }

            // Waiters are released once the frame takes the flag, before nativePause or
            // nativeDispose runs later in this frame.
            if (pause) {
                pause = false;
                this.synch.notifyAll();
            }

            if (destroy) {
                destroy = false;
                this.synch.notifyAll();
            }
        }

        // Example: after resume both resume and running are set, so one frame calls nativeResume
        // and then updates; after pause, running is false, so the frame calls only nativePause.
        if (lresume) {
            app.nativeResume();
        }

        if (lrunning) {
            app.input.processEvents();
            app.nativeUpdate();
        }

        if (lpause) {
            app.nativePause();
        }

        if (ldestroy) {
            app.nativeDispose();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        synchronized (synch) {
            // The first surface change creates the application and starts updates, while later
            // changes only resize.
            if (!created) {
                app.initializeNewApplication();
                created = true;
                running = true;
            }

            app.nativeResize(width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        app.nativeOnGLSurfaceCreated();
    }

    void resume() {
        synchronized (synch) {
            running = true;
            this.resume = true;
        }
    }

    void pause() {
        synchronized (synch) {
            // Does nothing unless running, so pausing before creation or twice in a row returns at
            // once; an interrupt is only logged, and the wait continues.
            if (running) {
                running = false;
                pause = true;

                while (pause) {
                    try {
                        this.synch.wait();
                    } catch (InterruptedException ignored) {
                        Log.d("NativeSurfaceRenderer",
                                "waiting for pause synchronization failed!");
                    }
                }
            }
        }
    }

    void destroy() {
        synchronized (synch) {
            running = false;
            destroy = true;

            // Waits only when an application exists; otherwise it returns with the flag still set
            // for a later frame.
            if (created) {
                while (destroy) {
                    try {
                        this.synch.wait();
                    } catch (InterruptedException ignored) {
                        Log.d("NativeSurfaceRenderer",
                                "waiting for destroy synchronization failed!");
                    }
                }
            }
        }
    }

}
