/*
 * Binds an activity to a native shared library that draws through an OpenGL ES 2.0 GLSurfaceView.
 * The constructor loads and initializes the library at most once per process, then sets up file
 * glue, the renderer, the surface view and the input and audio glue. The activity forwards onPause
 * and onResume; on its first surface change the renderer calls initializeNewApplication, which
 * uses a listener set through initializeApplicationListener or else builds one with the creator.
 * The default exit action finishes the activity on the UI thread.
 */
package com.evsalia.wild;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.evsalia.wild.audio.AndroidAudioGlue;
import com.evsalia.wild.files.AndroidFileHandleGlue;
import com.evsalia.wild.input.AndroidInputGlue;

public class NativeApplication {
    private static boolean sharedLibLoaded = false;

    private final NativeSurfaceRenderer renderer;
    private final Context context;
    private final GLSurfaceView surfaceView;
    final AndroidInputGlue input;
    private final AndroidAudioGlue audio;
    private final NativeApplicationListener.NativeApplicationListenerCreator nativeApplicationListenerCreator;

    private NativeApplicationListener applicationListener;
    private Runnable onExitAction;

    /**
     * The first resume comes before the renderer has created the application on its first surface
     * change, so only later resumes ask the renderer to resume.
     */
    private volatile boolean firstResume = true;

    public NativeApplication(final Activity activity, String nativeSharedLibName,
            NativeApplicationListener.NativeApplicationListenerCreator nativeApplicationListenerCreator) {
        this.context = activity;
        onExitAction = new Runnable() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        };
        this.nativeApplicationListenerCreator = nativeApplicationListenerCreator;

        // A class-wide lock, so instances built at the same time load and initialize the library
        // only once.
        synchronized (NativeApplication.class) {
            if (!sharedLibLoaded) {
                System.loadLibrary(nativeSharedLibName);
                nativeInitializeEnvironment();
                sharedLibLoaded = true;
            }
        }
        
        AndroidFileHandleGlue.initialize(activity);

        renderer = new NativeSurfaceRenderer(this);
        surfaceView = createSurfaceView(activity, renderer);
        
        input = new AndroidInputGlue(surfaceView);
        audio = new AndroidAudioGlue(activity);
    }
    
    
    /**
     * Rejects null and a second call; to be used instead of the creator, it must run before the
     * first surface change.
     */
    public void initializeApplicationListener(NativeApplicationListener applicationListener) {
        if (applicationListener == null)
            throw new RuntimeException("Application Listener cannot be null.");

        if (this.applicationListener != null)
            throw new RuntimeException("Application Listener can be set only once.");

        this.applicationListener = applicationListener;
    }

    
    public void setOnExitAction(Runnable onExitAction) {
        this.onExitAction = onExitAction;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public final Context getContext() {
        return context;
    }


    /**
     * Renderer pause and destroy wait for onDrawFrame to take their flags, so they come before
     * surfaceView.onPause stops the render thread; destroy runs only when the activity is
     * finishing.
     */
    public void onPause(Activity activity) {
        audio.pause();
        renderer.pause();

        if (activity.isFinishing())
            this.destroy();

        surfaceView.onPause();
    }

    /**
     * Audio resumes first, then the surface view restarts rendering.
     */
    public void onResume(Activity activity) {
        audio.resume();
        surfaceView.onResume();

        if (firstResume == false) {
            renderer.resume();
        } else {
            firstResume = false;
        }
    }

    private void destroy() {
        audio.destroy();

        renderer.destroy();
    }
    
    /**
     * Running this method will run runnable which was prepared in
     * NativeApplication construction. By default it will finish current
     * activity on the UI thread. You can overwrite it by setting your own
     * runnable with {@link #setOnExitAction(Runnable)}.
     */
    public void runExitAction() {
        // setOnExitAction accepts null, which makes this call do nothing.
        if (onExitAction != null)
            onExitAction.run();
    }
    
    /**
     * Runs on the render thread from onSurfaceChanged; a listener set beforehand takes priority
     * over the creator, and with neither one it throws.
     */
    void initializeNewApplication() {
        NativeApplicationListener nal = applicationListener;
        if (nal == null) {
            if (nativeApplicationListenerCreator != null) {
                nal = nativeApplicationListenerCreator.createNativeApplicationListener();
                initializeApplicationListener(nal);
            } else {
                String errorMessage = "Both NativeApplicationListener and NativeApplicationListenerCreator weren't set.";
                errorMessage += " Provide NativeApplicationListenerCreator in constructor";
                errorMessage += " or manually initialize NativeApplicationListener with";
                errorMessage += " NativeApplication#initializeApplicationListener(NativeApplicationListener).";
                throw new RuntimeException(errorMessage);
            }
        }

        nativeCreateNewApplication(nal);
    }

    native void nativeInitializeEnvironment();

    native void nativeCreateNewApplication(NativeApplicationListener nativeApplicationListener);

    native void nativeOnGLSurfaceCreated();

    native void nativeResume();

    native void nativeUpdate();

    native void nativePause();

    native void nativeDispose();

    native void nativeResize(int width, int height);

    
    /**
     * ES 2.0 context, focusable so it gets key and touch input, and keeps the screen on while
     * shown.
     */
    private static GLSurfaceView createSurfaceView(Context context,
            NativeSurfaceRenderer renderer) {

        final GLSurfaceView surfaceView = new GLSurfaceView(context);
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setRenderer(renderer);
        surfaceView.setKeepScreenOn(true);

        return surfaceView;
    }


}
