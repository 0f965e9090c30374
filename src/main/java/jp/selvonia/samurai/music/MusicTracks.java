/*
 * Turns a music file name into an asset Track by searching the assets' music folder for a matching
 * entry.
 */
package jp.selvonia.samurai.music;

import android.content.Context;

import java.io.IOException;

import jp.selvonia.samurai.util.LogUtil;

/**
 * Music音源のファイル名からファイルパスを作成するクラス
 */
public class MusicTracks {
	private static final String TAG = MusicTracks.class.getSimpleName();
	
	private static final String MUSIC_FOLDER = "music";
	
	/**
	 * ファイル名からトラックを取得
	 * @param context
	 * @param fileName: ファイル名
	 * @return Track
	 */
	public static Track getTrack(Context context, String fileName) {
		String filePath = getAssetFilePathFromFileName(context, fileName);
		LogUtil.d(TAG, "getTrack. filePath=" + filePath);
		
		return new FileTrack(context, filePath);
	}

	/**
	 * ファイル名からファイルパスを取得
	 * @param context
	 * @param fileName: ファイル名
	 * @return String
	 */
	private static String getAssetFilePathFromFileName(Context context, String fileName) {
		String result = null;
		String[] files = listAssetFiles(context, MUSIC_FOLDER);
		
		if (files != null) {
			for (String file : files) {
				// Names match regardless of case, and the name as listed is used, so a request for
				// "Theme.OGG" with the asset "theme.ogg" yields "music/theme.ogg".
				if (file.equalsIgnoreCase(fileName)) {
					return MUSIC_FOLDER + "/" + file;
				}
			} 
		}
		// With no match, or a folder that cannot be listed, the path is null, and that null is
		// passed on to the FileTrack.
		return result;
	}
	
	private static String[] listAssetFiles(Context context, String path) {
		String [] list = null;
		try {
			list = context.getAssets().list(path);
		} catch (IOException e) {
			list = null;
		}
		return list;
	}
}
