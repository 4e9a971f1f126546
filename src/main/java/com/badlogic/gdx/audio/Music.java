/*
 * Controls one streamed track: play, pause, stop, loop and volume, and frees it with dispose.
 */
package com.badlogic.gdx.audio;

/** A streamed track, made by AndroidAudio.newMusic. */
public interface Music {
    public void play();

    public void pause();

    public void stop();

    public boolean isPlaying();

    public void setLooping(boolean isLooping);

    public void setVolume(float volume);

    public void dispose();
}
