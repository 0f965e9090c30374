/*
 * Drives a single VideoView: play hands it a URI and starts playback once the view reports it is
 * prepared, and pause, resume and stop then act on that same view.
 */
package jp.selvonia.samurai.movie;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import jp.selvonia.samurai.activity.MainActivity;

/**
 * ムービー再生を管理するクラス
 */
public class MovieManager {

	// タグ
	private static final String TAG = MainActivity.class.getSimpleName();
	
	// ビデオビュー
	private VideoView mVideoView = null;
	
	/**
	 * コンストラクタ
	 * @param videoView
	 */
	public MovieManager(VideoView videoView) {
		mVideoView = videoView;
	}
	
	/**
	 * ムービー再生
	 * @param uri: 再生URL
	 * @param listener: MediaPlayer.OnCompletionListener
	 */
	public void play(Uri uri, MediaPlayer.OnCompletionListener listener) {
		// 再生準備ができたらムービー再生
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoView.start();
				
			}
		});

		// The listeners are attached before setVideoURI so they are in place when loading of the
		// new source begins.
		mVideoView.setOnCompletionListener(listener);
		mVideoView.setVideoURI(uri);
	}

	/**
	 * ムービーポーズ
	 */
	public void pause() {
		// 再生中の場合は動画をポーズ
		if (mVideoView.isPlaying()) { 
			mVideoView.pause();
		}
	}

	/**
	 * ムービー再開
	 */
	public void resume() {
		// ポーズの時点から動画再生を再開
		mVideoView.start();
	}

	/**
	 * ムービー停止
	 */
	public void stop() {
		// 再生中の場合は動画を停止
		if (mVideoView.isPlaying()) { 
			// stopPlayback releases the view's media player, unlike pause, which keeps the
			// position.
			mVideoView.stopPlayback();
		}
	}
}
