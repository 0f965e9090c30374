/*
 * Handles the server's reply to a purchase report and decides what happens to the Google Play
 * purchase. A true result hands the token to IabService.consumePurchase. Any other error, or a
 * false result, tells the page through ServerApiUtil.purchaseError with the order ID. An
 * expired_token error first refreshes the token, using a full auth on invalid_grant, and stores
 * the new AccessToken. It then sends the same purchase data again with a fresh responder built
 * from the same six values.
 */
package jp.selvonia.samurai.net;

import android.webkit.WebView;

import jp.selvonia.samurai.AccessToken;
import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.activity.ErrorActivity;
import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.service.IabService;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase API コール時のコールバック実装
 */
public final class PurchaseHttpResponder implements HttpResponder {
	private static final String TAG = PurchaseHttpResponder.class.getSimpleName();

	/** Androidネイティブコードからの呼び出しのため保持 */
	private final MainActivity activity;

	/** Purchase APIに利用するデータ、再取得用に引き渡す */
	private final String purchaseData;
    /**
     * Sent again unchanged, together with purchaseData, when the purchase report is retried after
     * a token refresh.
     */
    private final String dataSignature;

	/** AndroidネイティブコードからJavaScriptを呼ぶためのWebView、ServerApiUtilの各メソッドに引き渡す */
	private final WebView webView;

	/** Google Play 課金サービス */
	private final IabService iabService;

	/** consume()に利用するトークン */
	private final String purchaseToken;

	/** アイテムSKU(consume後のJS方向通知で利用) */
	private final String sku;

	/** 注文ID(エラー時のJS方向通知で利用) */
	private final String orderId;

	/**
	 * コンストラクタ
	 * @param activity 呼び出し元Activity、Androidネイティブコードからのゲーム側JS呼び出しのため保持
	 * @param purchaseData Purchase API呼び出し時に利用した購入データ
	 * @param dataSignature 購入データの署名
	 * @param purchaseToken consume()に利用するトークン
	 * @param sku Purschase API呼び出し時に利用したアイテムIDの基準となるSKU
	 * @param orderId Google Play から取得した注文ID
	 */
	public PurchaseHttpResponder(final MainActivity activity, final String purchaseData, final String dataSignature, final String purchaseToken, final String sku, final String orderId) {
		this.activity = activity;
		this.purchaseData = purchaseData;
		this.dataSignature = dataSignature;

		// The WebView and IabService are read from the activity once, here, so the activity must
		// already provide them when the responder is built; every later notification reuses these
		// references.
		webView = this.activity.webView().getWebView();
		iabService = this.activity.iabService();

		this.purchaseToken = purchaseToken;
		this.sku = sku;
		this.orderId = orderId;
	}

	/**
	 * Purchase API呼び出しのコールバック
	 * 
	 * メンテナンス、error、resultのレスポンスに応じた処理を行う
	 * 
	 * @see jp.selvonia.samurai.net.HttpResponder#onFinish(java.lang.String, boolean)
	 * @param json API呼び出し結果のJSON文字列
	 * @param isMaintenance メンテナンス中のときtrue、その他false
	 */
	@Override
	public void onFinish(final String json, final boolean isMaintenance) {
		// When the maintenance flag is set, the body is not parsed at all.
		if (isMaintenance) {
			LogUtil.w(TAG, "メンテナンス中");
			ServerApiUtil.showMaintenance(activity, webView);
		} else {
			LogUtil.d(TAG, "server api purchase : " + json);
			try {
				JSONObject jsonObject = new JSONObject(json);
				// The error key is checked first, so a reply carrying both error and result is
				// handled as an error.
				if (jsonObject.has("error")) {
					final String error = jsonObject.getString("error");
					// レスポンスがトークンエラーのときは自動リフレッシュの後に再試行
					if ("expired_token".equals(error)) {
						onRefreshToken();
					} else {
						LogUtil.e(TAG, "onFinish : error=" + jsonObject.getString("error"));
						// Other errors skip consume(), so the purchase stays owned in Google Play
						// and the page is told with the order ID.
						ServerApiUtil.purchaseError(activity, webView, orderId);
					}
				} else if (jsonObject.has("result")) {
					// Only a true result leads to consume(); a false one reports an error, and a
					// value that cannot be read as a boolean lands in the catch below.
					if (jsonObject.getBoolean("result")) {
						// Androidサーバでの処理に成功したときはパーチェスをconsume()
						this.iabService.consumePurchase(purchaseToken, orderId, sku);
					} else {
						LogUtil.e(TAG, "Android Samurai Webサーバへの購入結果通知に失敗");
						ServerApiUtil.purchaseError(activity, webView, orderId);
					}
				}
			} catch (JSONException ex) {
				LogUtil.e(TAG, ex.getClass().getName());
				LogUtil.e(TAG, ex.getMessage());
				// A reply that is not valid JSON counts as a failed purchase and is reported the
				// same way.
				ServerApiUtil.purchaseError(activity, webView, orderId);
			}
		}
	}

	/** Access Tokenをリフレッシュし、Purchase APIを再試行する */
	private void onRefreshToken() {
		// A refresh reply with no error key is itself the new token. An invalid_grant error asks
		// for a full auth instead. Any other error, or any exception while storing the token,
		// opens ErrorActivity.
		ServerApiUtil.refreshToken(activity, new HttpResponder() {
			@Override
			public void onFinish(String json, boolean isMaintenance) {
				if (isMaintenance) {
					LogUtil.w(TAG, "メンテナンス中");
					ServerApiUtil.showMaintenance(activity, webView);
				} else {
					try {
						JSONObject jsonObject = new JSONObject(json);
						if (jsonObject.has("error")) {
							if ("invalid_grant".equals(jsonObject.getString("error"))) {
								ServerApiUtil.auth(activity, new HttpResponder() {
									@Override
									public void onFinish(String json, boolean isMaintenance) {
										if (isMaintenance) {
											LogUtil.w(TAG, "メンテナンス中");
											ServerApiUtil.showMaintenance(activity, webView);
										} else {
											LogUtil.d(TAG, "auth finished");
											try {
												AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(json));

												// The retry gets a new responder with the same
												// values, so another expired_token starts the same
												// refresh cycle again.
												ServerApiUtil.purchase(activity, purchaseData, dataSignature, new PurchaseHttpResponder(activity, purchaseData, dataSignature, purchaseToken, sku, orderId));
											} catch (final Exception ex) {
												LogUtil.e(TAG, ex.getClass().getName());
												LogUtil.e(TAG, ex.getMessage());
												ErrorActivity.start(activity);
											}
										}
									}
								});
							} else {
								LogUtil.e(TAG, json);
								ErrorActivity.start(activity);
							}
						} else {
							AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(json));

							ServerApiUtil.purchase(activity, purchaseData, dataSignature, new PurchaseHttpResponder(activity, purchaseData, dataSignature, purchaseToken, sku, orderId));
						}
					} catch (final Exception ex) {
						LogUtil.e(TAG, ex.getClass().getName());
						LogUtil.e(TAG, ex.getMessage());
						ErrorActivity.start(activity);
					}
				}
			}
		});
	}
}
