/*
 * Plays one background track at a time through a MediaPlayer it owns and creates on demand. The
 * constructor sets the volume from the music stream and installs a completion listener that loops
 * by reading the loop field, which play replaces. play loads a Track synchronously through reset,
 * data source and prepare, then starts it; pause, resume and stop act on the same player. After
 * destroy, the next call creates a fresh player through checkMediaPlayer.
 */
package jp.selvonia.samurai.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import jp.selvonia.samurai.util.LogUtil;

/**
 * Musicの再生状態を保持するクラス
 */
public class MusicManager {
	private MediaPlayer mediaPlayer = null;
	private Loop loop = new Loop(false, 0);

	/**
	 * isLoaded turns true only after a track is prepared; unloadMusic, destroy or the start of a
	 * new load clear it.
	 */
	private boolean isLoaded = false;
	private boolean isPaused = false;

	/**
	 * コンストラクタ
	 */
	public MusicManager(Context context) {
		checkMediaPlayer();
		setDefaultVolume(context);
		setDefaultListener();
	}
	
	/**
	 * Musicを破棄する
	 */
	public void destroy() {
		this.isPaused = false;
		this.isLoaded = false;
		this.loop = new Loop(false, 0);
		if (mediaPlayer != null) {
			try {
				mediaPlayer.release();
			} catch (Exception e) {
				LogUtil.e("MusicManager", "destroy: Error " + e.getMessage());
			}
			mediaPlayer = null;
		}
	}

	/**
	 * Musicをロード解除する
	 */
	public void unloadMusic() {
		stop();
		this.isLoaded = false;
	}

	/**
	 * Musicをロードしたかどうか
	 * @return boolean
	 */
	public boolean isTrackLoaded() {
		return isLoaded;
	}
	
	/**
	 * ポーズ中かどうか
	 * @return boolean
	 */
	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * Music再生中かどうか 
	 * @return boolean
	 */
	public boolean isPlaying() {
		checkMediaPlayer(); 
		boolean result = false;
		try {
			result = mediaPlayer.isPlaying();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Music再生
	 * @param track: 再生音源
	 * @param loop: 再生ループ情報
	 */
	public void play(Track track, Loop loop) {
		checkMediaPlayer();
		// The current track is paused first; with a null track or loop the method ends after that
		// pause.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		if (loop!=null && track!=null) {
			if (!loadTrack(track)) {
				LogUtil.e("MusicManager", "play: Error at load file " + track.getFilePath());
			} else {
				// The loop is swapped only after a successful load, so a failed play keeps the
				// previous loop settings.
				this.loop = loop;
				try {
					mediaPlayer.seekTo(0);
					mediaPlayer.start();
					this.isPaused = false;
				} catch (Exception e) {
					LogUtil.e("MusicManager", "play: Error " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Musicポーズ
	 */
	public void pause() {
		checkMediaPlayer();
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			this.isPaused = true;
		} catch (Exception e) {
			LogUtil.e("MusicManager", "pause: Error " + e.getMessage());
		}
	}

	/**
	 * Music再開
	 */
	public void resume() {
		checkMediaPlayer();
		try {
			mediaPlayer.start();
			this.isPaused = false;
		} catch (Exception e) {
			LogUtil.e("MusicManager", "resume: Error " + e.getMessage());
		}
	}

	/**
	 * Music停止
	 */
	public void stop() {
		checkMediaPlayer();
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			this.isPaused = false;
		} catch (Exception e) {
			LogUtil.e("MusicManager", "stop: Error " + e.getMessage());
		}
	}

	/**
	 * Musicロード
	 * @param input
	 * @return boolean
	 */
	private boolean loadTrack(Track input) {
		boolean result = false;
		try {
			if (!input.load()) {
				result = false;
			} else {
				isLoaded = false;
				mediaPlayer.reset();
				if (input instanceof FileTrack) {
					try {
						// If the player rejects the call in its current state, it is reset once
						// more and the same source is retried.
						mediaPlayer.setDataSource(((FileTrack) input).getFileDescriptor(), input.getOffset(), input.getLength());
					} catch (IllegalStateException ex) {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(((FileTrack) input).getFileDescriptor(), input.getOffset(), input.getLength());
					}
				}
				mediaPlayer.prepare();
				isLoaded = true;
				// The player no longer needs the track's descriptor once setDataSource has
				// returned, so the track is closed right after preparing.
				input.close();
				result = true;
			}
		} catch (Exception e) {
			LogUtil.e("MusicManager", "loadTrack: Error loading file from assets [" + input.getFilePath() + "]. Error [" + e.getMessage() + "]");
			input.close();
			result = false;
		}
		return result;
	}

	/**
	 * デフォルトリスナー設定
	 */
	private void setDefaultListener() {
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (loop.isMakeLoop()) {
					// Restarts only when the loop point lies inside the track: a 60000 ms track
					// with position 5000 resumes at 5 s, while 60000 or more leaves it stopped.
					if (mediaPlayer.getDuration() > loop.getLoopPosition()) {
						mediaPlayer.seekTo(loop.getLoopPosition());
						mediaPlayer.start();
					}
				}
			}
		});
	}

	/**
	 * デフォルトの音量を設定
	 * @param context
	 */
	private void setDefaultVolume(Context context) {
		AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Matches the player to the stream's current level as a ratio; for example, level 10 of a
		// maximum of 15 gives 0.667 on both channels.
		float volume = streamVolumeCurrent / streamVolumeMax;
		mediaPlayer.setVolume(volume, volume);
	}

	/**
	 * MediaPlayerのインスタンス確認
	 */
	private void checkMediaPlayer() {
		if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
	}
}
