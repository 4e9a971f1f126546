package com.evsalia.wild.audio;

import android.content.Context;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.android.AndroidAudio;
import com.badlogic.gdx.files.FileHandle;

/**
 * Wrapper to libgdx AndroidAudio for accessing it from native code.
 */
public final class AndroidAudioGlue {
    private final AndroidAudio androidAudio;
    private boolean destroyed = false;

    /**
     * Creates the wrapped audio module and registers this object with the native side.
     *
     * @param context                 the AndroidApplication's context.
     */
    public AndroidAudioGlue(Context context) {
        this.androidAudio = new AndroidAudio(context, 16);
        // Registration happens last, so the native side only sees an object whose audio module
        // already exists.
        nativeRegisterAndroidAudio();
    }

    public void resume() {
        androidAudio.resume();
    }

    public void pause() {
        androidAudio.pause();
    }

    /**
     * Only the first call disposes the audio module; later calls do nothing.
     */
    public void destroy() {
        if (!destroyed) {
            androidAudio.dispose();
            destroyed = true;
        }
    }

    public Music newMusic(FileHandle file) {
        return androidAudio == null ? null : androidAudio.newMusic(file);
    }

    public Sound newSound(FileHandle fileHandle) {
        return androidAudio == null ? null : androidAudio.newSound(fileHandle);
    }

    /**
     * Native method for registering this audio object with the native side.
     * After that native code is able to use this object or create Sound and Music.
     */
    native void nativeRegisterAndroidAudio();

}
