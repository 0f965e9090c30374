/*
 * Calls the game-server API and points WebViews at server pages, all under the base URL from
 * AutoSelectUrl. The calls that take a responder turn name/value pairs into a form-encoded POST
 * body and send it on an AsyncTask. They then pass the body and a 503 flag to
 * HttpResponder.onFinish on the UI thread. versionCheck instead talks to the server synchronously.
 * Page loads add the access token as a query parameter and send client-app and version headers.
 * User and token values are read from UserInfo and AccessTokenSingleton at call time, so those
 * must be filled first.
 */
package jp.selvonia.samurai.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.Config;
import jp.selvonia.samurai.R;
import jp.selvonia.samurai.UserInfo;
import jp.selvonia.samurai.Urls;
import jp.selvonia.samurai.net.HttpResponder;
import jp.selvonia.samurai.net.RegisterGcmHttpResponder;

/**
 * ゲームサーバーAPIの呼び出しと、サーバーのページの表示
 *
 * HttpResponder を取る呼び出しはバックグラウンドで通信し、UIスレッドで応答を渡す。
 */
public final class ServerApiUtil {
    private static final String TAG = ServerApiUtil.class.getSimpleName();

    /**
     * 15 seconds, applied to both connecting and reading in open.
     */
    private static final int TIMEOUT = 15000;

    private ServerApiUtil() {}

    /** ユーザー作成 */
    public static void createUser(Activity activity, HttpResponder responder) {
        // Sends only the client credentials; the new user's id, name and password come back in the
        // reply.
        post(activity, Urls.CREATE_USER_URI_STRING, responder,
                "client_id", Config.APP_CLIENTAPP, "client_secret", Config.APP_CLIENT_SECRET_KEY);
    }

    /** 保存されているユーザーでアクセストークンを取得 */
    public static void auth(Activity activity, HttpResponder responder) {
        UserInfo user = UserInfo.getInstance();
        // Password grant with the stored user. If no user is saved, an empty name and password are
        // sent.
        post(activity, Urls.AUTH_URI_STRING, responder,
                "client_id", Config.APP_CLIENTAPP, "client_secret", Config.APP_CLIENT_SECRET_KEY,
                "grant_type", "password", "username", user.getUserName(), "password", user.getPassword());
    }

    /** リフレッシュトークンでアクセストークンを更新 */
    public static void refreshToken(Activity activity, HttpResponder responder) {
        // Reads the refresh token from the stored token, so a token must already be set.
        post(activity, Urls.AUTH_URI_STRING, responder,
                "client_id", Config.APP_CLIENTAPP, "client_secret", Config.APP_CLIENT_SECRET_KEY,
                "grant_type", "refresh_token",
                "refresh_token", AccessTokenSingleton.getInstance().getAccessToken().getRefreshToken());
    }

    /** 購入結果通知 */
    public static void purchase(Activity activity, String purchaseData, String signature, HttpResponder responder) {
        post(activity, Urls.PURCHASE_URI_STRING, responder,
                "access_token", getAccessToken(), "purchase_data", purchaseData, "signature", signature);
    }

    /** GCMレジストレーションIDの登録 (結果は RegisterGcmHttpResponder が register_gcm に保存) */
    public static void registerGCM(Context context, String regId) {
        // A non-activity context, such as a service, still posts, but the responder gets a null
        // activity and a null WebView.
        Activity activity = (context instanceof Activity) ? (Activity) context : null;
        // Looked up by id in the activity's current layout; null if that layout has no such view.
        WebView webView = (activity == null) ? null : activity.findViewById(R.id.webView1);
        post(context, Urls.REGISTER_GCM_ID_URI_STRING,
                new RegisterGcmHttpResponder(activity, PreferenceManager.getDefaultSharedPreferences(context), webView),
                "access_token", getAccessToken(), "registration_id", regId);
    }

    /**
     * バージョンチェック (同期通信、UIスレッドから呼ばないこと)
     * @return メンテナンス中は "SERVICE_UNAVAILABLE"、アップデートが必要なときは "true"
     */
    public static String versionCheck(Activity activity) {
        // Example: version code 12 yields the version-check URL with version=12 appended as a
        // query parameter.
        String url = appendQueryParameter(AutoSelectUrl.getServerUrl(activity) + Urls.VERSION_CHECK_URI_STRING,
                "version", Integer.toString(getVersionCode(activity)));
        try {
            // A null body means no output is written, so the request stays a GET.
            HttpURLConnection con = open(url, null);
            // Checked before reading, so maintenance yields the marker string instead of the error
            // body.
            if (con.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                return "SERVICE_UNAVAILABLE";
            }
            // Any other status returns the trimmed body. Because read switches to the error stream
            // at 400 and above, error bodies come back here too.
            return read(con).trim();
        } catch (IOException e) {
            LogUtil.e(TAG, "versionCheck: " + e);
            // null signals a network failure, distinct from both the maintenance marker and any
            // body.
            return null;
        }
    }

