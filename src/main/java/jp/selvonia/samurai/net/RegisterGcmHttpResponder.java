/*
 * Processes the server's reply to a GCM registration ID report and records success in shared
 * preferences. Maintenance shows the maintenance screen; otherwise the JSON must hold result true,
 * and only then is register_gcm set to true.
 */
package jp.selvonia.samurai.net;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.WebView;

import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM登録APIコールバック
 * 
 * GCMレジストレーションIDをAndroid Samurai Webサーバに通知した結果を処理する
 */
public final class RegisterGcmHttpResponder implements HttpResponder {
	private static final String TAG = RegisterGcmHttpResponder.class.getSimpleName();

	/** 通知終了フラグをShared Preferencesに書き込むで利用 */
	private final SharedPreferences sharedPreferences;

	/** ServerApiUtilの各メソッドの呼び出しに利用 */
	private final WebView webView;

	/** 呼び出し元Activity */
	private final Activity activity;

	/**
	 * コンストラクタ
	 * @param activity 呼び出し元Activity
	 * @param sharedPreferences デフォルトのプリファレンス格納エリア
	 * @param webView ネイティブからのJS側呼び出しに利用する
	 */
	public RegisterGcmHttpResponder(final Activity activity, final SharedPreferences sharedPreferences, final WebView webView) {
		this.sharedPreferences = sharedPreferences;
		this.webView = webView;
		this.activity = activity;
	}

	/**
	 * GCMレジストレーションIDサーバ通知APIのコールバック
	 * 
	 * メンテナンス、エラー、正常の3パターンに応じて処理を行う
	 * 
	 * @see jp.selvonia.samurai.net.HttpResponder#onFinish(java.lang.String, boolean)
	 */
	@Override
	public void onFinish(final String result, final boolean isMaintenance) {
		// In maintenance the preference flag is not touched.
		if (isMaintenance) {
			LogUtil.w(TAG, "メンテナンス中");
			ServerApiUtil.showMaintenance(activity, webView);
		} else {
			LogUtil.d(TAG, "result=" + result);
			try {
				final JSONObject jo = new JSONObject(result);
				// A missing result key, a false result and unparseable JSON are only logged; the
				// register_gcm flag is then left as it was.
				if (!jo.has("result")) {
					LogUtil.e(TAG, "FAILED no result");
				} else if (!jo.getBoolean("result")) {
					LogUtil.e(TAG, "FAILED result=" + result);
				} else {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("register_gcm", true);
					// commit() writes the flag synchronously before onFinish returns.
					editor.commit();
				}
			} catch (final JSONException ex) {
				LogUtil.e(TAG, ex.getClass().getName());
				LogUtil.e(TAG, ex.getMessage());
			}
		}
	}
}
