/*
 * Talks to the Google Play in-app billing v3 service and recovers purchases that were paid for but
 * never consumed. IabServiceConnection stores the binder in mService when the service connects and
 * at once runs consumeAllPurchases. consumeAllPurchases reads the owned items into PurchaseInfo
 * records. recoverPurchase reports them to the server one by one, consumes each that the server
 * accepts and tells the page through ServerApiUtil, then loads the game top page when the list is
 * empty. An expired token during recovery runs a refresh or auth and resumes with the same list;
 * consumePurchase serves the normal purchase path.
 */
package jp.selvonia.samurai.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import jp.selvonia.samurai.AccessToken;
import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.activity.ErrorActivity;
import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.net.HttpResponder;
import jp.selvonia.samurai.util.AutoSelectUrl;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play 課金サービス(IAB v3)
 */
public final class IabService {
	private static final String TAG = IabService.class.getSimpleName();

	/** IAB v3 Service、サービス接続時に設定される */
	private IInAppBillingService mService;

	/** IAB v3 Service コネクション、初期化時に与える */
	private final ServiceConnection mServiceConn = new IabServiceConnection();

	/** サービスより利用されるmainActivity */
	private final MainActivity activity;

	/**
	 * コンストラクタ
	 * @param activity Google Play IABを呼び出すActivity
	 */
	public IabService(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * IInAppBillingServiceオブジェクトの取得
	 * @return IInAppBillingService
	 */
	public IInAppBillingService getService() {
		return this.mService;
	}

	/**
	 * ServiceConnectionの取得
	 * @return ServiceConnection
	 */
	public ServiceConnection getServiceConnection() {
		return this.mServiceConn;
	}

	/**
	 * パーチェスを消費する
	 * 
	 * consume()に成功したら消費通知、失敗したらエラー通知を行う
	 * 
	 * @param purchaseToken 消費されるパーチェスのトークン
	 * @param orderId 注文ID
	 * @param sku 消費するアイテムのSKU
	 */
	public void consumePurchase(String purchaseToken, String orderId, String sku) {
		WebView webView = activity.webView().getWebView();
		try {
			// 3 is the billing API version. A response of 0 means the purchase was consumed, and
			// the page then gets the SKU. Any other code, or a RemoteException, gets the order ID
			// instead.
			int response = this.mService.consumePurchase(3, this.activity.getPackageName(), purchaseToken);
			LogUtil.d(TAG, "consumePurcase:token=" + purchaseToken + "response=" + response);
			if (response == 0) {
				// 消費通知
				ServerApiUtil.purchaseFinish(activity, webView, sku);
			} else {
				LogUtil.e(TAG, "consumePurchase : " + purchaseToken + " FAILED : response=" + response);
				ServerApiUtil.purchaseError(activity, webView, orderId);
			}
		} catch (final RemoteException ex) {
			LogUtil.e(TAG, ex.getClass().getName());
			LogUtil.e(TAG, ex.getMessage());
			// エラー時も通知
			ServerApiUtil.purchaseError(activity, webView, orderId);
		}
	}

	/**
	 * 未消費課金回復
	 * 
	 * 未消費パーチェスを取得し、回復処理を行う
	 */
	public void consumeAllPurchases() {
		LogUtil.d(TAG, "consumeAllPurchases - 消費漏れ回復処理");
		Bundle ownedItems;
		try {
			// 未消費パーチェスの収集
			ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
		} catch (final RemoteException ex) {
			LogUtil.e(TAG, ex.getClass().getName());
			LogUtil.e(TAG, ex.getMessage());
			ErrorActivity.start(activity);
			return;
		}
		// 成功しなかった場合処理中断
		final int response = ownedItems.getInt("RESPONSE_CODE");
		if (response != 0) {
			LogUtil.e(TAG, "getPurchase 失敗 : RESPONSE_CODE=" + response);
			ErrorActivity.start(activity);
		} else {
			// The three lists are parallel: index i in each describes the same purchase, so one
			// loop over the data list pairs them.
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			// 購入済みアイテムの収集
			ArrayList<PurchaseInfo> purchaseInfoList = new ArrayList<PurchaseInfo>();
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				purchaseInfoList.add(new PurchaseInfo(ownedSkus.get(i), purchaseDataList.get(i), signatureList.get(i)));
			}

			if (purchaseInfoList.isEmpty()) {
				LogUtil.d(TAG, "アプリ内課金：未消費アイテムなし");
			} else {
				LogUtil.d(TAG, "アプリ内課金：未消費アイテムあり: " + purchaseInfoList.size());
			}
			// 未消費処理の回復
			recoverPurchase(purchaseInfoList);
		}
	}

