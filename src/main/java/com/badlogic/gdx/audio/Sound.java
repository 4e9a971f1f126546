package com.badlogic.gdx.audio;

/** A short sound held in memory, made by AndroidAudio.newSound. */
public interface Sound {
    /** Plays the sound at the given volume (0 to 1) and returns the id of that playback. */
    public long play(float volume);

    /** Stops every playback of the sound. */
    public void stop();

    public void dispose();
}
