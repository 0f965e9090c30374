/*
 * Handles the create-user reply. A maintenance reply shows the maintenance message in the main
 * WebView. A JSON body with id, username and password is saved through UserInfo and then used at
 * once to request an access token. Any body that does not parse opens the error screen.
 */
package jp.selvonia.samurai.net;

import jp.selvonia.samurai.UserInfo;
import jp.selvonia.samurai.activity.ErrorActivity;
import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー作成APIのコールバック: ユーザー情報を保存してアクセストークンを取得する
 */
public final class CreateUserHttpResponder implements HttpResponder {
    private static final String TAG = CreateUserHttpResponder.class.getSimpleName();

    private final MainActivity activity;

    public CreateUserHttpResponder(MainActivity activity) {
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
            JSONObject jo = new JSONObject(result);
            UserInfo.getInstance().set(activity, jo.getInt("id"), jo.getString("username"), jo.getString("password"));
            // auth reads the user back from UserInfo, so the set call above must come first.
            ServerApiUtil.auth(activity, new GetAccessTokenHttpResponder(activity));
        } catch (JSONException e) {
            LogUtil.e(TAG, "result=" + result);
            // An empty body from a failed connection also ends up here, because new JSONObject("")
            // throws.
            ErrorActivity.start(activity);
        }
    }
}
