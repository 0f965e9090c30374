/*
 * Drives navigation in the main screen's WebView by sorting each URL into one of four kinds. A URL
 * with the "application" scheme is an in-app command, a mailto link goes to a mail app, and a page
 * on another host goes to an external browser; only pages on the app host load in the WebView.
 * Commands carry a "func" query parameter that dispatches to an in-app purchase through the
 * billing service, a data transfer using login credentials, or movie playback. HTTP auth
 * challenges whose realm names an expired or invalid token refresh or re-create the access token,
 * then reload the page with it. The shared fields failingUrl, currentUrl and appUrl let the
 * callbacks ignore a URL that already failed, remember the last page for reloads, and keep the
 * same command from running twice in a row.
 */
package jp.selvonia.samurai;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selvonia.samurai.activity.ErrorActivity;
import jp.selvonia.samurai.activity.MainActivity;
import jp.selvonia.samurai.movie.MovieInfo;
import jp.selvonia.samurai.net.HttpResponder;
import jp.selvonia.samurai.net.VersionCheckAsyncTask;
import jp.selvonia.samurai.transfer.TransferFile;
import jp.selvonia.samurai.util.AutoSelectUrl;
import jp.selvonia.samurai.util.GCMUtil;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

import triaina.webview.exception.SkipDomainCheckRuntimeException;

/**
 * メイン画面の WebViewClient 。
 */
final class MainWebViewClient extends WebViewClient {
    
    private static final String TAG = MainWebViewClient.class.getSimpleName();
	
    /**
     * Scheme that marks a URL as an in-app command rather than a page to display.
     */
    private static final String SCHEME_APPLICATION = "application";
    private static final String SCHEME_MAILTO      = "mailto";
    
    /**
     * Realm values of an HTTP auth challenge that tell whether the token needs a refresh (expired)
     * or a new authentication (invalid); any other realm goes to the default handling.
     */
    private static final String EXPIRED_TOKEN = "expired_token";
    private static final String INVALID_TOKEN = "invalid_token";
    
    /**
     * Owning activity, used for context, launching activities, finding views, resources and the
     * billing service.
     */
    private final MainActivity activity;
    
    /**
     * Holds the dontResend message from a resubmission dialog whose resend message was null; while
     * it is set, a later positive click sends it instead of resending.
     */
    private Message dontResend;
    
    /** request GCM registration class */
    private final GCMUtil gcmUtil = new GCMUtil();
    
