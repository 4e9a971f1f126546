/*
 * Creates the app's sound effects and music tracks on Android, and pauses, resumes and frees them
 * together. newSound loads a file into the shared SoundPool and wraps the id it returns. newMusic
 * prepares a MediaPlayer and registers the wrapper in a list that pause, resume and dispose walk
 * under that list's lock. pause records which musics it stopped, so resume restarts only those.
 * dispose releases every registered music and then the pool.
 */
package com.badlogic.gdx.backends.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Sounds play from one SoundPool, and each music has a MediaPlayer of its own. Internal files are
 * opened through the app's assets, other files by their path.
 */
public final class AndroidAudio {
    private final SoundPool soundPool;
    private final AssetManager assets;
    private final int maxSimultaneousSounds;
    /**
     * Every music created and not yet disposed. It is also the lock that guards pausedMusics.
     */
    private final ArrayList<AndroidMusic> musics = new ArrayList<>();
    /**
     * Musics that pause stopped; resume plays and clears them. A disposed music is removed from
     * this list too, so resume never restarts a released player.
     */
    private final ArrayList<AndroidMusic> pausedMusics = new ArrayList<>();

    public AndroidAudio(Context context, int maxSimultaneousSounds) {
        // At most maxSimultaneousSounds streams play at once, on the music stream; the last
        // argument is the sample-rate converter quality, 0 here.
        this.soundPool = new SoundPool(maxSimultaneousSounds, AudioManager.STREAM_MUSIC, 0);
        this.assets = context.getAssets();
        this.maxSimultaneousSounds = maxSimultaneousSounds;
    }

    /** Pauses the musics that are playing, and the sound pool, until resume. */
    public void pause() {
        synchronized (musics) {
            for (AndroidMusic music : musics) {
                // Only playing musics are recorded, so a music the app paused itself stays paused
                // after resume.
                if (music.isPlaying()) {
                    music.pause();
                    pausedMusics.add(music);
                }
            }
        }
        soundPool.autoPause();
    }

    /** Plays again exactly the musics that pause paused. */
    public void resume() {
        synchronized (musics) {
            for (AndroidMusic music : pausedMusics)
                music.play();
            pausedMusics.clear();
        }
        soundPool.autoResume();
    }

    public void dispose() {
        synchronized (musics) {
            // The loop runs over a copy because each music's dispose removes itself from musics,
            // which would break iteration over the live list. Taking the lock again inside dispose
            // is fine because Java locks are reentrant.
            for (AndroidMusic music : new ArrayList<>(musics))
                music.dispose();
        }
        soundPool.release();
    }

    public Music newMusic(FileHandle file) {
        MediaPlayer player = new MediaPlayer();
        try {
            if (file.type() == FileType.Internal) {
                // Assets live inside the app package, so the player gets the package's descriptor
                // plus the asset's start offset and length within it.
                AssetFileDescriptor descriptor = assets.openFd(file.path());
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(file.file().getPath());
            }
            // prepare is synchronous, so a returned Music can play at once. On any failure the
            // player is released before the wrapping exception is thrown.
            player.prepare();
        } catch (Exception e) {
            player.release();
            throw new GdxRuntimeException("Error loading audio file: " + file.path(), e);
        }
        AndroidMusic music = new AndroidMusic(player);
        synchronized (musics) {
            musics.add(music);
        }
        return music;
    }

    public Sound newSound(FileHandle file) {
        int soundId;
        if (file.type() == FileType.Internal) {
            try {
                AssetFileDescriptor descriptor = assets.openFd(file.path());
                soundId = soundPool.load(descriptor, 1);
                descriptor.close();
            } catch (IOException e) {
                throw new GdxRuntimeException("Error loading audio file: " + file.path(), e);
            }
        } else {
            soundId = soundPool.load(file.file().getPath(), 1);
        }
        // A zero id from either branch is treated as a failed load.
        if (soundId == 0)
            throw new GdxRuntimeException("Error loading audio file: " + file.path());
        return new AndroidSound(soundId);
    }

    private final class AndroidMusic implements Music {
        private final MediaPlayer player;
        /**
         * True after newMusic's prepare. stop clears it because a stopped MediaPlayer must be
         * prepared again before start, which play then does.
         */
        private boolean prepared = true;

        AndroidMusic(MediaPlayer player) {
            this.player = player;
        }

        @Override
        public void play() {
            // Calling play while already playing does nothing, rather than restarting the track.
            if (player.isPlaying())
                return;
            try {
                if (!prepared) {
                    player.prepare();
                    prepared = true;
                }
                player.start();
            } catch (IOException e) {
                throw new GdxRuntimeException("Error playing music", e);
            }
        }

        @Override
        public void pause() {
            if (player.isPlaying())
                player.pause();
        }

        @Override
        public void stop() {
            player.stop();
            prepared = false;
        }

        @Override
        public boolean isPlaying() {
            return player.isPlaying();
        }

        @Override
        public void setLooping(boolean isLooping) {
            player.setLooping(isLooping);
        }

        @Override
        public void setVolume(float volume) {
            player.setVolume(volume, volume);
        }

        @Override
        public void dispose() {
            player.release();
            synchronized (musics) {
                musics.remove(this);
                pausedMusics.remove(this);
            }
        }
    }

    private final class AndroidSound implements Sound {
        private final int soundId;
        /** The latest playbacks, which stop ends. */
        private final ArrayList<Integer> streamIds = new ArrayList<>();

        AndroidSound(int soundId) {
            this.soundId = soundId;
        }

        @Override
        public long play(float volume) {
            // Same volume on both channels, priority 1, no loop (0) and normal rate (1).
            int streamId = soundPool.play(soundId, volume, volume, 1, 0, 1);
            synchronized (streamIds) {
                // Only the newest maxSimultaneousSounds ids are kept, dropping the oldest. With a
                // limit of 2, plays returning ids 4, 5 and 6 leave [5, 6], and stop then ends only
                // those.
                if (streamIds.size() == maxSimultaneousSounds)
                    streamIds.remove(0);
                streamIds.add(streamId);
            }
            return streamId;
        }

        @Override
        public void stop() {
            synchronized (streamIds) {
                for (int streamId : streamIds)
                    soundPool.stop(streamId);
                streamIds.clear();
            }
        }

        @Override
        public void dispose() {
            soundPool.unload(soundId);
        }
    }
}
