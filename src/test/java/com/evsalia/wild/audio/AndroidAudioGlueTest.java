/*
 * Checks that the audio glue plays sounds through its SoundPool and that music pauses and resumes
 * with the activity. A small file is written to local storage and registered with
 * ShadowMediaPlayer. The create listener records each player in creation order, so index 0 is
 * music and index 1 is stopped.
 */
package com.evsalia.wild.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.evsalia.wild.MainActivity;
import com.evsalia.wild.files.AndroidFileHandleGlue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioGlueTest {

    @Test
    public void soundAndMusicPlayAndMusicFollowsTheActivityLifecycle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FileHandle track = AndroidFileHandleGlue.newAndroidFileHandleForNative("/track.ogg", 2);
        AndroidFileHandleGlue.write(track, new byte[] {'O', 'g', 'g', 'S', 0, 2}, false);
        String path = track.file().getPath();
        // MediaInfo(60000, 0) gives the path a 60 s duration and no preparation delay, so players
        // can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Object nativeApplication = ReflectionHelpers.callInstanceMethod(controller.get(), "getNativeApplication");
        // audio and soundPool are private, so they are reached by reflection.
        AndroidAudioGlue audio = ReflectionHelpers.getField(nativeApplication, "audio");
        SoundPool soundPool = ReflectionHelpers.getField(ReflectionHelpers.getField(audio, "androidAudio"), "soundPool");

        Sound sound = audio.newSound(track);
        sound.play(0.5f);
        assertTrue(shadowOf(soundPool).wasPathPlayed(path));

        Music music = audio.newMusic(track);
        // Two players use the same file, one left playing and one stopped, to show that pause and
        // resume treat them differently.
        Music stopped = audio.newMusic(track);
        music.play();
        stopped.play();
        stopped.stop();
        assertEquals(State.STARTED, players.get(0).getState());
        assertTrue(music.isPlaying());

        controller.pause();
        assertEquals(State.PAUSED, players.get(0).getState());
        // Pausing the activity pauses the playing music and leaves the stopped one stopped.
        assertEquals(State.STOPPED, players.get(1).getState());

        controller.resume();
        assertEquals(State.STARTED, players.get(0).getState());
        // Resuming restarts only the music that was playing before the pause.
        assertEquals(State.STOPPED, players.get(1).getState());
    }
}
