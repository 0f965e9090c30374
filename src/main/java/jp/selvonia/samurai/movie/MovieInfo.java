/*
 * Keeps two opening-movie flags, whether to always play it and whether it has been played, in one
 * process-wide instance and mirrors them to the app's private SharedPreferences file named after
 * the package. Both flags start false and reflect saved state only after getFromPref has run, so
 * callers should load before they read. Each setter updates its field and then rewrites both keys,
 * so after any set the stored pair matches memory. putDataAll and setDataAll carry the same two
 * keys through a TransferDataBuilder as the strings "true" or "false".
 */
package jp.selvonia.samurai.movie;

import android.content.Context;
import android.content.SharedPreferences;

import jp.selvonia.samurai.AbstractPreference;
import jp.selvonia.samurai.transfer.TransferDataBuilder;
import jp.selvonia.samurai.util.LogUtil;

/**
 * オープニングムービーの再生状態を保持するクラス
 */
public final class MovieInfo implements AbstractPreference {
	
	private static final String TAG = MovieInfo.class.getSimpleName();
	
	/**
	 * Created eagerly; the private constructor keeps it the only instance.
	 */
	private static final MovieInfo instance = new MovieInfo();
	private boolean mOpeningMoviePlayAlways = false;
	private boolean mOpeningMoviePlayed = false;
	
	private MovieInfo() {
	}
	
	/**
	 * インスタンス取得
	 */
	public static MovieInfo getInstance() {
		return instance;
	}
	
	/**
     * Getter/Setter
     */
	public boolean getOpeningMoviePlayAlways() {
		LogUtil.d(TAG, "getOpeningMoviePlayAlways() -> mOpeningMoviePlayAlways=" + mOpeningMoviePlayAlways);
		return mOpeningMoviePlayAlways;
	}
	public boolean getOpeningMoviePlayed() {
		LogUtil.d(TAG, "getOpeningMoviePlayed() -> mOpeningMoviePlayed=" + mOpeningMoviePlayed);
		return mOpeningMoviePlayed;
	}
	public void setOpeningMoviePlayAlways(Context context, boolean mOpeningMoviePlayAlways) {
		LogUtil.d(TAG, "setOpeningMoviePlayAlways");
		this.mOpeningMoviePlayAlways = mOpeningMoviePlayAlways;
		LogUtil.d(TAG, "mOpeningMoviePlayAlways=" + this.mOpeningMoviePlayAlways);
		this.setToPref(context);
	}
	public void setOpeningMoviePlayed(Context context, boolean mOpeningMoviePlayed) {
		LogUtil.d(TAG, "setOpeningMoviePlayed");
		this.mOpeningMoviePlayed = mOpeningMoviePlayed;
		LogUtil.d(TAG, "mOpeningMoviePlayed=" + this.mOpeningMoviePlayed);
		this.setToPref(context);
	}
	
    /**
     * プリファレンス保存処理
     */
   private void setToPref(Context context) {
	   LogUtil.d(TAG, "setToPref");
	   
   	   SharedPreferences sp 
           = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
	   SharedPreferences.Editor editor = sp.edit();
	   // Both flags are written together with commit, which writes synchronously on the calling
	   // thread, so one setter call persists the whole state.
	   editor.putBoolean("opening_movie_play_always", this.mOpeningMoviePlayAlways)
	   		 .putBoolean("opening_movie_played", this.mOpeningMoviePlayed)
	   		 .commit();
   }
   
    /**
     * プリファレンス取得処理
     */
    public void getFromPref(Context context) {
	   LogUtil.d(TAG, "getFromPref");

   	   SharedPreferences sp 
           = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
   	   // Missing keys fall back to false, matching the field defaults.
   	   this.mOpeningMoviePlayAlways = sp.getBoolean("opening_movie_play_always", false);
   	   this.mOpeningMoviePlayed = sp.getBoolean("opening_movie_played", false);
	   
	   LogUtil.d(TAG, "mOpeningMoviePlayAlways=" + this.mOpeningMoviePlayAlways);
	   LogUtil.d(TAG, "mOpeningMoviePlayed=" + this.mOpeningMoviePlayed);
    }
	
    /**
     * すべてのデータを保存する 
     */
	@Override
	public void putDataAll(TransferDataBuilder builder) {
		builder.append("opening_movie_play_always", Boolean.toString(mOpeningMoviePlayAlways));
		builder.append("opening_movie_played", Boolean.toString(mOpeningMoviePlayed));
	}
	
	/**
     * 指定データを設定する
     */
	@Override
	public void setDataAll(Context context, TransferDataBuilder builder) {
        String openingMoviePlayAlways = builder.getData("opening_movie_play_always");
        String openingMoviePlayed = builder.getData("opening_movie_played");
        //設定する
        if(openingMoviePlayAlways != null && openingMoviePlayed != null){
        	this.setOpeningMoviePlayAlways(context, Boolean.parseBoolean(openingMoviePlayAlways));
        	this.setOpeningMoviePlayed(context, Boolean.parseBoolean(openingMoviePlayed));
        }
	}

}
