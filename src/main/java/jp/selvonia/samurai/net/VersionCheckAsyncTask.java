/*
 * Asks the server on a background thread whether the app version is current, then acts on the
 * answer on the UI thread.
 */
package jp.selvonia.samurai.net;

import android.app.Activity;
import android.os.AsyncTask;

import jp.selvonia.samurai.R;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

/**
 * アプリバージョンチェック
 */
public final class VersionCheckAsyncTask extends AsyncTask<Void, Void, String> {
	/** 呼び出し元Activity */
	private final Activity activity;

	/**
	 * コンストラクタ
	 * @param activity 呼び出し元Activity
	 */
	public VersionCheckAsyncTask(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * サーバ通信はUIブロックしてはいけないのでバックグラウンドで実行する
	 * 
	 * @see android.os.AsyncTask#doInBackground(Void[])
	 * @param params 未使用
	 * @return バージョンチェックAPIの結果
	 */
	@Override
	protected String doInBackground(Void... params) {
		// Returns the raw string from ServerApiUtil.versionCheck, which onPostExecute compares
		// against fixed values.
		return ServerApiUtil.versionCheck(activity);
	}

	/**
	 * バージョンチェックAPIのコールバック
	 * 
	 * メンテナンス中の場合はメンテナンス表示、バージョンアップが必要な場合には更新を促す
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 * @param result バージョンチェックAPIの結果
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// SERVICE_UNAVAILABLE shows maintenance on the webView1 view, true prompts an update, and
		// any other value, null included, does nothing.
		if ("SERVICE_UNAVAILABLE".equals(result)) {
			LogUtil.d("VersionCheck", "メンテナンス中");
			ServerApiUtil.showMaintenance(activity, activity.findViewById(R.id.webView1));
		} else if ("true".equals(result)) {
			ServerApiUtil.promptVersionUp(activity);
		}
	}
}
