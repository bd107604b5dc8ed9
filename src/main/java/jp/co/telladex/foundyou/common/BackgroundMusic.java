/*
 * Owns two looping players, the main theme and the game track, of which one is current at a time,
 * plus the music volume saved in the app's shared preferences. Playing a track pauses the other
 * one and starts the chosen track from its beginning. Activities call onPause and onResume from
 * their own lifecycle, and setShouldContinue lets a screen keep the music playing through one
 * onPause before the flag is cleared. A volume change updates both players, the stored preference
 * and every registered listener.
 */
package jp.co.telladex.foundyou.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.HashSet;
import java.util.Set;

import jp.co.telladex.foundyou.R;

/**
 * ゲーム中のBGMを操作するクラス.<br>
 * これはシングルトンクラスである.<br>
 */
public class BackgroundMusic {
	private static BackgroundMusic instance;
	
	private static final String VOLUME_PREFERENCE_NAME = "sound_volume";
	private MediaPlayer mainTheme;
	private MediaPlayer gameBgm;
	private MediaPlayer currentPlayer;
	/** BGM音量 */
	private float volume;
	private boolean shouldContinue;
	private Set<OnVolumeChangeListener> listeners;
	/**
	 * Reads the saved volume, storing the default 1.0 on first run, and creates both players at
	 * that volume with the main theme current.
	 */
	private BackgroundMusic(Activity activity) {
		// 設定の読み取り
		Context mContext = activity.getApplicationContext();
		SharedPreferences pref = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);

		if(pref.contains(VOLUME_PREFERENCE_NAME)) {
			volume = pref.getFloat(VOLUME_PREFERENCE_NAME, 1.0f);
		} else {
			volume = 1.0f;
			writeVolumeToPreference(activity);
		}

		mainTheme = MediaPlayer.create(activity, R.raw.bgm01);
		mainTheme.setLooping(true);
		mainTheme.setVolume(volume, volume);
		gameBgm = MediaPlayer.create(activity, R.raw.bgm02);
		gameBgm.setLooping(true);
		gameBgm.setVolume(volume, volume);
		currentPlayer = mainTheme;
		listeners = new HashSet<OnVolumeChangeListener>();
	}
	/**
	 * 現在の音量を取得する.
	 */
	public float getVolume() {
		return volume;
	}

	public synchronized void setVolume(Activity activity, float volume) {
		this.volume = volume;
		mainTheme.setVolume(volume, volume);
		gameBgm.setVolume(volume, volume);
		// commit writes synchronously, so the new volume is stored before listeners hear of the
		// change.
		writeVolumeToPreference(activity);
		for(OnVolumeChangeListener listener : listeners) {
			listener.onVolumeChange(volume);
		}
	}

	private void writeVolumeToPreference(Activity activity) {
		Context mContext = activity.getApplicationContext();
		SharedPreferences pref = mContext.getSharedPreferences(
				mContext.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat(VOLUME_PREFERENCE_NAME, volume);
		editor.commit();
	}
	
	public void addListener(OnVolumeChangeListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(OnVolumeChangeListener listener) {
		listeners.remove(listener);
	}
	
    public synchronized static BackgroundMusic getInstance(Activity activity) {
    	// Also rebuilt when either player is null, and the volume is read again.
    	if(instance == null || instance.mainTheme == null || instance.gameBgm == null) {
    		instance = new BackgroundMusic(activity);
    	}
    	return instance;
    }

	/**
	 * タイトル画面などで使用するBGM.
	 * あるいは選択画面, 結果画面などで使用する.
	 */
    public void playMainTheme() {
    	if(currentPlayer != null && currentPlayer != mainTheme) {
    		// 現在のプレイヤーがメインテーマ以外で再生中なら一時停止する
    		if(currentPlayer.isPlaying()) {
    			currentPlayer.pause();
    		}
    	}
    	currentPlayer = mainTheme;
    	// Rewinds even when the main theme is already current, so calling this while it plays
    	// restarts it from the beginning.
    	currentPlayer.seekTo(0);
    	mainTheme.start();
    }

	/**
	 * ゲーム画面で再生するBGM.
	 */
    public void playGameBgm() {
    	if(currentPlayer != null && currentPlayer != gameBgm) {
    		// 現在のプレイヤーがゲームBGM以外で再生中なら一時停止する
    		if(currentPlayer.isPlaying()) {
    			currentPlayer.pause();
    		}
    	}
    	currentPlayer = gameBgm;
    	currentPlayer.seekTo(0);
    	gameBgm.start();
    }

	/**
	 * BGMが再生中かを返す.
	 * @return - 再生中の場合true, そうでない場合false
	 */
    public boolean isPlaying() {
    	// Only the current player counts; a paused other track is ignored.
    	return currentPlayer != null && currentPlayer.isPlaying();
    }

    public boolean isMainthemeCurrent() {
    	return currentPlayer == mainTheme;
    }

    /**
     * Pauses rather than stops, so onResume continues from the same point.
     */
    public void stop() {
    	if(currentPlayer != null && currentPlayer.isPlaying()) {
    		currentPlayer.pause();
    	}
    }

	/**
	 * onResumeまで演奏を継続する.
	 * @param shouldContinue - 演奏を継続する場合true
	 */
    public void setShouldContinue(boolean shouldContinue) {
    	this.shouldContinue = shouldContinue;
    }

    public void onResume() {
    	if(currentPlayer != null && !currentPlayer.isPlaying()) {
    		currentPlayer.start();
    	}
    	// Clears any continue request once the next screen has resumed.
    	shouldContinue = false;
    }

    public void onPause() {
		// With shouldContinue set, the music survives this one pause; the flag is then cleared, so
		// the next pause stops it.
		if(!shouldContinue) {
			stop();
		}
		shouldContinue = false;
    }

    public void destroy() {
    	// Clears the singleton first so getInstance builds a new one; this object cannot be used
    	// afterwards.
    	instance = null;
    	listeners.clear();
    	listeners = null;
    	currentPlayer = null;
    	mainTheme.reset();
    	mainTheme.release();
    	mainTheme = null;
    	gameBgm.reset();
    	gameBgm.release();
    	gameBgm = null;
    }
    
    public interface OnVolumeChangeListener {
		void onVolumeChange(float volume);
    }
}
