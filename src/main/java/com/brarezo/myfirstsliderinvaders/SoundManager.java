/*
 * Wraps a SoundPool for short effects and one MediaPlayer for music in static state. init must run
 * first, because load, unload, play and mute use the pool it creates; the pool and audio focus
 * request are set up only once, while later init calls only stop music and unmute. Music is set up
 * with prepareMusic and started by resumeMusic. mute pauses music and stops the last effect, and
 * unmute resumes music only if mute paused it.
 */
package com.brarezo.myfirstsliderinvaders;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

public class SoundManager {

	private static MediaPlayer mCurMusic;
	private static boolean mMusicPaused;
	private static boolean mMute;
	/**
	 * Only the most recent effect stream is tracked, so mute can stop just that one.
	 */
	private static int mLastStreamID;

    private static AudioManager m_manager;
    private static SoundPool m_pool;
    private static boolean m_init = false;
    private static boolean m_hasAudioFocus;

    @TargetApi(Build.VERSION_CODES.FROYO)
	public static void init(Activity context) {
    	context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	if (m_init == false) {
    		m_init = true;
            m_pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
            m_manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // getMethod throws on platforms without the focus API, which sends control to the
            // catch.
            try {
            	AudioManager.class.getMethod("requestAudioFocus",
            			AudioManager.OnAudioFocusChangeListener.class, int.class, int.class);
            	m_hasAudioFocus = m_manager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
					@Override
					public void onAudioFocusChange(int focusChange) {
    	    	    	Log.d("AUDIOFOCUS", "Focus changed " + focusChange );
						// Loss codes are negative and gain codes positive. Losing focus does not
						// pause the current music; it only blocks later resumeMusic calls.
						m_hasAudioFocus = (focusChange > 0);
					}
                    }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    	    	Log.d("AUDIOFOCUS", "Request "+ m_hasAudioFocus );
            } catch (Throwable e) {
            	// Audio focus API not available: assume focus
        		m_hasAudioFocus = true;
			}
    	}
		stopMusic();
    	mMute = false;
    }

    public static int load(Context context, int resId) {
    	return m_pool.load(context, resId, 1);
    }

    public static void unload(int soundId) {
    	m_pool.unload(soundId);
    }

    public static void play(int soundId) {
    	if (mMute == false) {
            // Plays at full volume, priority 1, with no loop and normal rate. While muted nothing
            // plays and the last stream id is kept.
            mLastStreamID = m_pool.play(soundId, 1, 1, 1, 0, 1);
    	}
    }

    public static void prepareMusic(Context context, int resourceId, boolean loop) {
    	try {
        	if (mCurMusic != null) stopMusic();
        	mMusicPaused = false;

        	// MediaPlayer.create returns null on failure; setLooping then throws, the exception is
        	// logged and mCurMusic stays null.
        	mCurMusic = MediaPlayer.create(context, resourceId);
        	mCurMusic.setLooping(loop);
		} catch (Exception ex) {
        	Log.e("SoundManager", "Error starting BGM", ex);
		}
    }

    public static void resumeMusic() {
    	try {
        	// Starts only with audio focus and when a player exists and is not already playing.
        	if (m_hasAudioFocus && mCurMusic!= null && !mCurMusic.isPlaying()) {
        		mCurMusic.start();
        	}
		} catch (Exception ex) {
        	Log.e("SoundManager", "Error starting BGM", ex);
		}
    }

    /**
     * Returns true only if it actually paused something, so mute can record whether unmute should
     * resume.
     */
    public static boolean pauseMusic() {
    	try {
        	if (mCurMusic != null && mCurMusic.isPlaying()) {
        		mCurMusic.pause();
        		return true;
        	}
		} catch (Exception ex) {
        	Log.e("SoundManager", "Error pausing BGM", ex);
		}
    	return false;
    }

    public static void stopMusic() {
    	if (mCurMusic != null) {
    		// stop and release have separate try blocks, so release still runs when stop throws.
    		try {
                mCurMusic.stop();
    		} catch (Exception ex) {
            	Log.e("SoundManager", "Error stopping BGM", ex);
    		}
    		try {
                mCurMusic.release();
    		} catch (Exception ex) {
            	Log.e("SoundManager", "Error releasing BGM", ex);
    		}
    		mCurMusic = null;
    	}
    }

	public static boolean isMuted() {
		return mMute;
	}

    // Global SE + BGM mute
	public static void mute() {
		mMusicPaused = pauseMusic();
		m_pool.stop(mLastStreamID);
		mMute = true;
	}

	public static void unmute() {
		// Music paused by mute is resumed once, then the flag is cleared.
		if (mMusicPaused) {
			resumeMusic();
			mMusicPaused = false;
		}
		mMute = false;
	}

}
