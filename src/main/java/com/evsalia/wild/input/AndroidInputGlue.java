/*
 * Wraps a libgdx AndroidInput created on a given SurfaceView; the back and menu keys are caught,
 * and processEvents drains queued input. The static native methods are the entry points that pass
 * touch coordinates with a pointer index, and key codes, to native code.
 */
package com.evsalia.wild.input;

import android.view.SurfaceView;

import com.badlogic.gdx.backends.android.AndroidInput;

/**
 * Wrapper to libgdx AndroidInput for accessing it from native;
 * every NativeApplication owns its own instance of this wrapper;
 */
public final class AndroidInputGlue {
    private final AndroidInput androidInput;

    public AndroidInputGlue(SurfaceView view) {
        androidInput = new AndroidInput(view);
        // Catching these keys keeps them inside AndroidInput, where WildActivity installs its
        // back-key listener.
        androidInput.setCatchBackKey(true);
        androidInput.setCatchMenuKey(true);
    }

    public void processEvents() {
        androidInput.processEvents();
    }

    public AndroidInput getInput() {
        return androidInput;
    }

    public native static void nativeTouchDown(int x, int y, int pointer);
    public native static void nativeTouchDragged(int x, int y, int pointer);
    public native static void nativeTouchUp(int x, int y, int pointer);
    public native static void nativeKeyDown(int keyCode);
    public native static void nativeKeyUp(int keyCode);
    public native static void nativeKeyTyped(char keyCode);
}