    /** 最後に失敗したURL */
    private String failingUrl;
    /** 現在表示中のURL */
    private String currentUrl;
	/** アプリ機能と判断したURL */
    private String appUrl;

    
    /**
     * コンストラクタ。
     */
    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }
    
    
    /**
     * 関連オブジェクトの破棄を行います。
     */
    public void destroy() {
    	// Hands the application context to the GCM helper's own cleanup; call when the owning
    	// screen is torn down.
    	gcmUtil.onDestroy(activity.getApplicationContext());
    }
    
    /**
     * server app host or not
     * @param url input url
     * @return true=outside of server app host
     */
    private boolean isOutsideHost(final String url) {
        // The parsed host is compared exactly with the configured app host, so a URL with no host
        // gives null and counts as outside.
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return !AutoSelectUrl.getAppHost(activity).equals(host);
    }
    
    /**
     * open url by external browser application
     * @param url
     */
    private void openByBrowser(final String url) {
        // Hands the URL to whichever installed app handles ACTION_VIEW, started from the activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Returns true to keep the WebView from loading the URL itself. Order matters: a URL that last
     * failed is swallowed, then application commands and mailto links are handled in-app, then
     * off-host pages go to the browser; only app-host pages return false and load normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        LogUtil.i(TAG, "shouldOverrideUrlLoading : " + url);
        // Swallows a retry of the URL that last raised onReceivedError, so no further load of that
        // page starts after the error screen.
        if ( (url != null) && (failingUrl != null) && (url.equals(failingUrl)) ) {
            return true;
        }
        
        // Recorded before classification, so command and mail URLs also become the URL
        // loadByNewAccessToken falls back to when the WebView reports none.
        if (url != null) currentUrl = url;
        final URI uri = newURI(url);
        if ( isAppFnc(uri) ) {
            // Skips a command identical to the one just run; onPageStarted may see the same URL,
            // and appUrl is cleared only when a normal page starts.
            if ( url.equals(appUrl) ){
                LogUtil.w(TAG, "shouldOverrideUrlLoading : dupe called url=" + url);
            } else {
            	appUrl = url;
            	onAppFnc(view, uri);
            }
            return true;
        } else if ( isMailTo(newURI(url)) ) {
            onMailTo(url);
            return true;
        }
        
        if (isOutsideHost(url)) {
            // outside of server app host. 
            openByBrowser(url);
            return true;
        }
        return false;
    }
    
    
    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        LogUtil.i(TAG, "onPageStarted : " + url);
        // Nothing runs for a start of the failed URL: no command, no styling, no currentUrl
        // update.
        if ( (url != null) && (failingUrl != null) && (url.equals(failingUrl)) ) {
            return;
        }
        final URI uri = newURI(url);
        if ( isAppFnc(uri) ) {
            // 表示は stop して、対応する処理をする
            // Java の例外を使って無理やり処理を中断しているので ユーザー実装コードを挟まないようにする
            view.stopLoading();
            if ( url.equals(appUrl) ){
                LogUtil.w(TAG, "onStart : dupe called url=" + url);
                // Both command paths end by throwing, so nothing below runs for an application URL
                // and currentUrl is not set to it.
                throw new SkipDomainCheckRuntimeException();
            }
            appUrl = url;
            onAppFnc(view, uri);
            throw new SkipDomainCheckRuntimeException();
        }
        if (url != null) currentUrl = url;
        // Clearing appUrl when a real page starts lets the same command URL run again after the
        // user has navigated.
        appUrl = null;
        // Off-host pages are stopped first so the WebView does not go on loading them while the
        // browser opens.
        if (isOutsideHost(url)) {
            // outside of server app host. 
            view.stopLoading();
            openByBrowser(url);
            return;
        }
		view.setVisibility(View.VISIBLE);
		view.setFocusable(true);
		LogUtil.d(TAG, "onPageStarted : isGameTopUrl: " + isGameTopUrl(url));
		// Pages other than the game top switch the background to white and hide imageView1, and
		// neither is restored here; on the game top both stay as they are.
		if ( !isGameTopUrl(url) ) {
			activity.getWebViewBridge().setBackgroundColor(Color.WHITE);
			ImageView imageView = activity.findViewById(R.id.imageView1);
			imageView.setVisibility(View.INVISIBLE);
			LogUtil.d(TAG,"set white on webView background.");
		}
    }
    
    private boolean isGameTopUrl(final String url) {
    	final URI uri = newURI(url);
    	String pathOfUrl = (uri == null) ? null : uri.getPath();
    	String pathOfGameTop = newURI(AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity)).getPath();
    	// pathOfGameTop is dereferenced, so the configured top URL must parse and have a path.
    	boolean flag = pathOfGameTop.equals(pathOfUrl);
    	LogUtil.d(TAG, "pathOfUrl=" + pathOfUrl + ", pathOfGameTop=" + pathOfGameTop + ", flag=" + flag);
    	return flag;
    }

    /**
     * For a finished app page, remembers it, registers for GCM when it is the game top, caches
     * transfer data and shows the WebView; a load of the failed URL is stopped instead and none of
     * this runs.
     */
    @Override
    public void onPageFinished(final WebView view, final String url) {
        LogUtil.i(TAG, "onPageFinished : url=" + url);
        if ( (url != null) && (failingUrl != null) && (url.equals(failingUrl)) ) {
            view.stopLoading();
            return;
        }
		if (url != null) currentUrl = url;
		
		LogUtil.d(TAG, "onPageFinished : isGameTopUrl=" + isGameTopUrl(url));
		// Registration is attempted on every finish of the game top page, not only the first.
		if (isGameTopUrl(url)) {
			LogUtil.i(TAG, "register to gcm.");
				gcmUtil.registerToGCM(activity);
		}
		
    	// トランスファーデータをキャッシュ保存
    	TransferFile.getInstance().saveTransferData(activity);
		
    	// WebView を見えるようにする
		view.setVisibility(View.VISIBLE);
		view.setFocusable(true);
    }
    
    
    /**
     * Remembers the failing URL so the other callbacks ignore it, then stops loading and opens the
     * error screen; failingUrl is not cleared anywhere in this class, so that URL stays ignored
     * for the life of this client.
     */
    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        LogUtil.e(TAG, "onReceivedError:" + String.valueOf(errorCode) + ":" + description + ":" + failingUrl);
        this.failingUrl = failingUrl;
        view.stopLoading();
        ErrorActivity.start(activity);
    }
    
    
    /**
     * Splits a raw query on "&" and each pair at its first "=", decoding both sides; a key without
     * "=" maps to "" and a repeated key keeps its last value, e.g. "a=1&b&a=x%3Dy" gives {a="x=y",
     * b=""}.
     */
    private Map<String, String> getQueryMap(final String query) {
        // URL にクエリが無い場合は空のマップ
        if (query == null) {
            return new HashMap<String, String>();
        }
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        for ( String param : params ){
            String[] temp = param.split("=", 2);
            map.put(Uri.decode(temp[0]), (temp.length > 1) ? Uri.decode(temp[1]) : "");
        }
        return map;
    }
    
    /**
     * 新しい access_token を付けて WebView をリフレッシュする。
     */
    private void loadByNewAccessToken(final WebView webView) {
    	// PrefsからMovieInfoのシングルトンを初期化して、オープニングムービーの再生を確認する
        MovieInfo info = MovieInfo.getInstance();
		info.getFromPref(activity);
		boolean openingPlayed = info.getOpeningMoviePlayed();
        
        // Picks the page to reload: the WebView's URL, or the my-page URL while the opening movie
        // has not been played; if that is null, the last URL seen by the callbacks, and failing
        // that the game top URL.
        String url = webView.getUrl();
        if ( !openingPlayed ) {
        	url = AutoSelectUrl.get_GAME_MY_PAGE_URL(activity);
        }
        if (url == null) {
        	
        	if (currentUrl != null) {
        		url = currentUrl;
        	} else {
        		url = AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity);
        	}
        }
        final Uri uri = Uri.parse(url);
        Map<String, String> map = getQueryMap(uri.getQuery());
        if ( map.containsKey("access_token") ){
            map.remove("access_token");
        }
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        builder.encodedAuthority(uri.getEncodedAuthority());
        builder.path(uri.getPath());
        for ( Map.Entry<String, String> entry : map.entrySet() ){
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        // Reads the token the callbacks just stored, so this must run after setAccessToken.
        builder.appendQueryParameter("access_token", AccessTokenSingleton.getInstance().getAccessToken().getAccessToken());
        url = builder.toString();
        LogUtil.d(TAG, "refreshToken : path = " + uri.getPath());
        webView.loadUrl(url, ServerApiUtil.getExtraHeaders(activity));
    }
    
    
    /**
     * The server reports token problems through the HTTP auth realm. "expired_token" starts a
     * version check and a token refresh; if the refresh answers invalid_grant the app
     * authenticates again, and any other error opens the error screen. "invalid_token" goes
     * straight to authentication. On success both paths store the new token and reload the page
     * with it.
     */
    @Override
        public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        LogUtil.i(TAG, "onReceivedHttpAuthRequest : realm=" + realm);
        // A challenge while the WebView sits on the failed URL is ignored.
        String url = view.getUrl();
        if ( (url != null) && (failingUrl != null) && (url.equals(failingUrl)) ) {
            view.stopLoading();
            return;
        }
        
        if ( EXPIRED_TOKEN.equals(realm) ){
            
            // バージョンのチェック
            new VersionCheckAsyncTask(activity).execute();
            
            // token のリフレッシュ
            ServerApiUtil.refreshToken(activity, new HttpResponder(){
                @Override
                public void onFinish(final String result, final boolean isMaintenance) {
                    // Maintenance ends the flow with the maintenance display and no reload.
                    if ( isMaintenance ){
                        LogUtil.w(TAG, "メンテナンス中");
                        ServerApiUtil.showMaintenance(activity, view);
                        return;
                    }
                    try {
                        // A reply with an "error" member is a failure; any other reply is handed
                        // to AccessToken as token data, and bad JSON of either kind lands in the
                        // catch and opens the error screen.
                        JSONObject jsonObject = new JSONObject(result);
                        if ( jsonObject.has("error") ){
                            if ( "invalid_grant".equals(jsonObject.getString("error")) ){
                                // refresh_token が不正なので再登録
                                ServerApiUtil.auth(activity, new HttpResponder(){
                                    @Override
                                    public void onFinish(final String result, final boolean isMaintenance) {
                                        if ( isMaintenance ){
                                            LogUtil.w(TAG, "メンテナンス中");
                                            ServerApiUtil.showMaintenance(activity, view);
                                            return;
                                        }
                                        LogUtil.d(TAG, "result received");
                                        try {
                                            AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                                            loadByNewAccessToken(view);
                                        } catch (Exception e){
                                            LogUtil.e(TAG, e.getClass().getName());
                                            LogUtil.e(TAG, e.getMessage());
                                            ErrorActivity.start(activity);
                                        }
                                    }
                                });
                            } else {
                                // 不明なエラーはエラー画面に飛ばす
                                LogUtil.e(TAG, result);
                                ErrorActivity.start(activity);
                            }
                        } else {
                            // トークンを更新して、最初の操作に戻す
                            AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                            loadByNewAccessToken(view);
                        }
                    } catch (Exception e){
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                        ErrorActivity.start(activity);
                    }
                }
            });
        } else if ( INVALID_TOKEN.equals(realm) ){
            // No refresh is tried here; a new token is requested and the page reloaded with it.
            ServerApiUtil.auth(activity, new HttpResponder(){
                @Override
                public void onFinish(final String result, final boolean isMaintenance) {
                    if ( isMaintenance ){
                        LogUtil.w(TAG, "メンテナンス中");
                        ServerApiUtil.showMaintenance(activity, view);
                        return;
                    }
                    LogUtil.d(TAG, "result received");
                    try {
                        AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                        loadByNewAccessToken(view);
                    } catch (Exception e){
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                        ErrorActivity.start(activity);
                    }
                }
            });
        } else {
            // Default WebViewClient handling, which cancels the auth request.
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }
    
    
    /**
     * Parses with java.net.URI, which rejects strings that Uri.parse would accept; on a syntax
     * error it opens the error screen and returns null, and the scheme checks treat null as
     * neither a command nor a mail link.
     */
    private URI newURI(final String uri) {
        URI instance = null;
        try {
            instance = new URI(uri);
        } catch ( URISyntaxException e ){
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());
            ErrorActivity.start(activity);
        }
        
        return instance;
    }
    
    /**
     * The scheme comparison is exact and case-sensitive, so "Application:" is not taken as a
     * command.
     */
    private boolean isAppFnc(final URI uri) {
        final String scheme = (uri == null) ? null : uri.getScheme();
        return SCHEME_APPLICATION.equals(scheme);
    }
    
    private boolean isMailTo(final URI uri) {
        final String scheme = (uri == null) ? null : uri.getScheme();
        return SCHEME_MAILTO.equals(scheme);
    }
    
    private void onAppFnc(final WebView view, final URI uri) {
        LogUtil.d(TAG, "onAppFnc : uri = " + uri);
        final List<NameValuePair> pairList = URLEncodedUtils.parse(uri, "UTF-8");
        final Map<String, String> request = new HashMap<String, String>();
        for ( NameValuePair pair : pairList ){
            request.put(pair.getName(), pair.getValue());
        }
        if ( !request.containsKey("func") ){
            LogUtil.e(TAG, "onAppFnc : uri=" + uri + ", request=" + request);
            ServerApiUtil.purchaseError(activity, view, null);
        } else {
            final String func = request.get("func");
            if ( "purchase_start".equals(func) ){
                purchaseStart(view, request);
            } else if ( "dataTransfer_start".equals(func) ) {
                dataTransferStart(view, request);
            } else if ( "movie_play".equals(func) ) {
            	activity.moviePlay();
            } else {
                LogUtil.e(TAG, "onAppFnc : uri=" + uri + ", request=" + request);
                ErrorActivity.start(activity);
            }
        }
    }
    
    /**
     * Same ACTION_VIEW hand-off as openByBrowser, so the system's choice of app opens the mail
     * link.
     */
    private void onMailTo(final String url) {
        LogUtil.d(TAG, "onMailTo : " + url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }
    
    
    /**
     * Asks whether to resend form data, with a dialog that cannot be dismissed without choosing.
     * The negative button sends dontResend. The positive button sends the dontResend left in the
     * field by an earlier dialog if there is one; otherwise it stores this dontResend and sends
     * resend, then clears the field again, so the field stays set only when resend was null.
     */
    @Override
    public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
        LogUtil.d(TAG, "onFormResubmission");
        LogUtil.d(TAG, "dontResend=" + dontResend);
        LogUtil.d(TAG, "resend=" + resend);
        new AlertDialog.Builder(activity).setMessage(
            activity.getString(R.string.form_resubmission_dlg_title)
        ).setCancelable(false).setPositiveButton( // resend
            activity.getString(R.string.dlg_btn_text_positive)
        ,
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                	if (MainWebViewClient.this.dontResend != null) {
                		MainWebViewClient.this.dontResend.sendToTarget();
                    } else {
                        MainWebViewClient.this.dontResend = dontResend;
                        if (resend != null) {
                            resend.sendToTarget();
                            MainWebViewClient.this.dontResend = null;
                        }
                    }
                }
            }
        ).setNegativeButton( // do not resend
            activity.getString(R.string.dlg_btn_text_negative)
        ,
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dontResend.sendToTarget();
                }
            }
        ).show();
    }
    
    
    /**
     * Both itemId and developerPayload must be present. A missing one, a billing RemoteException
     * or a failed launch of the buy intent is reported to the page through purchaseError.
     */
    private void purchaseStart(final WebView view, final Map<String, String> request){
        if ( !request.containsKey("itemId") ){
            LogUtil.e(TAG, "purchaseStart : request=" + request.toString());
            ServerApiUtil.purchaseError(activity, view, null);
        } else if ( !request.containsKey("developerPayload") ){
            LogUtil.e(TAG, "purchaseStart : request = " + request.toString());
            ServerApiUtil.purchaseError(activity, view, null);
        } else {
			try {
				purchaseItem(view, request.get("itemId"), request.get("developerPayload"));
			} catch (RemoteException e) {
				LogUtil.e(TAG, e.getClass().getName());
				LogUtil.e(TAG, e.getMessage());
				ServerApiUtil.purchaseError(activity, view, null);
			} catch (IntentSender.SendIntentException e) {
				LogUtil.e(TAG, e.getClass().getName());
				LogUtil.e(TAG, e.getMessage());
				ServerApiUtil.purchaseError(activity, view, null);
			}
       }
    }
    
    /**
     * Reads RESPONSE_CODE as an int. A missing code counts as 0 (success), a Long is narrowed to
     * int, and any other type throws a RuntimeException.
     */
    private int getResponseCodeFromBundle(final Bundle b) {
        Object code = b.get("RESPONSE_CODE");
        if (code == null) {
            LogUtil.d(TAG, "Bundle with null response code, assuming OK (known issue)");
            return 0;
        }
        else if (code instanceof Integer) return ((Integer) code).intValue();
        else if (code instanceof Long) return (int) ((Long) code).longValue();
        else {
            LogUtil.e(TAG, "Unexpected type for bundle response code.");
            LogUtil.e(TAG, code.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " + 
                                       code.getClass().getName());
        }
    }
    
    
    /**
     * Asks the bound billing service (API version 3, product type "inapp") for a buy intent and,
     * on response 0, launches it so the result returns to the activity under request code 1001.
     * Any other response goes to purchaseError. A null service is only logged, and nothing is
     * reported to the page.
     */
    public void purchaseItem(final WebView view, final String itemId, final String developerPayload) throws RemoteException, IntentSender.SendIntentException {
        LogUtil.d(TAG, "purchasingItem(" + itemId + "," + developerPayload + ") START");
        final IInAppBillingService service = activity.iabService().getService();
        if (service == null) {
            LogUtil.e(TAG, "purchasingItem : service=null");
        } else {
            Bundle buyIntentBundle = service.getBuyIntent(3, activity.getPackageName(), itemId, "inapp", developerPayload);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } else {
                LogUtil.e(TAG, "purchasingItem : BILLING FAILED (" + response + ")");
                ServerApiUtil.purchaseError(activity, view, null);
            }
        }
    }
    
    
    /**
     * Stores the username and password from the command, with -1 as the numeric argument, then
     * authenticates with them. A token reply is saved and the transfer reported finished to the
     * page. An error reply or bad JSON opens the error screen, and maintenance shows the
     * maintenance display. A missing username or password opens the error screen before anything
     * is stored.
     */
    private void dataTransferStart(final WebView view, final Map<String, String> request) {
        LogUtil.d(TAG, "dataTransferStart");
        if ( !request.containsKey("username") ){
            LogUtil.e(TAG, "dataTransferStart : request=" + request.toString());
            ErrorActivity.start(activity);
        } else if ( !request.containsKey("password") ){
            LogUtil.e(TAG, "dataTransferStart : request = " + request.toString());
            ErrorActivity.start(activity);
        } else {
            UserInfo.getInstance().set(activity, -1, request.get("username"), request.get("password"));
            ServerApiUtil.auth(activity, new HttpResponder(){
                @Override
                public void onFinish(final String result, final boolean isMaintenance) {
                    if ( isMaintenance ){
                        LogUtil.w(TAG, "メンテナンス中");
                        ServerApiUtil.showMaintenance(activity, view);
                        return;
                    }
                    try {
                        final JSONObject jsonObject = new JSONObject(result);
                        if ( jsonObject.has("error") ){
                            LogUtil.e(TAG, result);
                            ErrorActivity.start(activity);
                        } else {
                            // トークンを取得して、送信
                            AccessTokenSingleton.getInstance().setAccessToken(activity, new AccessToken(result));
                            ServerApiUtil.dataTransferFinish(activity, view);
                        }
                    } catch (Exception e){
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                        ErrorActivity.start(activity);
                    }
                }
            });
        }
    }

}
