/*
 * Runs the game's main screen: a WebView hosted through the triaina bridge, with native audio,
 * opening-movie playback and Google Play in-app billing around it. On creation it requires a
 * Google account on the device, then sets up the web view, two music players (BGM and SE), the
 * video views, analytics and the tracker. It then picks a login path: a saved access token goes
 * straight to launchGame, saved credentials go through auth, and with neither a new user is
 * created. The web page calls the @Bridge methods for audio, screen size, advertising ID,
 * credential transfer and tracking events. Purchase results come back through onActivityResult and
 * are reported to the server and the tracker.
 */
package jp.selvonia.samurai.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import it.partytrack.sdk.Track;

import java.io.IOException;
import java.util.ArrayList;

import jp.selvonia.samurai.AccessTokenSingleton;
import jp.selvonia.samurai.MainWebView;
import jp.selvonia.samurai.R;
import jp.selvonia.samurai.UserInfo;
import jp.selvonia.samurai.movie.MovieInfo;
import jp.selvonia.samurai.movie.MovieManager;
import jp.selvonia.samurai.music.Loop;
import jp.selvonia.samurai.music.MusicManager;
import jp.selvonia.samurai.music.MusicTracks;
import jp.selvonia.samurai.net.CreateUserHttpResponder;
import jp.selvonia.samurai.net.GetAccessTokenHttpResponder;
import jp.selvonia.samurai.net.PurchaseHttpResponder;
import jp.selvonia.samurai.net.VersionCheckAsyncTask;
import jp.selvonia.samurai.service.IabService;
import jp.selvonia.samurai.transfer.TransferFile;
import jp.selvonia.samurai.util.AutoSelectUrl;
import jp.selvonia.samurai.util.IabUtil;
import jp.selvonia.samurai.util.LogUtil;
import jp.selvonia.samurai.util.ServerApiUtil;
import jp.selvonia.samurai.util.TrackerUtil;
import jp.selvonia.samurai.util.stats.GoogleAnalyticsManager;
import jp.selvonia.samurai.view.triaina.params.MusicPlayParams;
import jp.selvonia.samurai.view.triaina.params.PartyTrackEventParams;
import jp.selvonia.samurai.view.triaina.result.DataTransferResult;
import jp.selvonia.samurai.view.triaina.result.IdfaFinderResult;
import jp.selvonia.samurai.view.triaina.result.ScreenSizeResult;

import org.json.JSONException;
import org.json.JSONObject;

import triaina.webview.AbstractWebViewBridgeActivity;
import triaina.webview.Callback;
import triaina.webview.WebViewBridge;
import triaina.webview.annotation.Bridge;
import triaina.webview.annotation.Domain;
import triaina.webview.annotation.Layout;
import triaina.webview.annotation.WebViewBridgeResouce;

/**
 * ゲームのメイン画面.
 * 
 */
@Domain({ "jp", "com" })
@Layout(R.layout.activity_main)
@WebViewBridgeResouce(R.id.webView1)
@SuppressLint("ValidFragment")
public final class MainActivity extends AbstractWebViewBridgeActivity {

    // Dialog ids passed to showDialog and resolved in onCreateDialog; each id must match a case
    // there, or no dialog is built.
    public static final int DIALOG_NO_GOOGLE_ACCOUNT = 1;
    public static final int DIALOG_ACCOUNT_CLEAR = 2;

    private static final String TAG = MainActivity.class.getSimpleName();

    // Created with the activity but unusable until startApp calls init with the bridge; onDestroy
    // calls destroy on it whether or not init ran.
    private final MainWebView webView = new MainWebView();
    // Holds the billing service connection: onDestroy unbinds it, and sendPaymentToTracker queries
    // SKU details through its getService.
    private final IabService iabService = new IabService(this);

    // Both managers stay null when startApp returns early for a missing account, so every use
    // below checks for null first.
    private MusicManager musicManagerBgm;
    private MusicManager musicManagerSe;
    // Null until startApp gets past the account check; onDestroy checks it, but the movie
    // completion listener uses it directly.
    public GoogleAnalyticsManager gaStats = null;

    /** ビデオ処理 */
    private ImageView videoBg = null;
    // Looked up in startApp; moviePlay uses these views and movieManager without null checks, so
    // it depends on startApp having finished.
    private VideoView video = null;
    private MovieManager movieManager = null;