    /** アップデートを促すダイアログ (Google Play のアプリのページを開く) */
    public static void promptVersionUp(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.version_up_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dlg_btn_text_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(Urls.getGooglePlayAppUriString(activity))));
                        activity.finish();
                    }
                })
                .show();
    }

    /** メンテナンス中の表示 */
    public static void showMaintenance(Activity activity, WebView webView) {
        // Lets callers that have no WebView, such as a responder built without an activity, pass
        // null.
        if (webView == null) {
            LogUtil.w(TAG, "showMaintenance: no page to show it in");
            return;
        }
        // Built as inline HTML with no base URL, so the message shows without any server request.
        webView.loadDataWithBaseURL(null,
                "<html><body><p>" + activity.getString(R.string.maintenance_message) + "</p></body></html>",
                "text/html", "UTF-8", null);
    }

    /** 購入完了ページ */
    public static void purchaseFinish(Activity activity, WebView webView, String sku) {
        loadPage(activity, webView, appendQueryParameter(
                AutoSelectUrl.getServerUrl(activity) + Urls.PURCHASE_FINISH_URI_STRING, "sku", sku));
    }

    /** 購入エラーページ */
    public static void purchaseError(Activity activity, WebView webView, String orderId) {
        String url = AutoSelectUrl.getServerUrl(activity) + Urls.PURCHASE_ERROR_URI_STRING;
        // Without an order id, the error page is requested with no order_id parameter.
        if (orderId != null) {
            url = appendQueryParameter(url, "order_id", orderId);
        }
        loadPage(activity, webView, url);
    }

    /** データ引き継ぎ完了ページ */
    public static void dataTransferFinish(Activity activity, WebView webView) {
        loadPage(activity, webView, AutoSelectUrl.getServerUrl(activity) + Urls.DATA_TRANSFER_FINISH_URI_STRING);
    }

    public static String appendQueryParameter(String url, String key, String value) {
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }

    public static String appendAccessToken(String url) {
        return appendQueryParameter(url, "access_token", getAccessToken());
    }

    /** ページ読み込み時に送るヘッダー */
    public static Map<String, String> getExtraHeaders(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Client-App", Config.APP_CLIENTAPP);
        headers.put("X-App-Version", Integer.toString(getVersionCode(context)));
        return headers;
    }

    private static void loadPage(Activity activity, WebView webView, String url) {
        // Every page load gets the token parameter and the extra headers.
        webView.loadUrl(appendAccessToken(url), getExtraHeaders(activity));
    }

    private static String getAccessToken() {
        // Read from the singleton on each call, so the next request uses a refreshed token.
        return AccessTokenSingleton.getInstance().getAccessToken().getAccessToken();
    }

    private static int getVersionCode(Context context) {
        try {
            // If this package cannot be found, 0 is returned and then sent as the version.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** パラメータ (名前, 値, ...) をフォームで POST する */
    private static void post(Context context, String path, final HttpResponder responder, String... params) {
        Uri.Builder form = new Uri.Builder();
        // params alternate name and value. An odd count throws ArrayIndexOutOfBoundsException when
        // reading the value for the last name.
        for (int i = 0; i < params.length; i += 2) {
            form.appendQueryParameter(params[i], params[i + 1]);
        }
        final String url = AutoSelectUrl.getServerUrl(context) + path;
        // The encoded query without a leading '?', for example "a=1&b=x%20y", becomes the form
        // body.
        final String body = form.build().getEncodedQuery();
        new AsyncTask<Void, Void, Void>() {
            // Stays 0 when the request throws, so a failure is reported as not-maintenance.
            private int status;
            // Starts empty so onFinish receives "" rather than null when the request throws.
            private String result = "";

            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    HttpURLConnection con = open(url, body);
                    status = con.getResponseCode();
                    result = read(con);
                } catch (IOException e) {
                    LogUtil.e(TAG, "post " + url + ": " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // Runs on the UI thread after doInBackground; only status 503 sets isMaintenance.
                responder.onFinish(result, status == HttpURLConnection.HTTP_UNAVAILABLE);
            }
        }.execute();
    }

    private static HttpURLConnection open(String url, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT);
        con.setReadTimeout(TIMEOUT);
        if (body != null) {
            // With doOutput set, writing to getOutputStream sends the request as a POST.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = con.getOutputStream();
            // Encoded in the same charset the Content-Type header declares.
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        return con;
    }

    private static String read(HttpURLConnection con) throws IOException {
        // getInputStream throws for 4xx and 5xx statuses, so those read getErrorStream, which is
        // null when the server sent no body.
        InputStream in = (con.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) ? con.getErrorStream() : con.getInputStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the response declares.
        return buf.toString("UTF-8");
    }
}
