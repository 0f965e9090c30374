/*
 * Handles the token reply. A maintenance reply shows the maintenance message. A body that parses
 * as an AccessToken is stored in AccessTokenSingleton, then the transfer data is rewritten and the
 * game is launched. A body that does not parse opens the error screen and stops there.
 */
package jp.selvonia.samurai.net;

import jp.selvonia.samurai.AccessToken;
import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.activity.ErrorActivity;
import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.transfer.TransferFile;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

/**
 * アクセストークン取得APIのコールバック: トークンを保存してゲームを開始する
 */
public final class GetAccessTokenHttpResponder implements HttpResponder {
    private static final String TAG = GetAccessTokenHttpResponder.class.getSimpleName();

    private final MainActivity activity;

    public GetAccessTokenHttpResponder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFinish(String result, boolean isMaintenance) {
        if (isMaintenance) {
            LogUtil.w(TAG, "メンテナンス中");
            ServerApiUtil.showMaintenance(activity, activity.webView().getWebView());
            return;
        }
        try {
            AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
        } catch (Exception e) {
            LogUtil.e(TAG, "result=" + result);
            ErrorActivity.start(activity);
            return;
        }
        // Runs after the token is stored, so the saved transfer data includes the new token
        // together with the user info.
        TransferFile.getInstance().saveTransferData(activity);
        activity.launchGame();
    }
}