    public MainWebView webView() {
        return webView;
    }

    public IabService iabService() {
        return iabService;
    }

    // Starts the asynchronous version check and binds billing; it is public so it can also run
    // once an access token becomes available elsewhere.
    public void launchGame() {
        new VersionCheckAsyncTask(this).execute();
        IabUtil.bind(this);
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");
        // When goBack reports it could not go back, the back key closes the activity instead.
        if (false == webView.goBack()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging is set up first so the debug output that follows already uses the debuggable
        // setting.
        LogUtil.getInstance().init(AutoSelectUrl.isDebuggable(this));
        LogUtil.d(TAG, "onCreate");

        // デバグ時でユーザーアカウント情報が存在する場合
        if (AutoSelectUrl.isDebuggable(this)) {
            // In debuggable builds, saved user info, a saved token or a transfer file each bring
            // up the clear-account prompt. showDialog does not block, so startApp below still runs
            // with the existing data. Only the dialog's positive button clears the data and
            // finishes.
            if (UserInfo.getInstance().getFromPref(this)
                    || AccessTokenSingleton.getInstance().readFromPref(this)
                    || TransferFile.getInstance().isExistTransferData(this)) {
                // 注意喚起のダイアログを表示する
                showDialog(DIALOG_ACCOUNT_CLEAR);
            }
        }

        // アプリ開始
        startApp();
    }

    private void startApp() {
        // A failed account check returns before any field is set up, leaving the web view, music
        // managers, video views and gaStats uninitialised. Debug builds show a dialog that points
        // to Play; release builds move to the error screen.
        if (checkAccount() == false) {
            if (AutoSelectUrl.isDebuggable(this)) {
                // デバッグ時はエラー画面ではなくダイアログを表示
                showDialog(DIALOG_NO_GOOGLE_ACCOUNT);
                return;
            } else {
                // Google アカウントがない場合はエラー画面へ遷移
                ErrorActivity.start(this);
                return;
            }
        }

        // WebViewの初期化
        webView.init(this, getWebViewBridge());

        // MusicManagerを作成
        musicManagerBgm = new MusicManager(this);
        musicManagerSe = new MusicManager(this);

        // 動画再生の準備
        videoBg = findViewById(R.id.videoViewBg);
        video = findViewById(R.id.videoView1);
        // The movie manager wraps the foreground VideoView; the separate background ImageView is
        // only shown and hidden by moviePlay.
        movieManager = new MovieManager(video);

        // 統計
        gaStats = new GoogleAnalyticsManager(this);
        gaStats.trackPage(this.getClass().getSimpleName());

        /** Tracker初期化処理 */
        TrackerUtil.init(this);

        // ユーザーアカウントを取得する処理（存在しない場合は新規登録）
        boolean existUserInfo = UserInfo.getInstance().getFromPref(this);
        
        // The branches are tried in order and the first hit wins: a token in preferences, a token
        // from the storage transfer file, credentials in preferences, credentials loaded from
        // storage into UserInfo, and otherwise a new account. On a fresh install with neither
        // preferences nor a transfer file, every check fails and createUser runs.
        if (AccessTokenSingleton.getInstance().readFromPref(this)) {
            LogUtil.d(TAG, "端末（設定）に保存されていたアクセストークンを読み込み");
            launchGame();
        }
        else if (TransferFile.getInstance().loadTransferData(this)) {
            LogUtil.d(TAG, "端末（ストレージ）に保存されていたアクセストークンを読み込み");
            launchGame();
        }
        else if (existUserInfo) {
            // Only the user name is logged; the password is masked.
            LogUtil.d(TAG, "端末（設定）に保存されていたユーザ情報:username="
                    + UserInfo.getInstance().getUserName() + ", password=****");
            // The responder handles the auth reply that turns the stored credentials into an
            // access token.
            ServerApiUtil.auth(this, new GetAccessTokenHttpResponder(this));
        }
        else if (TransferFile.getInstance().loadTransferData(this,
                    UserInfo.getInstance())) {
            LogUtil.d(TAG, "端末（ストレージ）に保存されていたユーザ情報:username="
                    + UserInfo.getInstance().getUserName() + ", password=****");
            ServerApiUtil.auth(this, new GetAccessTokenHttpResponder(this));
        }
        else {
            LogUtil.d(TAG, "ユーザー作成");
            // Reached only when there is no token and no credentials in preferences or storage.
            ServerApiUtil.createUser(this, new CreateUserHttpResponder(this));
        }
    }

    private boolean checkAccount() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means ES 2.0.
        // This result only feeds the log line and does not change the return value.
        boolean supportsEs2 =
                am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
        LogUtil.d(TAG, String.format("reqGlEsVersion: %s, supportsEs2: %s",
                am.getDeviceConfigurationInfo().reqGlEsVersion, supportsEs2));

        AccountManager accountManager = AccountManager.get(this);
        // Only accounts of type "com.google" count; an empty array makes the check fail.
        Account[] accounts = accountManager.getAccountsByType("com.google");

        if (accounts.length <= 0) {
            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");

        // gaStats is null when startApp returned early, so the final analytics send is skipped.
        if (gaStats != null) {
            gaStats.sendData();
        }

        // unbindService throws if the connection was never bound; the exception is logged and
        // teardown carries on with the web view and music.
        if (iabService.getServiceConnection() != null) {
            try {
                unbindService(iabService.getServiceConnection());
            } catch (Exception e) {
                LogUtil.e(TAG, e.getClass().getName());
                LogUtil.e(TAG, e.getMessage());
            }
            LogUtil.d(TAG, "onDestroy:unbindService");
        }

        webView.destroy();

        if (musicManagerBgm != null) {
            musicManagerBgm.destroy();
        }
        if (musicManagerSe != null) {
            musicManagerSe.destroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d(TAG, "onStop");

        // BGM is paused so onRestart can pick it up again; SE is stopped outright and is not
        // resumed later.
        if ((musicManagerBgm != null) && musicManagerBgm.isPlaying()) {
            musicManagerBgm.pause();
        }

        if ((musicManagerSe != null) && musicManagerSe.isPlaying()) {
            musicManagerSe.stop();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.d(TAG, "onRestart");

        // Resumes only a paused track, so music that was stopped or never started stays silent
        // after returning.
        if ((musicManagerBgm != null) && musicManagerBgm.isPaused()) {
            musicManagerBgm.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");

        // onResume/onPause and resumeTimers/pauseTimers come in pairs. The timer calls act on
        // every WebView in the process, so JavaScript timers halt while the screen is in the
        // background.
        webView.onResume();
        webView.resumeTimers();
        webView.setFocus(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");

        webView.onPause();
        webView.pauseTimers();
    }

    /**
     * triggered when startActivityForResult() finished.
     * @param requestCode     request code
     * @param resultCode      result code
     * @param data            Intent data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult("
                + requestCode + ", " + resultCode + ", " + data + ")");

        // Only request code 1001, the purchase consent screen, is handled; results for any other
        // code are ignored.
        if (requestCode == 1001) {
            // 決済同意の画面を閉じたときのイベント
            onPurchaseResult(resultCode, data);
        }
    }

    /**
     * 決済同意完了時のイベント
     * @param resultCode  result処理
     * @param data        Intent Data
     */
    private void onPurchaseResult(int resultCode, Intent data) {
        // With no result Intent there is no purchase JSON, so the server is told of an error
        // without an order id.
        if (data == null) {
            // 決済画面が結果なしで閉じられた
            onPurchaseResultError(null);
            return;
        }
        String purchaseData =
                data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature =
                data.getStringExtra("INAPP_DATA_SIGNATURE");
        // RESPONSE_CODE defaults to 0 when absent and is only logged; success is decided by the
        // activity resultCode.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

        LogUtil.d(TAG, "onActivityResult:responseCode="
                + responseCode + ", dataSignature=" + dataSignature);

        // RESULT_OK routes to the success path; any other result code, such as cancel, reports an
        // error carrying the order id if one can be read.
        if (RESULT_OK == resultCode) {
            // 決済完了
            onPurchaseResultOk(purchaseData, dataSignature);
        } else {
            // 決済エラー処理→サーバーへ通知
            onPurchaseResultError(purchaseData);
        }
    }

    // Every path reports to the server. A parseable purchase JSON sends its orderId; null input,
    // or JSON that fails to parse or lacks orderId, sends null instead.
    private void onPurchaseResultError(String purchaseData) {
        try {
            if (purchaseData != null) {
                // For purchase data such as {"orderId":"X","productId":"p"}, the error report
                // carries "X".
                JSONObject jo = new JSONObject(purchaseData);
                String orderId = jo.getString("orderId");

                ServerApiUtil.purchaseError(this, webView.getWebView(), orderId);
            } else {
                ServerApiUtil.purchaseError(this, webView.getWebView(), null);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getClass().getName());
            LogUtil.e(TAG, e.getMessage());

            ServerApiUtil.purchaseError(this, webView.getWebView(), null);
        }
    }

    private void onPurchaseResultOk(String purchaseData, String dataSignature) {
        try {
            // productId and purchaseToken are required: if either is missing, the outer catch
            // reports a purchase error with no order id and nothing is sent to the tracker.
            JSONObject jo = new JSONObject(purchaseData);
            String sku = jo.getString("productId");
            String purchaseToken = jo.getString("purchaseToken");
            LogUtil.d(TAG, "onActivityResult:" + sku
                    + ":Google play内 購入処理成功");

            String orderId;
            // orderId is optional here: without it the purchase is still reported, with a null
            // order id.
            try {
                orderId = jo.getString("orderId");
            } catch (JSONException e) {
                orderId = null;
                LogUtil.w(TAG,
                        String.format("orderId not found in purchaseData[%s]",
                                purchaseData));
            }

            // 購入完了計測 (失敗してもサーバーへは通知する)
            try {
                sendPaymentToTracker(sku, orderId);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getClass().getName());
                LogUtil.e(TAG, e.getMessage());
            }
            // 購入完了通知（サーバーへ）
            ServerApiUtil.purchase(this, purchaseData, dataSignature,
                    new PurchaseHttpResponder(this, purchaseData, dataSignature,
                            purchaseToken, sku, orderId));
        } catch (JSONException e) {
            LogUtil.e(TAG, "onPurchaseResultOk : JSONException");
            ServerApiUtil.purchaseError(this, webView.getWebView(), null);
        }
    }

    private void sendPaymentToTracker(String sku, String orderId)
            throws RemoteException, JSONException, NumberFormatException {
        /**
         * 購入完了
         */
        Bundle skuDetails = iabService.getService().getSkuDetails(3, this.getPackageName(),
            "inapp", makeQuerySkus(sku));
        int response = skuDetails.getInt("RESPONSE_CODE");

        // A response code of 0 means success; any other value ends the method without a tracking
        // call.
        if (response == 0) {
            ArrayList<String> responseList =
                    skuDetails.getStringArrayList("DETAILS_LIST");
            // Only the entry whose productId equals the purchased SKU is sent to the tracker;
            // other entries are only logged.
            for (String thisResponse : responseList) {
                JSONObject object = new JSONObject(thisResponse);

                String productId = object.getString("productId");

                String priceString = object.getString("price");
                LogUtil.d(TAG, "priceString=" + priceString);

                if (productId.equals(sku)) {
                    // Prices come in micro-units: 1200000000 micros divided by 1000000 gives
                    // 1200.0. The float keeps about seven significant digits.
                    float price = object.getLong("price_amount_micros") / 1000000f;
                    LogUtil.d(TAG, "orderId=" + orderId);
                    LogUtil.d(TAG, "productIdentifier=" + sku);
                    LogUtil.d(TAG, "price=" + price);
                    TrackerUtil.paymentComplete(orderId, sku, price);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.d(TAG, "onConfigurationChanged called!!!");
        super.onConfigurationChanged(newConfig);
    }

    // Builds the query Bundle getSkuDetails expects, with a single-element ITEM_ID_LIST.
    private Bundle makeQuerySkus(String sku) {
        Bundle querySkus = new Bundle();
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(sku);
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        return querySkus;
    }

    // data transfer
    @Bridge("jp.selvonia.sg.otome.datatransfer")
    public void triainaDataTransfer(final Callback<DataTransferResult> callback) {
        Log.d("Triaina", "jp.selvonia.sg.otome.datatransfer");
        DataTransferResult result =
            new DataTransferResult(UserInfo.getInstance().getUserName()
                                 , UserInfo.getInstance().getPassword());
        callback.succeed((WebViewBridge) webView.getWebView(), result);
    }

    // "stop" and "play" are checked independently and are case-sensitive; any other action does
    // nothing. Play resolves the audio id through MusicTracks and builds a Loop from the requested
    // loop value and 0.
    private void triainaMusicPlayer(MusicManager musicManager, MusicPlayParams musicPlayParams) {
        if ("stop".equals(musicPlayParams.getAction())) {
            musicManager.stop();
        }

        if ("play".equals(musicPlayParams.getAction())) {
            musicManager.play(MusicTracks.getTrack(this, musicPlayParams.getAudioId()), new Loop(musicPlayParams.getLoop(), 0));
        }
    }

    // BGM
    @Bridge("jp.selvonia.sg.otome.audioplayer.bgm")
    public void triainaMusicPlayerBgm(final MusicPlayParams musicPlayParams) {
        Log.d("Triaina", "jp.selvonia.sg.otome.audioplayer.bgm");
        // Ignored while the manager is still null, for example after startApp returned early or
        // before startApp created the managers.
        if (musicManagerBgm != null) {
            triainaMusicPlayer(musicManagerBgm, musicPlayParams);
        }
    }

    // SE
    @Bridge("jp.selvonia.sg.otome.audioplayer.se")
    public void triainaMusicPlayerSe(final MusicPlayParams musicPlayParams) {
        Log.d("Triaina", "jp.selvonia.sg.otome.audioplayer.se");
        if (musicManagerSe != null) {
            triainaMusicPlayer(musicManagerSe, musicPlayParams);
        }
    }

    /**
     * 動画再生
     */
    public void moviePlay() {
        // Preferences are reloaded on each call. The movie plays when the always flag is set or it
        // has not been played yet; with always=false and played=true nothing happens.
        final MovieInfo movieInfo = MovieInfo.getInstance();
        movieInfo.getFromPref(this);
        boolean openingPlayAlways = movieInfo.getOpeningMoviePlayAlways();
        boolean openingPlayed = movieInfo.getOpeningMoviePlayed();
        if ((openingPlayAlways == true) || (openingPlayed == false)) {
            // 再生中?
            movieManager.stop();
            // 動画ファイル再生渡す情報を編集(resourcesへ保管)
            int resourceId = this.getResources().getIdentifier("op", "raw", this.getPackageName());
            Uri movieUri = Uri
                    .parse("android.resource://" + this.getPackageName() + "/" + resourceId);
            // The movie is forced to landscape; the completion listener switches back to portrait.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            LogUtil.d(TAG, "setRequestedOrientation!!!  SCREEN_ORIENTATION_LANDSCAPE");
            videoBg.setVisibility(View.VISIBLE);
            video.setVisibility(View.VISIBLE);

            // 再生完了リスナ(コールバック)
            final MainActivity activity = this;
            // On completion the listener hides both views, returns to portrait, sets the played
            // flag, records an analytics event, writes the transfer file and loads the game top
            // page. The top page is loaded with the access token appended and the extra headers
            // attached.
            movieManager.play(movieUri, new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp.isPlaying()) {
                        mp.stop();
                    }
                    video.setVisibility(View.GONE);
                    videoBg.setVisibility(View.GONE);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    LogUtil.d(TAG, "setRequestedOrientation!!!  SCREEN_ORIENTATION_PORTRAIT");
                    movieInfo.setOpeningMoviePlayed(activity, true);
                    // 統計イベント登録
                    activity.gaStats.trackEvent("movie", "play_finish", "", 0L);
                    //オープニング動画再生が終わったら引き継ぎデータを書き込む
                    TransferFile.getInstance().saveTransferData(activity);
                    String transitionURL = ServerApiUtil.appendAccessToken(AutoSelectUrl.get_GAME_TOP_PAGE_URL(activity));
                    webView.getWebView().loadUrl(transitionURL,
                        ServerApiUtil.getExtraHeaders(activity));
                }
            });
        }
    }

    @Bridge("jp.selvonia.sg.otome.screensize")
    public void triainaScreenSize(
        final Callback<ScreenSizeResult> callback) {
        // デバイスデータを取得
        DisplayMetrics metrics = new DisplayMetrics();
        // scaledDensity is density times the user's font scale, so a larger system font size gives
        // smaller dp values here.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // 画面の表示サイズを取得
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

        // 一旦型変更
        int dpWidth = (int) (size.x / metrics.scaledDensity);
        int dpHeight = (int) (size.y / metrics.scaledDensity);
        LogUtil.d("Triaina", String.format("ScreenSize. Width: %s/%s, Height: %s/%s",
                dpWidth, size.x, dpHeight, size.y));

        // 値を設定
        ScreenSizeResult result =
                new ScreenSizeResult(Integer.toString(dpWidth), Integer.toString(dpHeight));
        callback.succeed((WebViewBridge) webView.getWebView(), result);
    }
    
    // ADVER SDK
    @Bridge("jp.selvonia.sg.otome.idfafinder")
    public void triainaIdfaFinder(final Callback<IdfaFinderResult> callback) {
        Log.d("Triaina", "jp.selvonia.sg.otome.idfafinder");

        // Without Play Services the callback is never invoked. A recoverable error shows the
        // library dialog, and cancelling it closes the activity; any other error shows a toast.
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // user can handle this error.
                // boolean  GooglePlayServicesUtil#isUserRecoverableError(int errorCode)
                // Returns true if the supplied error code is recoverable by user action and false otherwise.

                LogUtil.i(TAG, String.format("user can handle this error. resultCode[%s]", resultCode));

                // The error dialog is shown with request code 0.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0, new DialogInterface.OnCancelListener() {
                    // callback Google Player Service Library.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MainActivity.this.finish();
                        // exit.
                    }
                }).show();
            } else {
                // user cannot handle this error.
                LogUtil.e(TAG, String.format("user cannot handle this error. resultCode[%s]", resultCode));

                Toast.makeText(this, "Google Play Services is not available.",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // The advertising ID is fetched on a background thread because getAdvertisingIdInfo
            // throws IllegalStateException when called on the main thread.
            AsyncTask<Void, Void, String> adTask = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String adId = null;
                    try {
                        AdvertisingIdClient.Info adInfo =
                                AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this);
                        // When the user has limited ad tracking, the ID is withheld and null is
                        // returned.
                        adId =
                                adInfo.isLimitAdTrackingEnabled() ? null
                                        : adInfo.getId();
                    } catch (IOException e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                    } catch (IllegalStateException e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                    } catch (GooglePlayServicesRepairableException e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                    } catch (NoClassDefFoundError e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                    } catch (GooglePlayServicesNotAvailableException e) {
                        LogUtil.e(TAG, e.getClass().getName());
                        LogUtil.e(TAG, e.getMessage());
                    }
                    // Any caught failure leaves adId null.
                    return adId;
                }

                @Override
                protected void onPostExecute(String advertisingID) {
                    // A null ID sends no callback at all, so the page gets no response rather than
                    // an error.
                    if (advertisingID != null) {
                        IdfaFinderResult result =
                                new IdfaFinderResult(advertisingID);
                        callback.succeed((WebViewBridge) webView.getWebView(), result);
                    }
                }
            };
            adTask.execute();
        }
    }

    /**
     * アプリからのダイアログ生成
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null, which makes showDialog do nothing.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_NO_GOOGLE_ACCOUNT:
                dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.no_google_account_message))
                    .setPositiveButton(getString(R.string.dlg_btn_text_positive),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the Play site and closes the activity, since the game cannot
                            // continue without an account.
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com"));
                            startActivity(intent);
                            finish();
                        }
                    }).create();
                break;
            case DIALOG_ACCOUNT_CLEAR:
                dialog = new AlertDialog.Builder(this)
                    .setMessage(getResources().getText(R.string.clear_account))
                    .setPositiveButton(
                            getResources().getText(R.string.dlg_btn_text_positive),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the transfer file, resets the movie flag, overwrites the
                            // user with id -1 and empty credentials, and removes the token. It
                            // then finishes, so the next launch starts as a new user.
                            TransferFile.getInstance().delete(getApplicationContext());
                            MovieInfo.getInstance().setOpeningMoviePlayed(
                                        getApplicationContext(), false);
                            UserInfo.getInstance().set(getApplicationContext(), -1, "", "");
                            AccessTokenSingleton.getInstance().remove(getApplicationContext());
                            finish();
                        }
                    })
                    .setNegativeButton(
                            getResources().getText(R.string.dlg_btn_text_negative),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        //nop
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    })
                    .create();
                break;
            default:
                break;
        }
        return dialog;
    }

    // Partytrack event
    @Bridge("jp.selvonia.sg.otome.partytrack.event")
    public void triainaPartytrackEvent(final PartyTrackEventParams eventParams) {
        // Forwards the numeric event id from the page to the Partytrack SDK unchanged.
        final int id = eventParams.getId();
        Log.d("Triaina", "jp.selvonia.sg.otome.partytrack.event: " + id);
        Track.event(id);
    }
}
