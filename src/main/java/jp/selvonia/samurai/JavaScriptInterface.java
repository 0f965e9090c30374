/*
 * Methods here are exposed to page script, which MainWebView registers under the name android:
 * screen width in pixels, and the game id and password read from UserInfo.
 */
package jp.selvonia.samurai;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import jp.selvonia.samurai.util.LogUtil;

/**
 * Android側で何かしらの値をJavaScript側に受け渡す機能
 */
public class JavaScriptInterface {
    private static final String TAG = JavaScriptInterface.class.getSimpleName();

    /**
     * Width of the whole display from system resources, not of the WebView.
     */
    @JavascriptInterface
    public int getScreenWidth() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        LogUtil.d(TAG, "getScreenWidth() -> " + metrics.widthPixels);
        return metrics.widthPixels;
    }

    @JavascriptInterface
    public String getGameId() {
        LogUtil.d(TAG, "getGameId() -> " + UserInfo.getInstance().getUserName());
        return UserInfo.getInstance().getUserName();
    }

    @JavascriptInterface
    public String getGamePassword() {
        LogUtil.d(TAG, "getGamePassword()");
        // Only the call is logged, never the returned value.
        return UserInfo.getInstance().getPassword();
    }
}