	/**
	 * 未消費パーチェスの再消費
	 * 
	 * purchaseInfoListの先頭の要素について購入結果通知とconsume()を行い、残りを再帰的に処理する
	 * 
	 * 全て処理し終えたらゲームトップページを表示する
	 * 
	 * @param purchaseInfoList 未消費パーチェスの情報
	 */
	private void recoverPurchase(final ArrayList<PurchaseInfo> purchaseInfoList) {
		final WebView webView = activity.webView().getWebView();

		// Recursion ends here: once every item is removed, the top page is loaded with the access
		// token added to the URL and the extra headers.
		if (purchaseInfoList.isEmpty()) {
			webView.loadUrl(ServerApiUtil.appendAccessToken(AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity)), ServerApiUtil.getExtraHeaders(activity));
		} else {
			try {
				// Only the head is handled now; the rest waits until the server reply for it
				// arrives.
				PurchaseInfo purchaseInfo = purchaseInfoList.get(0);

				LogUtil.d(TAG, String.format("getPurchaseData: %s, getSignature: %s, getSku: %s", purchaseInfo.getPurchaseData(), purchaseInfo.getSignature(), purchaseInfo.getSku()));
				final String signature = purchaseInfo.getSignature();
				final String sku = purchaseInfo.getSku();

				String purchaseData = purchaseInfo.getPurchaseData();
				JSONObject jsonObject = new JSONObject(purchaseData);
				// A missing purchaseToken throws to the outer catch, which only logs, and no
				// report is sent for this item.
				final String purchaseToken = jsonObject.getString("purchaseToken");

				// orderId is optional in the purchase data: if absent it stays null, and the copy
				// to a final variable lets the callback use it.
				String _orderId = null;
				try {
					_orderId = jsonObject.getString("orderId");
				} catch (JSONException ex) {
					LogUtil.w(TAG, String.format("orderId not found in purchaseData[%s]", purchaseData));
				}
				final String orderId = _orderId;

				LogUtil.d(TAG, "未消費アイテム回復処理 : 購入結果通知 : purchaseData=" + purchaseData + ", signature=" + signature);
				// 購入結果通知
				ServerApiUtil.purchase(this.activity, purchaseData, signature, new HttpResponder() {
					@Override
					public void onFinish(String json, boolean isMaintenance) {
						if (isMaintenance) {
							LogUtil.w(TAG, "メンテナンス中");
							ServerApiUtil.showMaintenance(activity, webView);
						} else {
							try {
								JSONObject jsonObject = new JSONObject(json);
								if (jsonObject.has("error")) {
									final String error = jsonObject.getString("error");
									// トークンエラーの場合はリフレッシュしてから同じ処理
									if ("expired_token".equals(error)) {
										// Returning here skips the removal below, so after the
										// refresh the same list, head included, is processed
										// again.
										onRefreshToken(purchaseInfoList);
										return;
									} else {
										LogUtil.e(TAG, "recoverPurchase : error=" + jsonObject.getString("error"));
										ServerApiUtil.purchaseError(activity, webView, orderId);
									}
								} else if (!jsonObject.has("result")) {
									LogUtil.e(TAG, "recoverPurchase : no result value : result=" + json);
									ServerApiUtil.purchaseError(activity, webView, orderId);
								} else if (!jsonObject.getBoolean("result")) {
									LogUtil.e(TAG, "recoverPurchase : Android Actress Webサーバへの購入結果通知に失敗:result=" + json);
									ServerApiUtil.purchaseError(activity, webView, orderId);
								} else {
									// Consume runs only after the server accepted the report with
									// result true.
									final int response = IabService.this.mService.consumePurchase(3, IabService.this.activity.getPackageName(), purchaseToken);
									if (response == 0) {
										// 消費通知
										ServerApiUtil.purchaseFinish(activity, webView, sku);
									} else {
										// 消費されなかったため、次回起動時にも回復処理が入る
										LogUtil.e(TAG, "consumePurchase : " + purchaseToken + " FAILED : response=" + response);
										ServerApiUtil.purchaseError(activity, webView, orderId);
									}
								}
							} catch (final JSONException ex) {
								LogUtil.e(TAG, "JSONException:" + ex.getMessage());
								ServerApiUtil.purchaseError(activity, webView, orderId);
							} catch (final RemoteException ex) {
								// 消費されなかったため、次回起動時にも回復処理が入る
								LogUtil.e(TAG, "RemoteException:" + ex.getMessage());
								ServerApiUtil.purchaseError(activity, webView, orderId);
							}
							// Every outcome except expired_token removes the head and moves on, so
							// one failed item does not block the others. Unconsumed items stay
							// owned, and getPurchases returns them on the next recovery. For [A,
							// B, C], A is handled, the list becomes [B, C], then [C], then empty,
							// which loads the top page.
							purchaseInfoList.remove(0);
							recoverPurchase(purchaseInfoList);
						}
					}
				});
			} catch (final JSONException ex) {
				LogUtil.e(TAG, ex.getClass().getName());
				LogUtil.e(TAG, ex.getMessage());
			}
		}
	}

	/**
	 * トークンリフレッシュ後に未消費パーチェスの回復処理を再開する
	 * @param purchaseInfoList 消費対象のパーチェス
	 */
	private void onRefreshToken(final ArrayList<PurchaseInfo> purchaseInfoList) {
		// Same refresh chain as the purchase responder: a reply without error is the new token,
		// invalid_grant leads to a full auth, and other errors or exceptions open ErrorActivity.
		ServerApiUtil.refreshToken(this.activity, new HttpResponder() {
			@Override
			public void onFinish(String json, boolean isMaintenance) {
				final WebView webView = IabService.this.activity.webView().getWebView();
				if (isMaintenance) {
					LogUtil.w(TAG, "メンテナンス中");
					ServerApiUtil.showMaintenance(IabService.this.activity, webView);
				} else {
					try {
						JSONObject jsonObject = new JSONObject(json);
						if (jsonObject.has("error")) {
							if ("invalid_grant".equals(jsonObject.getString("error"))) {
								ServerApiUtil.auth(IabService.this.activity, new HttpResponder() {
									@Override
									public void onFinish(String json, boolean isMaintenance) {
										if (isMaintenance) {
											LogUtil.w(TAG, "メンテナンス中");
											ServerApiUtil.showMaintenance(IabService.this.activity, webView);
										} else {
											LogUtil.d(TAG, "auth finished");
											try {
												AccessTokenSingleton.getInstance().setAccessToken(IabService.this.activity, new AccessToken(json));
												// Recovery resumes with the list as it stood, so the
												// item that hit the expired token is sent again
												// first.
												recoverPurchase(purchaseInfoList);
											} catch (final Exception ex) {
												LogUtil.e(TAG, ex.getClass().getName());
												LogUtil.e(TAG, ex.getMessage());
												ErrorActivity.start(IabService.this.activity);
											}
										}
									}
								});
							} else {
								LogUtil.e(TAG, json);
								ErrorActivity.start(IabService.this.activity);
							}
						} else {
							AccessTokenSingleton.getInstance().setAccessToken(IabService.this.activity, new AccessToken(json));
							recoverPurchase(purchaseInfoList);
						}
					} catch (final Exception ex) {
						LogUtil.e(TAG, ex.getClass().getName());
						LogUtil.e(TAG, ex.getMessage());
						ErrorActivity.start(IabService.this.activity);
					}
				}
			}
		});
	}

	/**
	 * 未消費パーチェスの情報を保持する不変クラス
	 */
	class PurchaseInfo {
		/**
		 * Holds one owned item as read from the parallel lists in consumeAllPurchases; the fields
		 * are set once in the constructor.
		 */
		private final String sku;
		private final String purchaseData;
		private final String signature;

		/**
		 * コンストラクタ
		 * @param sku 購入したアイテムのSKU
		 * @param purchaseData 購入データ
		 * @param signature 購入データの署名
		 */
		public PurchaseInfo(String sku, String purchaseData, String signature) {
			this.sku = sku;
			this.purchaseData = purchaseData;
			this.signature = signature;
		}

		/**
		 * SKU文字列を返す
		 * @return sku 購入したアイテムのSKU
		 */
		public String getSku() {
			return sku;
		}

		/**
		 * 購入データを返す
		 * @return purchaseData 購入データ
		 */
		public String getPurchaseData() {
			return purchaseData;
		}

		/**
		 * 購入データの正当性確認用署名を返す
		 * @return 購入データの署名
		 */
		public String getSignature() {
			return signature;
		}
	}

	/**
	 * IAB v3 ServiceConnectionの実装
	 */
	public final class IabServiceConnection implements ServiceConnection {
		/**
		 * Service切断時
		 * 
		 * @see android.content.ServiceConnection#onServiceDisconnected(ComponentName)
		 * @param name 切断されたサービスのコンポーネント
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			LogUtil.d(TAG, "onServiceDisconnected:" + name);
			// Cleared so the lost service is no longer used; billing calls need a new
			// onServiceConnected first.
			mService = null;
		}

		/**
		 * Service接続時
		 * 
		 * 接続後、未消費パーチェスの回復処理を行う
		 * 
		 * @see android.content.ServiceConnection#onServiceConnected(ComponentName, IBinder)
		 * @param name 接続されたサービスのコンポーネント
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.d(TAG, "onServiceConnected:" + name);
			// asInterface turns the binder into the billing interface, and recovery then runs on
			// every connect.
			mService = IInAppBillingService.Stub.asInterface(service);
			consumeAllPurchases();
		}
	}
}
