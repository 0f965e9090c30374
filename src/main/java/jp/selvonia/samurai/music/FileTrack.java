/*
 * Track backed by a file in the app's assets: load opens an AssetFileDescriptor for the path, and
 * the descriptor, start offset and length it exposes let a player read just that asset's bytes.
 * Until a load succeeds, the getters return null or 0.
 */
package jp.selvonia.samurai.music;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;

import jp.selvonia.samurai.util.LogUtil;

public class FileTrack implements Track {
	private final String filePath;
	private final Context context;
	private AssetFileDescriptor assetFileDescriptor = null;

	public FileTrack(Context context, String filePath) {
		this.filePath = filePath;
		this.context = context;
	}
	
	public FileDescriptor getFileDescriptor() {
		return  (assetFileDescriptor == null ? null : assetFileDescriptor.getFileDescriptor());
	}
	
	@Override
	public long getOffset() {
		return (assetFileDescriptor == null ?  0 : assetFileDescriptor.getStartOffset());
	}
	
	@Override
	public long getLength() {
		return (assetFileDescriptor == null ?  0 : assetFileDescriptor.getLength());
	}

	@Override
	public String getFilePath() {
		return filePath;
	}
	
	@Override
	public boolean load() {
		boolean result = false;
		try {
			// Reloading closes the previous descriptor first, so repeated loads keep only one
			// open.
			if(assetFileDescriptor != null) assetFileDescriptor.close();
			assetFileDescriptor =  context.getAssets().openFd(filePath);
			result = true;
		}
		catch(Exception e) {
			// Any failure, such as a path that does not exist in the assets, is logged and
			// reported as false instead of thrown.
			LogUtil.e("FileTrack", "Error loading file from assets [" + filePath + "]. Error [" + e.getMessage() + "]");
		}
		return result;
	}
	
	@Override
	public void close() {
		try {
			assetFileDescriptor.close();
		} catch (Exception e) {
			LogUtil.e("FileTrack", "File Close Error");
		}
	}
}
