/*
 * Plays short game effects through a SoundPool and one looping background track through a
 * MediaPlayer. loadSounds must run before playSound, because the sample map is created there.
 * Effects are skipped while sound is disabled in the options, and flip sounds are throttled. Only
 * one music track exists at a time: starting a different track stops and releases the current one
 * first.
 */
package com.garsavex.solitaire98.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import com.garsavex.solitaire98.R;
import com.garsavex.solitaire98.options.Options;

import java.util.HashMap;

public class SoundManager {
    public enum GameSound{
        FLIP,
        UNDO,
        RELOAD,
        HEAP,
        STOCKED,
        JUMP
    }

    public SoundPool pool;
    public SoundManager(){
        // API 21 and later build the pool with audio attributes and 12 streams; older versions use
        // the legacy constructor with 8 streams on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            pool = new SoundPool.Builder()
                    .setMaxStreams(12)//allow sounds to overlap
                    .setAudioAttributes(//media usage, sonification content
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build()
                    )
                    .build();
        }
        else{
            // Pre-API 21 structure.
            pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * Maps each effect to the sample ID that SoundPool.load returned; it is null until loadSounds
     * runs.
     */
    private HashMap<GameSound, Integer> IDs;

    public void loadSounds(Context ctx){
        IDs = new HashMap<>();
        IDs.put(GameSound.FLIP, pool.load(ctx, R.raw.sound_flip, 1));
        IDs.put(GameSound.UNDO, pool.load(ctx, R.raw.sound_undo, 1));
        IDs.put(GameSound.RELOAD, pool.load(ctx, R.raw.sound_reload, 1));
        IDs.put(GameSound.HEAP, pool.load(ctx, R.raw.sound_heap, 1));
        IDs.put(GameSound.STOCKED, pool.load(ctx, R.raw.sound_stocked, 1));
        IDs.put(GameSound.JUMP, pool.load(ctx, R.raw.sound_jump, 1));
    }

    /**
     * Time of the last flip that actually played, used to drop rapid repeats.
     */
    private long lastFlip;
    public void playSound(GameSound choice){
        if(!Options.isSoundEnabled())
            return;
        if(choice == GameSound.FLIP){
            long now = System.currentTimeMillis();
            // A flip within 200 ms of the last played flip is dropped, and only played flips reset
            // the timer: flips at 0, 150 and 250 ms play, skip and play.
            if(now - lastFlip < 200) {
                return;
            }
            lastFlip = System.currentTimeMillis();
        }
        // Priority 0, no looping and normal rate, at half volume on both channels.
        pool.play(
                IDs.get(choice),
                (float)0.5, (float)0.5, //left and right volume
                0,
                0,
                1.f
        );
    }

    ///// MUSIC /////
    private MediaPlayer music;
    private String musicID;

    /**
     * Play in a loop the music file with the given name from the /res/raw folder
     */
    public void startMusic(Context ctx, String src){
        // Requesting the track that is already loaded returns without restarting it; a different
        // name stops and releases the current player before creating the new one.
        if(music == null){
            music = MediaPlayer.create(ctx, Tools.getResId(ctx, src, "raw"));
        }else {
            if(src.equals(musicID))//already playing
                return;
            stopMusic();
            music = MediaPlayer.create(ctx, Tools.getResId(ctx, src, "raw"));
        }
        // MediaPlayer.create returns null when the resource cannot be prepared; in that case no
        // name is recorded and nothing plays.
        if(music != null){
            musicID = src;
            music.setLooping(true);
            music.start();
        }
    }

    public void pauseMusic(){
        if(music != null)
            music.pause();
    }

    public void resumeMusic(){
        // Only restarts a paused player; a playing one is left alone, and a stopped one no longer
        // exists because stopMusic nulls it.
        if(music != null  && !music.isPlaying()){
            music.seekTo(music.getCurrentPosition());
            music.start();
        }
    }

    public void stopMusic(){
        if(music != null){
            music.stop();
            music.release();
        }
        // Clearing both fields makes the next startMusic create a fresh player even for the same
        // name.
        music = null;
        musicID = null;
    }
}
